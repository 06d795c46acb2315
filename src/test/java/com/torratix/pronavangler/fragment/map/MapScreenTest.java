/*
 * Checks how the map screen is reached and left: the toggle between the manual and map screens,
 * the manual screen's shortcuts that open the map ready to create an anchor or a vector or to show
 * the mark list, and rebuilding the layers from a saved map state. Each check goes through
 * MainActivity's visible fragment and the focused layer of the map's layer manager.
 */
package com.torratix.pronavangler.fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsAnchorDialog;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsRouteDialog;
import com.torratix.pronavangler.fragment.ManualFragment;
import com.torratix.pronavangler.obj.map.layers.AnchorLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.RouteLayer;
import com.torratix.pronavangler.obj.map.layers.VectorLayer;

import org.junit.Test;

public class MapScreenTest extends MapTestBase {

    @Test
    public void toggleOpensTheMapAndGoesBack() {
        MapFragment map = openMap();
        assertNotNull(map.getMap());
        assertTrue(map.getMap().mapIsReady());
        // On the map screen the toggle shows the home_view drawable, checked through the resource
        // id the shadow records for it.
        assertEquals(R.drawable.home_view, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.mapViewToggle)).getDrawable()).getCreatedFromResId());

        click(R.id.route_tab);
        assertTrue(dialog(MapOptionsRouteDialog.TAG).isShowing());

        // The same toggle leads back to the manual screen.
        click(R.id.mapViewToggle);
        assertTrue(activity.visibleFragment instanceof ManualFragment);
    }

    @Test
    public void manualScreenButtonsOpenTheMapReady() {
        // The manual screen's route button opens the map with the route tab already showing; each
        // shortcut below starts again from the manual screen through the toggle.
        click(R.id.route);
        assertTrue(dialog(MapOptionsRouteDialog.TAG).isShowing());
        click(R.id.mapViewToggle);

        activity.findViewById(R.id.anchor).performLongClick();
        idle();
        assertTrue(focus() instanceof AnchorLayer);
        assertEquals(Layer.LayerMode.CREATE, focus().getMode());
        assertEquals("Creating Anchor Point", title());
        click(R.id.mapViewToggle);

        activity.findViewById(R.id.vector).performLongClick();
        idle();
        assertTrue(focus() instanceof VectorLayer);
        assertEquals("Create Vector", title());
        click(R.id.mapViewToggle);

        // Long-press Mark opens the mark list, from the manual screen and from the map
        activity.findViewById(R.id.mark).performLongClick();
        idle();
        assertTrue(dialog(MapOptionsAnchorDialog.TAG).isShowing());
        dialog(MapOptionsAnchorDialog.TAG).dismiss();
        // The first list is dismissed, so a showing list here can only come from this second
        // press, made on the map screen.
        activity.findViewById(R.id.mark).performLongClick();
        idle();
        assertTrue(dialog(MapOptionsAnchorDialog.TAG).isShowing());
    }

    @Test
    public void savedMapStateBringsTheLayersBack() {
        // As the Tools tab does around a map type change: keep the states, clear, rebuild
        MapFragment map = openMap();
        click(R.id.route_tab);
        dialog(MapOptionsRouteDialog.TAG).findViewById(R.id.create_route).performClick();
        idle();
        longPress(offset(0.001, 0));
        longPress(offset(0, 0.001));
        RouteLayer before = (RouteLayer) focus();
        // The states are saved before the layers are removed; reloadMapState rebuilds from them,
        // and the looper runs so the rebuild is done before the checks.
        map.setSavedMapState();
        map.getMapLayerManager().removeAllLayers();
        map.reloadMapState();
        idle();

        RouteLayer after = (RouteLayer) focus();
        // A different object shows the layer was rebuilt rather than kept, with its mode, both
        // points and title restored along with the location, live view and tracks.
        assertNotSame(before, after);
        assertEquals(Layer.LayerMode.CREATE, after.getMode());
        assertEquals(2, after.route.routePoints.size());
        assertEquals("Creating Route", title());
        assertNotNull(map.getMapLayerManager().currentLocationLayer);
        assertTrue(map.getMapLayerManager().liveViewLayerActive() && map.getMapLayerManager().tracksActive());
    }
}
