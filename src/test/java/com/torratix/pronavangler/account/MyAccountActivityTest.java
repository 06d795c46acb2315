/*
 * Drives MyAccountActivity's sync button against a SyncServer and checks what ends up both in the
 * phone's SqliteDB and on the server. setUp points HttpDataSynch.serverUrl at that server before
 * anything syncs, and reaches the activity through MainActivity's drawer intent so it starts as
 * the app starts it. Each test seeds data on both sides, server data through post() and phone data
 * through db, then presses sync and reads back with routesByName(), db.getSpots or get(). sync()
 * is the only wait: it polls until the result label is filled.
 */
package com.torratix.pronavangler.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.http.HttpDataSynch;
import com.torratix.pronavangler.http.auth.User;
import com.torratix.pronavangler.http.data.GetAuthorizedInformation;
import com.torratix.pronavangler.http.data.PostAuthorizedInformation;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.testutil.App;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import standin.SyncServer;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {
    /**
     * The server is created with this token, and tests save it as the user's access code when they
     * want pushes accepted. A test that never calls setUserAccessCode syncs without it.
     */
    private static final String TOKEN = "t0ken";

    private final Context app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private SqliteDB db;
    private MyAccountActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new SyncServer(TOKEN);
        // The field is static, so it must be set before any sync. Each test starts a fresh server
        // and overwrites the field.
        HttpDataSynch.serverUrl = server.url();
        db = new SqliteDB(app);
        // The drawer's My Account item, from the app's start.
        MainActivity main = App.start();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
        // The drawer item only starts an intent. Building the activity from that intent keeps
        // whatever extras the app puts in it.
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(MyAccountActivity.class, started).setup().get();
    }

    @After
    public void tearDown() {
        // Stops this test's server; setUp starts a new one for each test.
        server.stop();
    }

    @Test
    public void syncSendsPhoneDataAndTakesServerData() throws Exception {
        User.setUserAccessCode(app, TOKEN);
        // Another phone sent "Lake loop" and "Shore", then edited "Shore" after this phone synced it.
        post("addroute", route("Lake loop", null, 45.1, -93.1, 45.2, -93.2));
        // The addroute reply carries the Uuid the server assigned. The update and the phone's copy
        // reuse it, so all three refer to one route.
        String shore = uuid(post("addroute", route("Shore", null, 45.3, -93.3)));
        post("updateroute", route("Shore edited", shore, 45.4, -93.4, 45.5, -93.5));
        // The phone copy is at version 1, the state after an earlier sync. The server's update
        // moves it on to version 2, so the sync must replace the phone's copy.
        db.addRoute(newRoute("Shore", shore, 1), points(45.3, -93.3));
        // Made on this phone, never synced.
        db.addRoute(newRoute("Bay", null, 0), points(45.6, -93.6, 45.7, -93.7));
        AnchorPoint rock = new AnchorPoint(45.8, -93.8);
        rock.pointName = "Rock";
        db.addAnchorPoint(rock);
        assertEquals("Last sync: never", text(R.id.last_sync_time));

        sync();

        Map<String, Route> routes = routesByName();
        // Three routes are expected: Lake loop pulled in, Bay pushed, and Shore replaced by Shore
        // edited rather than kept beside it.
        assertEquals(3, routes.size());
        Route bay = routes.get("Bay");
        assertNotNull(bay.uuid);
        // A pushed item comes back with a server uuid and version 1. Bay started with the null
        // uuid and version 0 that newRoute gave it.
        assertEquals(1, bay.version);
        assertEquals(2, bay.routePoints.size());
        AnchorPoint sentRock = db.getSpots(true).get(0);
        assertNotNull(sentRock.uuid);
        assertEquals(1, sentRock.version);
        assertEquals(2, routes.get("Lake loop").routePoints.size());
        assertEquals(2, routes.get("Shore edited").version);
        // Index 1 of Shore edited is its second point, 45.5, -93.5, which shows the points were
        // replaced along with the name.
        assertEquals(45.5, routes.get("Shore edited").routePoints.get(1).lat, 0);
        assertEquals("Sync finished", text(R.id.sync_result));
        assertFalse(User.getLastSynchTime(app).isEmpty());
        // The label must show the same time the sync stored, not the earlier "never".
        assertEquals("Last sync: " + User.getLastSynchTime(app), text(R.id.last_sync_time));
    }

    @Test
    public void refusedPushIsKeptAndSentOnceTokenIsSet() throws Exception {
        db.addRoute(newRoute("Bay", null, 0), points(45.6, -93.6, 45.7, -93.7));

        // No access code is set yet, so this push is refused and Bay stays without a uuid. The
        // second sync, after the code is set, must still send it.
        sync();
        assertNull(routesByName().get("Bay").uuid);

        User.setUserAccessCode(app, TOKEN);
        sync();
        assertNotNull(routesByName().get("Bay").uuid);
    }

    @Test
    public void phoneEditsAndDeletionsReachTheServer() throws Exception {
        User.setUserAccessCode(app, TOKEN);
        db.addRoute(newRoute("Bay", null, 0), points(45.6, -93.6, 45.7, -93.7));
        db.addAnchorPoint(new AnchorPoint(45.8, -93.8));
        sync();
        // Edited and deleted as RouteLayer and MapOptionsAnchorDialog do it.
        Route bay = routesByName().get("Bay");
        bay.routeName = "Big bay";
        // The true flag is what the app's editors pass. After the sync, the server's copy carries
        // the new name at version 2.
        db.updateRoute(bay, points(45.6, -93.6, 45.9, -93.9), true);
        AnchorPoint anchor = db.getSpots(true).get(0);
        // The anchor is read back first so it carries the uuid the first sync gave it. That uuid
        // is what finds the server record marked Deleted.
        db.deleteAnchorPoint(anchor);

        sync();

        JsonObject onServer = get("route?uuid=" + bay.uuid).getAsJsonObject("CurrentRoute");
        assertEquals("Big bay", onServer.get("RouteName").getAsString());
        assertEquals(2, onServer.get("Version").getAsInt());
        assertTrue(get("anchorpoint?uuid=" + anchor.uuid).get("Deleted").getAsBoolean());
    }

    private void sync() throws InterruptedException {
        TextView result = activity.findViewById(R.id.sync_result);
        result.setText("");
        activity.findViewById(R.id.sync_button).performClick();
        // Waits at most 400 × 25 ms, 10 seconds, for the result text. Each round idles the main
        // looper so posted UI updates run. The text was cleared first so a previous sync's message
        // can't end the wait early. A timeout raises nothing here; the test's own asserts then
        // fail.
        for (int i = 0; i < 400 && result.length() == 0; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Map<String, Route> routesByName() {
        Map<String, Route> routes = new HashMap<>();
        // The map is keyed by name, so routes that share a name keep only the last one read. The
        // tests here give each route a distinct name.
        for (Route route : db.getRoutes(true)) {
            routes.put(route.routeName, route);
        }
        return routes;
    }

    private static Route newRoute(String name, String uuid, int version) {
        // Only name, uuid and version vary; the other constructor arguments are the same for every
        // test route.
        return new Route(null, name, uuid, version, false, 0, -1);
    }

    private static ArrayList<RoutePoint> points(double... latLng) {
        ArrayList<RoutePoint> points = new ArrayList<>();
        // Reads the varargs as lat, lng pairs: points(45.6, -93.6, 45.7, -93.7) gives two
        // RoutePoints. An odd count throws on the last index.
        for (int i = 0; i < latLng.length; i += 2) {
            points.add(new RoutePoint(latLng[i], latLng[i + 1]));
        }
        return points;
    }

    private static String route(String name, String uuid, double... latLng) {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < latLng.length; i += 2) {
            // Builds the server's JSON by hand: route("Shore", null, 45.3, -93.3) gives
            // {"CurrentRoute":{"RouteName":"Shore"},"RoutePoints":[{"Lat":45.3,"Lng":-93.3}]}. The
            // Uuid key is added only when a uuid is given.
            points.append(i == 0 ? "" : ",").append("{\"Lat\":").append(latLng[i]).append(",\"Lng\":").append(latLng[i + 1]).append('}');
        }
        return "{\"CurrentRoute\":{\"RouteName\":\"" + name + "\"" + (uuid == null ? "" : ",\"Uuid\":\"" + uuid + "\"")
                + "},\"RoutePoints\":[" + points + "]}";
    }

    private static String uuid(String routeReply) {
        // Expects the reply to have the request's shape, with CurrentRoute.Uuid filled in.
        return JsonParser.parseString(routeReply).getAsJsonObject().getAsJsonObject("CurrentRoute").get("Uuid").getAsString();
    }

    private String post(String endpoint, String json) {
        PostAuthorizedInformation post = new PostAuthorizedInformation();
        post.accessCode = TOKEN;
        post.postJson = json;
        // Posts straight to the server with TOKEN, bypassing the phone's database, to play another
        // phone.
        return post.pushInfo(server.url() + endpoint).getContent();
    }

    private JsonObject get(String endpoint) {
        GetAuthorizedInformation get = new GetAuthorizedInformation();
        get.setAccessCode(TOKEN);
        // Reads the server's copy of a record for the asserts, using the same token.
        return JsonParser.parseString(get.getInfo(server.url() + endpoint).getContent()).getAsJsonObject();
    }
}
