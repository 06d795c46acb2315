/*
 * A bound service that stores track points from location broadcasts. A receiver registered in
 * onCreate passes positions that are in range and not at 0,0 to addTrack. addTrack saves them in
 * SQLite unless tracks are off or the point lies too close to the last stored one. The tracks list
 * caches the recorded points in memory after its first load, and the visible fragment of the
 * activity given through setActivity is told of each stored point.
 */
package com.torratix.pronavangler.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.TrackPoint;

import java.util.ArrayList;

public class TracksService extends Service {

    private final IBinder mBinder = new LocalBinder();

    private ArrayList<TrackPoint> tracks;
    private MainActivity activity;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        IntentFilter intentFilter = new IntentFilter("pronav.trackadded.heartbeat");
        ContextCompat.registerReceiver(this, heartbeat, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    public class LocalBinder extends Binder {
        public TracksService getService() {
            // Return this instance so clients can call public methods
            return TracksService.this;
        }
    }

    public void setActivity(MainActivity activity){
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(heartbeat);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    BroadcastReceiver heartbeat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Nothing is recorded unless the mode uses device location.
            if(!Mode.values.useDeviceLocation()) return;

            // 9999 lies outside both ranges checked below, so a broadcast missing either extra is
            // dropped.
            double latitude = intent.getDoubleExtra("lat", 9999);
            double longitude = intent.getDoubleExtra("lng", 9999);

            Point point = new Point(latitude, longitude);

            // The bounds are exclusive, so a latitude of exactly 90 or a longitude of exactly 180
            // is also dropped.
            if(point.getLat() < 90 && point.getLat() > -90 && point.getLng() < 180 && point.getLng() > -180 && !point.getLocation().equals(new LatLng(0, 0))){
                TrackPoint trackPoint = addTrack(context, point);
                // The point is stored even before setActivity is called; only then is it shown.
                if(trackPoint != null && activity != null && activity.visibleFragment != null){
                    activity.visibleFragment.trackAdded(trackPoint);
                }
            }
        }
    };

    public TrackPoint addTrack(Context context, Point point) {

        boolean addPoint = true;

        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(context);

        if (!sharedPrefsManager.getTracksOn()) {
            return null;
        }

        SqliteDB sqliteDB = new SqliteDB(context);

        // The list is loaded once from the database, limited by the saved time length and spacing;
        // later preference changes do not reload it while the service lives.
        if (tracks == null) {
            tracks = sqliteDB.getTracks(sharedPrefsManager.getTracksTimeLengthMillis(), sharedPrefsManager.getTracksSpacing());
        }

        // With no earlier point the distance stays huge, so the first point reaching this line is
        // stored.
        double distanceToLastPoint = Integer.MAX_VALUE;
        if (tracks.size() > 0) {
            TrackPoint lastPoint = tracks.get(tracks.size() - 1);
            distanceToLastPoint = SphericalUtil.computeDistanceBetween(lastPoint.getLocation(), point.getLocation());
        }

        // Skip points closer than 3.048 m (10 ft) to the last recorded one
        if(tracks.size() > 0 && distanceToLastPoint < 3.048){
            addPoint = false;
        }

        if (addPoint) {
            // The database returns the stored TrackPoint, which is also appended to the cache so
            // the next distance check compares against it.
            TrackPoint trackPoint = sqliteDB.addTrack(point);
            tracks.add(trackPoint);
            return trackPoint;
        }else{
            return null;
        }
    }
}
