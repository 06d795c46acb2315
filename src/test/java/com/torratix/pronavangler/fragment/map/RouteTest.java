/*
 * Exercises routes on the map from creation to deletion: building a route with long presses,
 * editing its points through the point option list and drags, saving, updating and saving as new,
 * browsing and deleting from the route tab, starting it on a connected motor, and the point panel
 * shown for the other map type chosen in preferences. createRoute() opens the map and the route
 * tab's create mode, then long-presses each point. The tests check the RouteLayer's points and its
 * start and end indexes, and the routes stored in SqliteDB.
 */
package com.torratix.pronavangler.fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsRouteDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class RouteTest extends MapTestBase {

    /**
     * Corners of a square about 0.004 degrees across the lake point, in order north-west,
     * north-east, south-east, south-west; the initialisers can call offset() because it reads only
     * the static lake point.
     */
    private final LatLng p1 = offset(0.002, -0.002), p2 = offset(0.002, 0.002), p3 = offset(-0.002, 0.002), p4 = offset(-0.002, -0.002);

    private RouteLayer createRoute(LatLng... points) {
        openMap();
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.create_route).performClick();
        idle();
        for (LatLng point : points)
            longPress(point);
        return (RouteLayer) focus();
    }

    /**
     * A bare touch without the looper run that tap() and drag() add, so a gesture can be held
     * between its events.
     */
    private void touch(int action, android.graphics.Point at, long down) {
        mapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.x, at.y, 0));
    }

    private List<Route> routes() {
        // Read from the database on each call, as every save or delete changes the list.
        return new SqliteDB(activity).getRoutes(false);
    }

    @Test
    public void createEditAndSaveARoute() {
        RouteLayer route = createRoute(p1, p2, p3, p4);
        assertEquals("Creating Route", title());
        assertTrue(menuShown(R.id.action_save) && menuShown(R.id.action_clear) && shown(R.id.reverse));
        assertEquals(4, route.route.routePoints.size());
        // The end index is that of the last of the four points.
        assertEquals(3, route.endPoint);

        // Tap the last point: Remove Point; tap the second: Set as Start Point
        tap(p4);
        choose(2);
        assertEquals(3, route.route.routePoints.size());
        tap(p2);
        choose(0);
        // The start index moves to the second point, index 1; the first point stays in the list
        // but falls outside the run from start to end.
        assertEquals(1, route.startPoint);

        // Drag the third point a little west, then reverse the route
        LatLng moved = offset(-0.002, 0.001);
        // The drag picks up the third point, index 2, and drops it 0.001 degrees further west.
        drag(p3, moved);
        assertEquals(moved.longitude, route.route.routePoints.get(2).lng, 1e-4);
        // With points [p1, p2, moved] and the run from 1 to 2, reversing gives [moved, p2, p1], so
        // the run becomes 0 to 1 and the moved point comes first.
        click(R.id.reverse);
        assertEquals(moved.longitude, route.route.routePoints.get(0).lng, 1e-4);
        assertEquals(0, route.startPoint);
        assertEquals(1, route.endPoint);

        // Save: the trimmed point is left out; the saved route is shown
        menu(R.id.action_save);
        saveAs("Weed line");
        // Only the run from start to end is stored, so p1 is dropped and two points remain.
        Route saved = routes().get(0);
        assertEquals("Weed line", saved.routeName);
        assertEquals(2, saved.routePoints.size());
        assertEquals(Layer.LayerMode.VIEW, focus().getMode());
        assertEquals("Weed line", title());

        // Edit, then Update Existing
        click(R.id.edit);
        assertEquals(Layer.LayerMode.EDIT, focus().getMode());
        // In edit mode the long press adds a point, giving three.
        longPress(p4);
        menu(R.id.action_save);
        choose(0);
        assertEquals(3, routes().get(0).routePoints.size());
        // Update Existing raises the stored version by one.
        assertEquals(saved.version + 1, routes().get(0).version);

        // Edit, then Save as New
        click(R.id.edit);
        menu(R.id.action_save);
        // Save as New asks for a name and adds a second row, keeping the original.
        choose(1);
        saveAs("Weed line 2");
        assertEquals(2, routes().size());
        assertEquals("Weed line 2", routes().get(1).routeName);
    }

    @Test
    public void findBrowseAndDeleteRoutes() {
        createRoute(p1, p2);
        menu(R.id.action_save);
        saveAs("North");
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.create_route).performClick();
        idle();
        longPress(p3);
        longPress(p4);
        menu(R.id.action_save);
        saveAs("South");

        // Route tab: view all, then browse with left and right
        click(R.id.route_tab);
        // The browser walks the saved routes one at a time; right and then left must come back to
        // the same title.
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.route_browser).performClick();
        idle();
        assertTrue(menuShown(R.id.action_left) && menuShown(R.id.action_right));
        String first = title();
        menu(R.id.action_right);
        assertFalse(first.equals(title()));
        menu(R.id.action_left);
        assertEquals(first, title());

        // A row of the list zooms to its route; its trash deletes it after the confirmation
        click(R.id.route_tab);
        Dialog tab = dialog(MapOptionsRouteDialog.TAG);
        View row = row(tab, R.id.routes_list, 0);
        String deleted = ((TextView) row.findViewById(R.id.name)).getText().toString();
        // The delete happens only after confirm(), and the map loses that route's layer too,
        // leaving one RouteLayer.
        row.findViewById(R.id.trash).performClick();
        idle();
        confirm();
        assertEquals(1, routes().size());
        assertFalse(deleted.equals(routes().get(0).routeName));
        assertEquals(1, map().getMapLayerManager().getLayerByType(RouteLayer.class).size());

        // Row 0 is built again for the remaining route; pressing it focuses that route and shows
        // its name.
        row(tab, R.id.routes_list, 0).performClick();
        idle();
        assertEquals(routes().get(0).routeName, title());
    }

    @Test
    public void goStartsTheRouteAndTheLiveViewFollowsIt() {
        MotorPeer motor = connectMotor();
        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        createRoute(p1, p2, p3);
        assertTrue(shown(R.id.go));
        // Go opens the Start Route speed dialog, and the route command byte is written only after
        // its start button.
        click(R.id.go);
        startInSpeedDialog("Start Route");
        assertTrue(motor.wrote((byte) 0x24));
        assertNotNull(Mode.values.getCurrentRoute());

        // Route heartbeats: the live view draws the running route
        motor.heartbeat(5, 0, 40, 40, 20, LAKE.latitude, LAKE.longitude);
        // After that heartbeat, the '4' packet makes the live view layer take the route held in
        // Mode.values.
        motor.send((byte) '4', (byte) 0, (byte) 0, (byte) 1);
        assertEquals(Mode.values.getCurrentRoute(), map().getMapLayerManager().getLiveViewLayer().route);
    }

    @Test
    public void onNavionicsThePointPanelEditsTheRoute() {
        // The map type is put in preferences before createRoute() opens the map, so the map is
        // made with it.
        new SharedPrefsManager(activity).setMapType(SharedPrefsManager.VALUE_MAP_TYPE_NAVIONICS);
        RouteLayer route = createRoute(p1, p2, p3);
        assertEquals(ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS, map().getMap().getMapType());
        assertEquals(3, route.route.routePoints.size());
        assertTrue(shown(R.id.naviPointLayout));

        // The newest point is selected; hard-select it and the next long press moves it
        click(R.id.select_point);
        assertTrue(route.currentMarkerIsHardSelected);
        // Once that point is hard-selected, the long press moves it to p4 rather than adding a
        // fourth.
        longPress(p4);
        assertEquals(3, route.route.routePoints.size());
        assertEquals(p4.longitude, route.route.routePoints.get(2).lng, 1e-4);

        // Step the selection down to the middle point and remove it
        click(R.id.point_down);
        click(R.id.point_delete);
        assertEquals(2, route.route.routePoints.size());
        assertEquals(p1.longitude, route.route.routePoints.get(0).lng, 1e-4);
    }

    @Test
    public void onNavionicsAPanHeldStillAddsNoPoint() {
        new SharedPrefsManager(activity).setMapType(SharedPrefsManager.VALUE_MAP_TYPE_NAVIONICS);
        RouteLayer route = createRoute(p1);
        // Diagonally, then straight east: the finger stays down at the end of each drag
        for (LatLng to : new LatLng[]{p3, p2}) {
            // Each gesture starts on p1, moves to its end at once, then waits one second with the
            // finger down, the same wait that makes drag() a long press.
            android.graphics.Point start = screen(p1), end = screen(to);
            long down = SystemClock.uptimeMillis();
            touch(MotionEvent.ACTION_DOWN, start, down);
            touch(MotionEvent.ACTION_MOVE, end, down);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            touch(MotionEvent.ACTION_UP, end, down);
        }
        // Neither held pan may add a point, so only p1 remains.
        assertEquals(1, route.route.routePoints.size());
    }

    @Test
    public void aRouteNeedsTwoPointsAndAMotor() {
        createRoute(p1);
        // Saving a one-point route shows the toast and leaves the layer in create mode with
        // nothing stored.
        menu(R.id.action_save);
        saveAs("Too short");
        assertEquals("A route must have at least 2 points to be saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Layer.LayerMode.CREATE, focus().getMode());
        assertTrue(routes().isEmpty());

        longPress(p2);
        // With a second point the route can be saved; Mode.values is forced to disconnected, so Go
        // shows the error dialog and no speed dialog.
        Mode.values.setCurrentMode(Values.MODE_DISCONNECTED);
        click(R.id.go);
        assertNotNull(platformDialog("error"));
        assertNull(platformDialog("Start Route"));
    }
}
