package com.torratix.pronavangler.fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsAnchorDialog;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsRouteDialog;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.AnchorLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.LiveViewLayer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.state.LiveViewState;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.TracksService;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LiveImportShareTest extends MapTestBase {

    /**
     * Three placemarks in KML's longitude,latitude,altitude order; the first sits on the lake
     * point at 44.5 N, 88.0 W and each next one is 0.001 degrees further north and west.
     */
    private static final String KML = "<kml><Document>"
            + "<Placemark><Point><coordinates>-88.0,44.5,0</coordinates></Point></Placemark>"
            + "<Placemark><Point><coordinates>-88.001,44.501,0</coordinates></Point></Placemark>"
            + "<Placemark><Point><coordinates>-88.002,44.502,0</coordinates></Point></Placemark>"
            + "</Document></kml>";

    private LiveViewState live() {
        // The live view layer's state is taken as its JSON string and parsed into LiveViewState,
        // so each call sees the state after the latest packet.
        LiveViewLayer layer = map().getMapLayerManager().getLiveViewLayer();
        return new Gson().fromJson(layer.getLayerStateString(true), LiveViewState.class);
    }

    // Packet '3': what the motor is steering to, heading in hundredths
    private void commanded(MotorPeer motor, LatLng where, int heading) {
        // Same layout as the anchor tests' packet: type byte, little-endian float latitude and
        // longitude at 4 and 8, big-endian short heading times 100 at 12.
        ByteBuffer packet = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(0, (byte) '3').putFloat(4, (float) where.latitude).putFloat(8, (float) where.longitude);
        packet.order(ByteOrder.BIG_ENDIAN).putShort(12, (short) (heading * 100));
        motor.send(packet.array());
    }

    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    // A file in the app's exports folder, as its FileProvider hands it out (started first, as
    // FileProvider otherwise keeps the folder of the test that used it before)
    private Uri shared(String name, byte[] content) throws IOException {
        File file = new File(activity.getExternalFilesDir(null), name);
        Files.write(file.toPath(), content);
        String authority = "com.torratix.pronavangler.fileprovider";
        activity.getContentResolver().acquireContentProviderClient(authority).close();
        return FileProvider.getUriForFile(activity, authority, file);
    }

    // The file picker answers the app's request with the chosen file
    private void pick(Uri uri) {
        // The app must already have started the picker: with no pending request this line fails on
        // null. The request is checked to be GET_CONTENT and answered with RESULT_OK and the
        // chosen URI as data.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void heartbeatsMoveTheBoatAndDrawWhatTheMotorDoes() {
        MotorPeer motor = connectMotor();
        openMap();
        LatLng boat = offset(0.001, 0.001);
        motor.heartbeat(1, 0, 0, 0, 0, boat.latitude, boat.longitude);
        // The current-location layer takes the heartbeat's position to within 1e-5 degrees.
        assertEquals(boat.latitude, map().getMapLayerManager().currentLocationLayer.getLocation().latitude, 1e-5);
        // The map follows the boat until the user moves it
        assertEquals(boat.longitude, mapView().getCameraPosition().target.longitude, 1e-5);

        motor.heartbeat(3, 0, 30, 30, 0, boat.latitude, boat.longitude);
        // Heading 120 goes out as 12000 and is read back as 120 to within 0.01.
        commanded(motor, boat, 120);
        assertEquals(LiveViewLayer.LiveType.VECTOR, live().mode);
        assertEquals(120, live().heading, 0.01);

        motor.heartbeat(2, 0, 30, 30, 0, boat.latitude, boat.longitude);
        // The target is now the lake point, and the layer draws an anchor there; the 1e-5
        // tolerance covers the packet's float, whose step near 44.5 is about 4e-6 degrees.
        commanded(motor, LAKE, 0);
        assertEquals(LiveViewLayer.LiveType.ANCHOR, live().mode);
        assertEquals(LAKE.latitude, live().anchorPoint.lat, 1e-5);
    }

    @Test
    public void aFixBeforeANewTracksServiceHasItsClientIsRecorded() {
        MotorPeer motor = connectMotor();
        // The system makes the service anew for a binding; a fix comes before the client is told
        Robolectric.setupService(TracksService.class);
        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        // The new service takes the fix without a client to show it to; nothing throws
        assertTrue(new SqliteDB(activity).getTotalTrackCount() > 0);
    }

    @Test
    public void importFromTheTabsGivesARouteOrAnAnchor() throws IOException {
        // A KML and a KMZ handed over as content://, as file managers do, give routes
        ByteArrayOutputStream kmz = new ByteArrayOutputStream();
        // A KMZ is a zip holding the KML; the try block closes the zip so its bytes are complete
        // before they are used.
        try (ZipOutputStream zip = new ZipOutputStream(kmz)) {
            zip.putNextEntry(new ZipEntry("doc.kml"));
            zip.write(KML.getBytes(StandardCharsets.UTF_8));
        }
        openMap();
        // Each file goes the whole way through the tab, the import button and the picker, and must
        // give a route in create mode with all three points.
        for (Uri uri : new Uri[]{shared("points.kml", KML.getBytes(StandardCharsets.UTF_8)), shared("points.kmz", kmz.toByteArray())}) {
            click(R.id.route_tab);
            dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.import_route).performClick();
            idle();
            pick(uri);
            assertTrue(focus() instanceof RouteLayer);
            assertEquals(Layer.LayerMode.CREATE, focus().getMode());
            assertEquals(3, ((RouteLayer) focus()).route.routePoints.size());
        }

        // A KML holding one point gives an anchor to save
        click(R.id.anchor_tab);
        dialog(MapOptionsAnchorDialog.TAG).findViewById(R.id.import_anchor).performClick();
        idle();
        // The greedy pattern runs from the end of the first placemark to the end of the last,
        // leaving only the first point, whose longitude is -88.0.
        pick(file("spot.kml", KML.replaceAll("</Placemark><Placemark>.*</Placemark>", "</Placemark>").getBytes(StandardCharsets.UTF_8)));
        assertTrue(focus() instanceof AnchorLayer);
        assertEquals(-88.0, ((AnchorLayer) focus()).getCurrentAnchorPoint().lng, 1e-6);

        // GPX is not read: the user is told, the anchor being created stays
        click(R.id.anchor_tab);
        dialog(MapOptionsAnchorDialog.TAG).findViewById(R.id.import_anchor).performClick();
        idle();
        // The GPX file brings up the dialog tagged error, and focus stays on the anchor layer from
        // the import before.
        pick(file("track.gpx", "<gpx/>".getBytes(StandardCharsets.UTF_8)));
        assertNotNull(platformDialog("error"));
        assertTrue(focus() instanceof AnchorLayer);
    }

    @Test
    public void aPointWithABadCoordinateIsLeftOutOfTheImport() throws IOException {
        openMap();
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.import_route).performClick();
        idle();
        // N44.501 leaves the second coordinate without a readable number, so two of the three
        // points remain.
        pick(file("points.kml", KML.replace("-88.001,44.501", "-88.001,N44.501").getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, ((RouteLayer) focus()).route.routePoints.size());
    }

    @Test
    public void aRouteWhoseFileCannotBeWrittenIsNotShared() {
        // The route is stored directly in the database, two points 0.001 degrees apart, so the
        // route tab lists it at row 0.
        Route route = new Route(new ArrayList<>(Arrays.asList(new RoutePoint(LAKE.latitude, LAKE.longitude),
                new RoutePoint(LAKE.latitude + 0.001, LAKE.longitude))));
        // The slash is a path separator, so the .pna named after the route, as Shoreline.pna is
        // below, cannot be written.
        route.routeName = "North/South";
        new SqliteDB(activity).addRoute(route, route.routePoints);
        openMap();
        click(R.id.route_tab);
        // Clearing the started activities makes the null check below speak only for the share
        // press.
        shadowOf(activity).clearNextStartedActivities();
        row(dialog(MapOptionsRouteDialog.TAG), R.id.routes_list, 0).findViewById(R.id.share).performClick();
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNotNull(platformDialog("error"));
    }

    @Test
    public void aSharedRouteOpensWithTheAppAsARoute() throws IOException {
        openMap();
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.create_route).performClick();
        idle();
        // Two long presses give a two-point route, the fewest that can be saved.
        longPress(offset(0.001, 0));
        longPress(offset(0, 0.001));
        menu(R.id.action_save);
        saveAs("Shoreline");

        // Share: the .pna is written and a chooser carries it
        click(R.id.route_tab);
        row(dialog(MapOptionsRouteDialog.TAG), R.id.routes_list, 0).findViewById(R.id.share).performClick();
        idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent under EXTRA_INTENT, and the send intent carries the
        // file's URI under EXTRA_STREAM.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File pna = new File(activity.getExternalFilesDir(null), "Shoreline.pna");
        assertTrue(shared.toString().endsWith("Shoreline.pna"));
        // The file is plain text: a type line, a name line, then the lat/lng data.
        String text = new String(Files.readAllBytes(pna.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("type:route\nname:Shoreline\nlatlng:"));

        // Opening that file with the app starts it on the map with the route, ready to save
        Intent view = new Intent(Intent.ACTION_VIEW, file("Shoreline.pna", text.getBytes(StandardCharsets.UTF_8)));
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        idle();
        // The new activity's visible fragment is the map, and its focused layer holds the route,
        // still in create mode and named after the file.
        RouteLayer route = (RouteLayer) ((MapFragment) opened.visibleFragment).getMapLayerManager().getCurrentFocusLayer();
        assertEquals(Layer.LayerMode.CREATE, route.getMode());
        assertEquals("Shoreline", route.getLayerSaveName());
        assertEquals(2, route.route.routePoints.size());
    }
}
