/*
 * Downloads a list of map tiles in the background, ten at a time, and writes each one as a file
 * under the app's external files folder. onPreExecute shows a dialog sized to the tile count.
 * doInBackground queues one download per tile and blocks until all of them end. Each finished tile
 * raises the shared finished counter, which drives the dialog's progress. onPostExecute then
 * reports success or an incomplete download, based on that counter.
 */
package com.torratix.pronavangler.http.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.torratix.pronavangler.obj.map.offline.MapTile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * Saves every MapTile in tiles to external storage as a file named name_zoom.x.y.nomedia, showing a
 * progress dialog meanwhile.
 */
public class DownloadTilesTask extends AsyncTask<String, Integer, Long> {

    private Context context;
    private ArrayList<MapTile> tiles;
    private String name;
    private OnDownloadFinishedCallback callback;
    private ProgressDialog progressDialog;
    /**
     * This counter is shared by all pool threads. The atomic increment gives each completed tile a
     * distinct count, and onPostExecute reads the final total.
     */
    private final AtomicInteger finished = new AtomicInteger();

    /** Where the satellite tiles are fetched from (ending in "/"). */
    public static String tileServerUrl = "https://api.mapbox.com/v4/mapbox.satellite/";

    public DownloadTilesTask(Context context, ArrayList<MapTile> tiles, String name, OnDownloadFinishedCallback callback) {
        this.context = context;
        this.tiles = tiles;
        this.name = name;
        this.callback = callback;
    }

    /**
     * Runs on the UI thread once the dialog has been dismissed.
     */
    public interface OnDownloadFinishedCallback {
        void OnDownloadFinished();
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Saving Map");
        progressDialog.setMessage("Downloaded 0%");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // The maximum equals the tile count, so raw finished counts can be passed to setProgress
        // unchanged.
        progressDialog.setMax(tiles.size());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    protected Long doInBackground(String... params) {

        // The folder lives under the app-specific external directory, and mkdirs also creates the
        // missing ProNav parent.
        File tileFolder = new File(context.getExternalFilesDir(null).getPath() + "/ProNav/CachedTiles");
        if (!tileFolder.exists()) {
            tileFolder.mkdirs();
        }

        int taskSize = tiles.size();
        int threads = 10;
        // Up to 10 tiles download at once; each task reads tiles by its own index.
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        for (int i = 0; i < taskSize; i++) {
            // Each runnable needs its own final copy of the loop index.
            final int tileIndex = i;

            /** Execute each download on a separate thread with fixed pool of 10 threads **/
            executor.execute(new Runnable() {
                public void run() {
                    HttpURLConnection urlConnection = null;
                    InputStream input = null;
                    FileOutputStream output = null;
                    File tileFile = null;
                    try {
                        //Download the tile
                        String downloadUrl = tileServerUrl + tiles.get(tileIndex).toString() + ".jpg70?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
                        MapTile tile = tiles.get(tileIndex);
                        urlConnection = (HttpURLConnection) new URL(downloadUrl).openConnection();
                        urlConnection.setDoInput(true);
                        urlConnection.connect();
                        // HttpURLConnection throws an IOException here for error status codes, so
                        // those tiles go to the catch block.
                        input = urlConnection.getInputStream();
                        // For example, name "lake" and a tile at zoom 15, x 100, y 200 give
                        // "lake_15.100.200.nomedia".
                        tileFile = new File(tileFolder + "/" + name + "_" + tile.getZoom() + "." + tile.getX() + "." + tile.getY() + ".nomedia");
                        output = new FileOutputStream(tileFile);

                        //Write it to the file
                        IOUtils.copy(input, output);

                        /** Update progress **/
                        // Progress is published only after a tile is fully copied, so a tile whose
                        // download fails never counts and the dialog can end below 100%.
                        publishProgress(finished.incrementAndGet());

                        //Close the streams
                        output.flush();
                        output.close();
                        input.close();
                        urlConnection.disconnect();

                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed tile leaves no partial file behind
                        IOUtils.closeQuietly(output);
                        IOUtils.closeQuietly(input);
                        if (urlConnection != null)
                            urlConnection.disconnect();
                        // A non-null output means the file was already created, so there is
                        // something to remove.
                        if (output != null)
                            tileFile.delete();
                    }
                }
            });
        }
        // Shutdown only stops new submissions; queued downloads still run until awaitTermination
        // sees them all finish.
        executor.shutdown();
        try {
            // A wait of Long.MAX_VALUE nanoseconds is effectively unbounded, so onPostExecute runs
            // only after every download has ended.
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        // The result is constant, and onPostExecute does not use it.
        return 0L;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int taskSize = tiles.size();
        int finished = values[0];
        progressDialog.setProgress(finished);
        // The percentage is truncated toward zero. For example, 5 of 20 gives 25%, and 1 of 3
        // gives 33%.
        progressDialog.setMessage("Downloaded " + (int) (((float) finished / taskSize) * 100) + "%");
    }

    protected void onPostExecute(Long result) {
        progressDialog.dismiss();
        // Success is decided by comparing the counter with the tile count, so 18 of 20 finished
        // shows "Map Download Incomplete".
        Toast.makeText(context, finished.get() == tiles.size() ? "Map Downloaded" : "Map Download Incomplete", Toast.LENGTH_LONG).show();
        callback.OnDownloadFinished();
    }
}
