/*
 * Robolectric tests of the map options Tools tab, built on MapTestBase helpers that open the map,
 * click, long-press, drag, find dialogs by tag and turn coordinates near LAKE into screen pixels.
 * Native graphics mode lets most checks render the map view into a bitmap and read pixel colours,
 * so they test what is drawn and not only stored state. Shared state runs through
 * SharedPrefsManager preferences, the SqliteDB tables of tracks, routes and anchors, and the
 * ProNav/CachedTiles folder under external files. Tile downloads go to whatever
 * DownloadTilesTask.tileServerUrl points at, which the download tests set to a local server.
 * Several tests recreate the activity or restore it from a saved Bundle, then check that dialogs
 * and lists act on the live activity.
 */
package com.torratix.pronavangler.dialog.map_tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.navionics.android.nms.NavionicsMobileServices;
import com.thebluealliance.spectrum.internal.ColorItem;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.MapTestBase;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.http.map.DownloadTilesTask;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.DistanceToolLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.operations.Calculations;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.testutil.App;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.TileServer;

/** The Tools tab, from the app's start: map types, distance tool, tracks, offline maps, Navionics. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapToolsTest extends MapTestBase {

    /**
     * Each call clicks the tab again and looks the dialog up by tag, so callers take the returned
     * dialog rather than keeping an older one.
     */
    private Dialog tools() {
        click(R.id.tools_tab);
        return dialog(MapOptionsToolsDialog.TAG);
    }

    /**
     * Positions follow the spinner's entry order; running idle lets the selection listener apply
     * the map type and store the preference before anything is asserted.
     */
    private void mapType(int position) {
        ((Spinner) tools().findViewById(R.id.map_type_spinner)).setSelection(position);
        idle();
    }

    /**
     * Built fresh on every call, so each read reflects the values stored at that moment.
     */
    private SharedPrefsManager prefs() {
        return new SharedPrefsManager(activity);
    }

    private DistanceToolLayer distanceTool() {
        return map().getMapLayerManager().getDistanceToolLayer();
    }

    private static Bitmap render(View view) {
        // Uses the view's laid-out size, so the view must already be measured; a zero width or
        // height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    // The colour most of a view's drawn pixels have
    private static int ink(View view) {
        Bitmap bitmap = render(view);
        Map<Integer, Integer> counts = new HashMap<>();
        // Only pixels with alpha above 200 are counted, and their alpha is forced to 0xff, so a
        // shade like 0xf0777777 is tallied with 0xff777777.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (Color.alpha(bitmap.getPixel(x, y)) > 200)
                    counts.merge(bitmap.getPixel(x, y) | 0xff000000, 1, Integer::sum);
        // If no pixel passes the alpha test, the stream is empty and get throws, so a fully
        // transparent view fails here.
        return counts.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
    }

    @Test
    public void mapTypeSpinnerSwitchesMapsKeepsLayersAndColoursTheScale() {
        // The route being created gets two points from two long-presses, and the distance tool is
        // switched on, before any map type changes.
        openMap();
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.create_route).performClick();
        idle();
        longPress(offset(0.001, 0));
        longPress(offset(0, 0.001));
        tools().findViewById(R.id.toggle_distance_tool).performClick();
        idle();
        LatLng pin = distanceTool().start.getMarker().getPosition();

        // Indexed by spinner position; positions 0 and 4 both expect the satellite layer, and
        // position 4 is the offline type that draws cached tiles over it.
        int[] googleType = {GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID,
                GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_SATELLITE};
        // The order visits every Google position and ends on one other than the first, so each
        // switch really changes the type.
        for (int position : new int[] {0, 2, 3, 4, 1}) {
            mapType(position);
            assertEquals(googleType[position], map().getMap().getMapLayerType());
            assertEquals(position, prefs().getMapType());
        }
        View scale = map().getView().findViewById(R.id.scaleView);
        // On the Google types the scale is drawn mostly in this grey; on Navionics, checked below,
        // it turns a light grey.
        assertEquals(Color.rgb(119, 119, 119), ink(scale));

        mapType(5);
        assertEquals(ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS, map().getMap().getMapType());
        assertEquals(5, prefs().getMapType());
        assertEquals(Color.rgb(238, 238, 238), ink(scale));
        mapType(0);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map().getMap().getMapLayerType());

        // The route being created and the distance tool came back on every map
        assertEquals(2, ((RouteLayer) focus()).route.routePoints.size());
        assertEquals(pin, distanceTool().start.getMarker().getPosition());
    }

    @Test
    public void distanceToolMeasuresBetweenItsPins() {
        openMap();
        tools().findViewById(R.id.toggle_distance_tool).performClick();
        idle();
        // Toggling the distance tool closes the Tools dialog, unlike the tracks toggle later,
        // which leaves it open.
        assertNull(dialog(MapOptionsToolsDialog.TAG));
        DistanceToolLayer tool = distanceTool();
        LatLng start = tool.start.getMarker().getPosition();
        LatLng end = tool.end.getMarker().getPosition();
        // Red line halfway between the pins
        android.graphics.Point middle = screen(SphericalUtil.interpolate(start, end, 0.5));
        assertEquals(Color.parseColor("#c74444"), render(mapView()).getPixel(middle.x, middle.y));

        // Under 100 m in feet, under a mile in metres, else in miles
        String[] unit = {" feet", " meters", " miles"};
        // One distance per band: 30 m, 600 m and 2000 m, each matching the unit at the same index.
        double[] distance = {30, 600, 2000};
        for (int i = 0; i < 3; i++) {
            // Each pass drags the end pin to a point due east of the start, at heading 90.
            drag(tool.end.getMarker().getPosition(), SphericalUtil.computeOffset(start, distance[i], 90));
            // The actual pin position after the drag is measured, so the expected title does not
            // depend on the drag landing exactly.
            double d = SphericalUtil.computeDistanceBetween(start, tool.end.getMarker().getPosition());
            // For example, 30 m gives 30 × 3.28084 = 98.4252 feet, and 2000 m gives 2000 / 1609.34
            // ≈ 1.2427 miles, before rounding.
            double[] inUnit = {d * 3.28084, d, d / 1609.34};
            assertEquals(ProNavOperations.round(inUnit[i], 1) + unit[i], tool.end.getMarker().marker.getTitle());
        }
        tools().findViewById(R.id.toggle_distance_tool).performClick();
        idle();
        assertFalse(map().getMapLayerManager().distanceToolLayerActive());
        // Once the tool is off, the same midpoint pixel no longer carries the line colour.
        assertNotEquals(Color.parseColor("#c74444"), render(mapView()).getPixel(middle.x, middle.y));
    }

    private void addTracks(int count, double north) {
        // Fixes run due north from LAKE, 0.0005° apart. With count 3 and north 0.002 they sit at
        // +0.002, +0.0025 and +0.003.
        SqliteDB db = new SqliteDB(activity);
        for (int i = 0; i < count; i++)
            db.addTrack(new Point(LAKE.latitude + north + i * 0.0005, LAKE.longitude));
    }

    @Test
    public void tracksTakeTheirColourLengthAndSpacingAndBecomeARoute() {
        // Three fixes from two hours ago, three new ones
        addTracks(3, 0);
        ContentValues old = new ContentValues();
        old.put("timestamp", System.currentTimeMillis() - 2 * Calculations.TIME_1_HOUR_MILLIS);
        SqliteDB db = new SqliteDB(activity);
        // With a null where clause, every row in tracks is aged. At this point those are only the
        // first three fixes, so this must run before the second addTracks.
        db.getWritableDatabase().update("tracks", old, null, null);
        db.close();
        addTracks(3, 0.002);
        openMap();
        Dialog tools = tools();
        // Tracks start switched on, and their length row is shown only while they are on.
        assertTrue(((Switch) tools.findViewById(R.id.toggle_tracks)).isChecked());
        assertEquals(View.VISIBLE, tools.findViewById(R.id.track_length).getVisibility());

        // Colour: the second colour of the picker
        tools.findViewById(R.id.tracks_color).performClick();
        idle();
        Dialog picker = dialog("color");
        List<View> items = new ArrayList<>();
        // Swatches are collected depth-first in layout order, so index 1 is the second colour in
        // the picker.
        collect(picker.getWindow().getDecorView(), items);
        items.get(1).performClick();
        idle();
        assertEquals(0xFFF44336, prefs().getTracksColor());
        // +0.003 is the newest recent fix, so its crumb must be drawn in the newly picked colour.
        android.graphics.Point crumb = screen(new LatLng(LAKE.latitude + 0.003, LAKE.longitude));
        assertEquals(0xFFF44336, render(mapView()).getPixel(crumb.x, crumb.y));

        // Length one hour, every fix kept
        tools.findViewById(R.id.track_length).performClick();
        idle();
        // In the length dialog, spacing progress 5 and a 0-day, 1-hour, 0-minute length are set
        // before the positive button saves them.
        AlertDialog length = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) length.findViewById(R.id.spacing)).setProgress(5);
        ((NumberPicker) length.findViewById(R.id.track_length_days)).setValue(0);
        ((NumberPicker) length.findViewById(R.id.track_length_hours)).setValue(1);
        ((NumberPicker) length.findViewById(R.id.track_length_minutes)).setValue(0);
        length.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(5, prefs().getTracksSpacing());
        assertEquals(Calculations.TIME_1_HOUR_MILLIS, prefs().getTracksTimeLengthMillis());

        // Saved as a route being created: the three recent fixes
        tools.findViewById(R.id.save_tracks).performClick();
        idle();
        // Only three points, because the one-hour length leaves out the three fixes aged two
        // hours.
        assertEquals(3, ((RouteLayer) focus()).route.routePoints.size());
        assertEquals(Layer.LayerMode.CREATE, focus().getMode());

        // Off and on again
        tools().findViewById(R.id.toggle_tracks).performClick();
        idle();
        assertFalse(prefs().getTracksOn());
        assertFalse(map().getMapLayerManager().tracksActive());
        // The tracks toggle leaves the Tools dialog open, so it is found again by tag and its
        // length row is now hidden.
        assertEquals(View.GONE, dialog(MapOptionsToolsDialog.TAG).findViewById(R.id.track_length).getVisibility());
        dialog(MapOptionsToolsDialog.TAG).findViewById(R.id.toggle_tracks).performClick();
        idle();
        assertTrue(prefs().getTracksOn() && map().getMapLayerManager().tracksActive());
    }

    private static void collect(View view, List<View> items) {
        // A ColorItem is collected without looking inside it; any other ViewGroup is searched
        // child by child.
        if (view instanceof ColorItem)
            items.add(view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), items);
    }

    @Test
    public void deleteTracksClearsThemAfterTheConfirmation() {
        addTracks(3, 0);
        openMap();
        // Every third fix is shown, in the default colour
        android.graphics.Point crumb = screen(new LatLng(LAKE.latitude + 0.001, LAKE.longitude));
        assertEquals(prefs().getTracksColor(), render(mapView()).getPixel(crumb.x, crumb.y));

        tools().findViewById(R.id.delete_tracks).performClick();
        idle();
        // The tracks are removed only after the confirmation dialog is accepted.
        confirm();
        assertEquals(0, new SqliteDB(activity).getTotalTrackCount());
        // The crumb pixel loses the track colour once the fixes are deleted.
        assertNotEquals(prefs().getTracksColor(), render(mapView()).getPixel(crumb.x, crumb.y));
    }

    /** Tools' Cache Map, with the map's name typed in the form it opens. */
    private AlertDialog cacheForm(String name) {
        tools().findViewById(R.id.cache_map).performClick();
        idle();
        // In the form's custom view, child 1 is the name field; the caching test takes child 3 as
        // the layer-count field.
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(1)).setText(name);
        return form;
    }

    private File cacheFolder() {
        // The app's external files folder, where downloads write and Manage Cached Maps reads.
        return new File(activity.getExternalFilesDir(null), "ProNav/CachedTiles");
    }

    @Test
    public void cacheTheVisibleMapAndShowItOffline() throws Exception {
        TileServer server = new TileServer();
        // Points downloads at the local tile server; the finally block stops that server even when
        // an assertion fails.
        DownloadTilesTask.tileServerUrl = server.url();
        try {
            openMap();
            AlertDialog form = cacheForm("Lake");
            EditText layers = (EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(3);
            layers.setText("7");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            // A count of 7 is refused with a toast and the form stays open, so the same form is
            // submitted again with 2.
            assertEquals("Number of layers must be between 2 and 6", ShadowToast.getTextOfLatestToast());
            layers.setText("2");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The progress dialog is the latest dialog shown after a valid submit, and its max is
            // taken below as the tile count.
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            // Polls up to 500 × 20 ms, about 10 s, and idles the main looper each time so the
            // download's completion toast can post.
            for (int i = 0; i < 500 && !"Map Downloaded".equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                idle();
            }
            assertEquals("Map Downloaded", ShadowToast.getTextOfLatestToast());
            assertFalse(progress.isShowing() || form.isShowing());

            // The map file and one file per tile of zoom 15 and 16, each the image served for it
            File[] files = cacheFolder().listFiles();
            int tiles = 0;
            for (File file : files) {
                // A name matches either a tile file, name_digits_zoom.x.y.nomedia with zoom, x and
                // y in groups 2 to 4, or the map file name_digits.pnmap, where group 2 is null.
                Matcher m = Pattern.compile("Lake_\\d+(_(\\d+)\\.(\\d+)\\.(\\d+)\\.nomedia|\\.pnmap)").matcher(file.getName());
                assertTrue(file.getName(), m.matches());
                if (m.group(2) != null) {
                    tiles++;
                    byte[] png = FileUtils.readFileToByteArray(file);
                    Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
                    // The server paints each tile in TileServer.colour(zoom, x, y), so the pixel
                    // at (128, 128) shows which tile was stored under this name.
                    assertEquals(0xff000000 | TileServer.colour(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                            Integer.parseInt(m.group(4))), tile.getPixel(128, 128));
                }
            }
            assertEquals(progress.getMax(), tiles);
            // Besides the tiles, the folder holds exactly one more file, the .pnmap.
            assertEquals(tiles + 1, files.length);

            // Offline: the cached tiles over the satellite map, inside the map's red outline
            mapType(4);
            // The tile path is split on "/", and parts 1 and 2 are read as x and y for the zoom-15
            // tile under LAKE.
            String[] centre = ProNavOperations.getMapTile(LAKE.latitude, LAKE.longitude, 15).split("/");
            int tileColour = 0xff000000 | TileServer.colour(15, Integer.parseInt(centre[1]), Integer.parseInt(centre[2]));
            Bitmap shot = render(mapView());
            assertEquals(tileColour, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
            // The pixel two rows below the top edge, at mid-width, lies on the cached map's red
            // outline.
            assertEquals(Color.RED, shot.getPixel(shot.getWidth() / 2, 2));
            // The other types don't show them
            mapType(0);
            shot = render(mapView());
            assertNotEquals(tileColour, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
            assertNotEquals(Color.RED, shot.getPixel(shot.getWidth() / 2, 2));
        } finally {
            server.stop();
        }
    }

    // A cached map as the download leaves it: the .pnmap with its bounds and one file per tile
    private void cachedMap(String name, double size, int... tileBytes) throws IOException {
        // The .pnmap is written as "zoom:15.0" and "bounds:north,east,south,west", each edge size
        // degrees from LAKE. Tile i is named name_15.i.0.nomedia and holds tileBytes[i] zero
        // bytes.
        FileUtils.writeStringToFile(new File(cacheFolder(), name + ".pnmap"), "zoom:15.0\nbounds:" + (LAKE.latitude + size)
                + "," + (LAKE.longitude + size) + "," + (LAKE.latitude - size) + "," + (LAKE.longitude - size), "UTF-8");
        for (int i = 0; i < tileBytes.length; i++)
            FileUtils.writeByteArrayToFile(new File(cacheFolder(), name + "_15." + i + ".0.nomedia"), new byte[tileBytes[i]]);
    }

    private int outline(double size) {
        // Samples the middle of the north edge, where a red outline shows if the map's bounds are
        // drawn.
        android.graphics.Point north = screen(new LatLng(LAKE.latitude + size, LAKE.longitude));
        return render(mapView()).getPixel(north.x, north.y);
    }

    // Tools, Manage Cached Maps: the storage permission (request code 7) granted as the system does
    private ListView manageMaps() {
        tools().findViewById(R.id.manage_maps).performClick();
        idle();
        // The last requested permission is granted on the shadow app and then passed to
        // onRequestPermissionsResult, as if the user had allowed it.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        // The cached maps list sits in the platform dialog tagged manage_cached_maps.
        return platformDialog("manage_cached_maps").findViewById(R.id.cachedMaps);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // The rows once their sizes are worked out in the background, sorted
    private static List<String> rows(ListView list) throws InterruptedException {
        List<String> rows = new ArrayList<>();
        // Rows are rebuilt from the adapter on every pass for up to 250 × 20 ms, about 5 s, until
        // at least one row exists and none still reads "calculating". An empty list waits the full
        // time and comes back empty.
        for (int i = 0; i < 250 && (rows.isEmpty() || rows.toString().contains("calculating")); i++) {
            Thread.sleep(20);
            idle();
            rows.clear();
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                View view = list.getAdapter().getView(row, null, list);
                rows.add(text(view, R.id.name) + " " + text(view, R.id.size));
            }
        }
        // Sorted, so the assertions do not depend on the order the folder lists its files.
        Collections.sort(rows);
        return rows;
    }

    private void delete(ListView list, String name) {
        // Every row whose name matches exactly has its trash clicked, and confirm runs once
        // afterwards even if no row matched.
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            View view = list.getAdapter().getView(row, null, list);
            if (text(view, R.id.name).equals(name))
                view.findViewById(R.id.trash).performClick();
        }
        idle();
        confirm();
    }

    @Test
    public void manageCachedMapsListsThemAndDeletes() throws Exception {
        // Two tiles of 26214 bytes, 52428 together, are expected to list as "0.05 mb", and the one
        // 10486-byte tile of Lake.Small as "0.01 mb"; the shown names drop the _100 suffix.
        cachedMap("Lake_100", 0.004, 26214, 26214);
        // The dot in "Lake.Small" checks that a name with a dot keeps its full form in the list.
        cachedMap("Lake.Small_200", 0.001, 10486);
        prefs().setMapType(SharedPrefsManager.VALUE_MAP_TYPE_SATELLITE);
        openMap();

        ListView list = manageMaps();
        assertEquals(Arrays.asList("Lake Size: 0.05 mb", "Lake.Small Size: 0.01 mb"), rows(list));
        // Only the small map's files go; outlines belong to the offline type only
        delete(list, "Lake.Small");
        assertEquals(1, list.getAdapter().getCount());
        List<String> left = Arrays.asList(cacheFolder().list());
        Collections.sort(left);
        assertEquals(Arrays.asList("Lake_100.pnmap", "Lake_100_15.0.0.nomedia", "Lake_100_15.1.0.nomedia"), left);
        // On the satellite type no outline is drawn, before or after a delete.
        assertNotEquals(Color.RED, outline(0.004));

        // On the offline type the outline goes with its map
        platformDialog("manage_cached_maps").findViewById(R.id.close).performClick();
        mapType(SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE);
        // On the offline type the remaining map's outline is drawn, then disappears when that map
        // is deleted.
        assertEquals(Color.RED, outline(0.004));
        list = manageMaps();
        assertEquals(Arrays.asList("Lake Size: 0.05 mb"), rows(list));
        delete(list, "Lake");
        assertEquals(0, cacheFolder().list().length);
        assertNotEquals(Color.RED, outline(0.004));
    }

    @Test
    public void aMapKeepsItsTilesWhenAnotherMapsNameEndsWithItsName() throws Exception {
        // "BigLake" ends with "Lake", so deleting Lake must match whole names and leave BigLake's
        // files.
        cachedMap("Lake_100", 0.004, 52429);
        cachedMap("BigLake_100", 0.001, 10486);
        openMap();
        ListView list = manageMaps();
        assertEquals(Arrays.asList("BigLake Size: 0.01 mb", "Lake Size: 0.05 mb"), rows(list));
        delete(list, "Lake");
        List<String> left = Arrays.asList(cacheFolder().list());
        Collections.sort(left);
        assertEquals(Arrays.asList("BigLake_100.pnmap", "BigLake_100_15.0.0.nomedia"), left);
    }

    @Test
    public void aMapDeletedFromTheListAfterARotationGoes() throws Exception {
        cachedMap("Lake_100", 0.004, 52429);
        prefs().setMapType(SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE);
        openMap();
        manageMaps();
        // The activity is recreated while the cached maps dialog is open; the list is then looked
        // for among the dialogs still showing.
        activity.recreate();
        idle();
        ListView list = null;
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.isShowing() && shown.findViewById(R.id.cachedMaps) != null)
                list = shown.findViewById(R.id.cachedMaps);
        // If no showing dialog holds the list, list stays null and rows fails here.
        assertEquals(Arrays.asList("Lake Size: 0.05 mb"), rows(list));
        delete(list, "Lake");
        assertEquals(0, cacheFolder().list().length);
    }

    @Test
    public void theToolsTabOpenWhileTheScreenTurnsLeavesTheMapWorking() {
        openMap();
        // The spinner from before the rotation is kept, so the rebuilt dialog can be told apart
        // from it.
        Spinner before = (Spinner) tools().findViewById(R.id.map_type_spinner);
        activity.recreate();
        idle();
        // The dialog built again on the turned screen belongs to the new activity
        for (Dialog shown : ShadowDialog.getShownDialogs())
            if (shown.findViewById(R.id.map_type_spinner) != null && shown.findViewById(R.id.map_type_spinner) != before)
                activity = (MainActivity) shown.findViewById(R.id.map_type_spinner).getContext();
        mapType(2);
        assertEquals(2, prefs().getMapType());
        // The map fragment is taken from the new activity, so the hybrid check applies to the map
        // now on screen.
        MapFragment shown = (MapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, shown.getMap().getMapLayerType());
    }

    @Test
    public void aTileCutOffMidwayLeavesNoFileAndTheMapIsNotShownAsDownloaded() throws Exception {
        // Every answer breaks off after its first bytes
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads and drops the request headers up to the blank line that ends them.
                    for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) ;
                    // Sends a chunked body with one 4-byte chunk and no closing zero-size chunk;
                    // closing the socket then cuts the body off midway.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nPNG!\r\n".getBytes(StandardCharsets.US_ASCII));
                } catch (IOException e) {
                    // After server.close in the finally block, accept throws, which ends this loop
                    // and its thread.
                    return;
                }
            }
        }).start();
        DownloadTilesTask.tileServerUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
        try {
            openMap();
            AlertDialog form = cacheForm("Lake");
            ((EditText) ((ViewGroup) shadowOf(form).getView()).getChildAt(3)).setText("2");
            form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            App.waitFor(() -> !progress.isShowing());
            assertEquals("Map Download Incomplete", ShadowToast.getTextOfLatestToast());
            // Only the .pnmap is left: no partial tile file stays behind.
            assertEquals(1, cacheFolder().list().length);
            assertTrue(cacheFolder().list()[0].endsWith(".pnmap"));
        } finally {
            server.close();
        }
    }

    // A route "North" and an anchor "Reef" at the lake
    private SqliteDB saveNorthAndReef() {
        SqliteDB db = new SqliteDB(activity);
        // The list is wrapped in a mutable ArrayList before it is handed to Route.
        Route route = new Route(new ArrayList<>(Arrays.asList(new RoutePoint(LAKE.latitude, LAKE.longitude),
                new RoutePoint(LAKE.latitude + 0.001, LAKE.longitude))));
        route.routeName = "North";
        db.addRoute(route, route.routePoints);
        AnchorPoint spot = new AnchorPoint(LAKE.latitude, LAKE.longitude);
        spot.pointName = "Reef";
        db.addAnchorPoint(spot);
        return db;
    }

    // The search of a tab after the trash of its only row: the deleted name still suggested
    private void pickAfterDelete(Dialog tab, int listId, String name) {
        row(tab, listId, 0).findViewById(R.id.trash).performClick();
        idle();
        confirm();
        AutoCompleteTextView search = tab.findViewById(R.id.autoComplete);
        search.requestFocus();
        // Typing the first two letters, then showing the dropdown, puts the deleted name at
        // suggestion 0.
        search.setText(name.substring(0, 2));
        idle();
        search.showDropDown();
        idle();
        assertEquals(name, search.getAdapter().getItem(0));
        // The user taps the suggestion
        ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).performItemClick(0);
        idle();
    }

    @Test
    public void aDeletedRouteOrAnchorPickedInTheSearchIsNotZoomedTo() {
        saveNorthAndReef();
        openMap();
        Layer before = focus();
        click(R.id.route_tab);
        pickAfterDelete(dialog(MapOptionsRouteDialog.TAG), R.id.routes_list, "North");
        click(R.id.anchor_tab);
        pickAfterDelete(dialog(MapOptionsAnchorDialog.TAG), R.id.anchor_list, "Reef");
        // The focused layer is unchanged, so picking a deleted name zoomed to nothing.
        assertEquals(before, focus());
    }

    @Test
    public void theRouteAndAnchorTabsWorkAfterTheSystemRestoresThem() {
        SqliteDB db = saveNorthAndReef();
        openMap();
        click(R.id.route_tab);
        click(R.id.anchor_tab);
        // The app's process ends in the background; the system starts it again from the saved state
        Bundle state = new Bundle();
        // The activity's state is saved into a Bundle, and a new MainActivity is set up from it,
        // as a restart after process death would do.
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(state).get();
        idle();
        Dialog routes = dialog(MapOptionsRouteDialog.TAG);
        assertEquals("North", text(row(routes, R.id.routes_list, 0), R.id.name));
        row(routes, R.id.routes_list, 0).findViewById(R.id.trash).performClick();
        idle();
        confirm();
        Dialog anchors = dialog(MapOptionsAnchorDialog.TAG);
        row(anchors, R.id.anchor_list, 0).findViewById(R.id.trash).performClick();
        idle();
        confirm();
        // Both rows were deleted from the database through the restored tabs.
        assertTrue(db.getRoutes(false).isEmpty() && db.getSpots(false).isEmpty());
    }

    @Test
    public void navionicsShowsOnlyTheAccountRow() {
        openMap();
        // These rows show only on Google map types and hide on Navionics, the reverse of the
        // account row.
        int[] googleOnly = {R.id.distance_tool, R.id.cache_map, R.id.manage_maps};
        Dialog tools = tools();
        assertEquals(View.GONE, tools.findViewById(R.id.navionics_account).getVisibility());
        for (int id : googleOnly)
            assertEquals(View.VISIBLE, tools.findViewById(id).getVisibility());
        tools.dismiss();
        mapType(5);

        tools = tools();
        assertEquals(View.VISIBLE, tools.findViewById(R.id.navionics_account).getVisibility());
        for (int id : googleOnly)
            assertEquals(View.GONE, tools.findViewById(id).getVisibility());
        // Counts requests made on NavionicsMobileServices, so a tap on the account row must add
        // exactly one.
        int requests = NavionicsMobileServices.accountRequests;
        tools.findViewById(R.id.navionics_account).performClick();
        assertEquals(requests + 1, NavionicsMobileServices.accountRequests);
    }
}
