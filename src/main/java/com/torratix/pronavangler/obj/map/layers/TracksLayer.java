/*
 * Shows recent positions as small filled circles on the map. loadTrackPoints rebuilds them from
 * the database using the time-window and spacing preferences; addTrack then keeps one of every N
 * live positions, with N from getActualTrackSpacing; removeExcessTracks drops points older than
 * the window from the front. trackPoints and trackMarkers are kept in step so a point and its
 * marker share an index, which removeExcessTracks relies on. convertLayerToRoute turns the kept
 * points into a new route layer.
 */
package com.torratix.pronavangler.obj.map.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torratix.pronavangler.fragment.map.MapFragment;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.marker.MarkerInfo;
import com.torratix.pronavangler.obj.map.marker.PnMarker;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.obj.point.Point;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.point.TrackPoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Responsible for managing all operations regarding tracks on the map.
 */
public class TracksLayer extends Layer {

    // List of track markers
    private ArrayList<PnMarker> trackMarkers = new ArrayList<>();

    // Reference to current TrackPoints for conversion
    private ArrayList<TrackPoint> trackPoints = new ArrayList<>();
    /**
     * Counts positions since the last one kept; the call that finds it at the actual spacing keeps
     * its position and resets it to 1.
     */
    public int spacingCounter = 0;

    @Override
    public Layer addLayerToMap(MapFragment mapFragment) {
        super.addLayerToMap(mapFragment);
        loadTrackPoints();
        // Registers with the layer manager only after the stored points are loaded.
        mapFragment.getMapLayerManager().setTracksLayer(this);
        return this;
    }

    @Override
    public void setViewLayerFocus() {}

    @Override
    public void onMarkerDrag(Marker marker) {}

    @Override
    public void onMarkerDragEnd(Marker marker) {}

    @Override
    public void onMarkerDragStart(Marker marker) {}

    @Override
    public boolean onMarkerClick(Marker marker) {return false;}

    @Override
    public void reloadLayerOnMap(ProNavMapFragment mMap) {

    }

    /**
     * Load existing track points from db, generate markers, add markers to
     * map, store markers in existing marker list.
     */
    public void loadTrackPoints() {
        // The fragment must be attached because its Activity supplies the context for the database
        // and preferences.
        if (!mapFragment.isAdded())
            return;
        // Clearing first keeps a reload from duplicating markers.
        clearMarkers();
        SqliteDB db = new SqliteDB(mapFragment.getActivity());
        SharedPrefsManager spm = new SharedPrefsManager(mapFragment.getActivity());
        int spacingInt = spm.getTracksSpacing();
        int actualTrackSpacing = getActualTrackSpacing(spacingInt);
        trackPoints =
                db.getTracks(spm.getTracksTimeLengthMillis(),
                        spacingInt);
        // Seeds the counter from the stored total. Example: spacing 3 and 10 stored tracks give 10
        // % 3 + 1 = 2, so the next call raises it to 3 and the call after keeps a point.
        if (trackPoints.size() > 0)
            spacingCounter = (int)(db.getTotalTrackCount() % actualTrackSpacing) + 1;
        // One bitmap is shared by all loaded markers.
        Bitmap bm = getBreadcrumbImage();
        for (Point p : trackPoints)
            addTrackMarker(p, bm);
    }

    private Bitmap getBreadcrumbImage()
    {
        if (!mapFragment.isAdded())
            return null;
        SharedPrefsManager spm = new SharedPrefsManager(mapFragment.getActivity());

        // A radius-6 circle centred at (6, 6) fills the 12x12 bitmap, in the user's tracks colour.
        Bitmap icon = Bitmap.createBitmap(12, 12, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(spm.getTracksColor());
        int rad = 6;
        canvas.drawCircle(rad, rad, rad, paint);
        return icon;
    }

    /**
     * Check if current spacingCounter matches desired spacing count value. If
     * yes, add point and marker. If not yes, don't add point and increase
     * spacingCounter
     *
     * @param location Location to be added to Tracks.
     */
    public void addTrack(TrackPoint location) {
        if (!mapFragment.isAdded())
            return;
        SharedPrefsManager spm = new SharedPrefsManager(mapFragment.getActivity());
        // Example: preference 2 maps to 5, so the counter climbs 1 to 5 and the call that finds 5
        // keeps the position, one of every five calls.
        if (spacingCounter >= getActualTrackSpacing(spm.getTracksSpacing()))
        {
            // Positions outside the open latitude/longitude ranges or exactly at 0,0 are dropped
            // but still reset the counter.
            if (location.getLat() < 90.0 && location.getLat() > -90.0 &&
                    location.getLng() < 180.0 && location.getLng() > -180.0 &&
                    !location.getLocation().equals(new LatLng(0.0, 0.0)))
            {
                trackPoints.add(location);
                addTrackMarker(location, getBreadcrumbImage());
            }
            spacingCounter = 1;
        } else {
            spacingCounter++;
        }
    }

    /**
     * Check list of TrackPoint objects and remove obsolete points.
     */
    public void removeExcessTracks() {
        if (!mapFragment.isAdded())
            return;
        PnaDebug.log_d("Tracks", "Removing excess");
        SharedPrefsManager spm = new SharedPrefsManager(mapFragment.getActivity());
        Iterator<TrackPoint> iterator = trackPoints.iterator();
        long timeLengthMillis = spm.getTracksTimeLengthMillis();
        // Stops at the first point still inside the window, so only the front is trimmed, which
        // works while trackPoints is oldest first.
        while (iterator.hasNext()) {
            TrackPoint trackPoint = iterator.next();
            if (System.currentTimeMillis() - trackPoint.getTimeMillis() > timeLengthMillis) {
                iterator.remove();
                // The front marker goes with its point so both lists stay aligned.
                trackMarkers.get(0).remove();
                trackMarkers.remove(0);
            } else {
                return;
            }
        }
    }

    /**
     * @param point track point to be added as a marker.
     */
    private void addTrackMarker(Point point, Bitmap icon) {
        if (icon != null) {
            MarkerOptions options = new MarkerOptions()
                    .position(point.getLocation())
                    .anchor(0.5f, 0.5f)
                    .zIndex(-9999);
            trackMarkers.add(map.addMarker(options, icon));
        }
    }

    /**
     * Copies only each point's lat and lng into a new route opened in create mode; times are not
     * carried over.
     */
    public RouteLayer convertLayerToRoute()
    {
        Route route = new Route();
        ArrayList<RoutePoint> rpList = new ArrayList<>();
        for (Point p : trackPoints)
            rpList.add(new RoutePoint(p.lat, p.lng));
        route.routePoints = rpList;
        return new RouteLayer(LayerMode.CREATE, route);
    }

    /**
     * Removes all displayed markers and clears the stored track points.
     */
    @Override
    public void clearMarkers() {
        // Clears the points too, so converting right after this gives an empty route.
        trackPoints.clear();
        for (PnMarker marker : trackMarkers) {
            marker.remove();
        }
        trackMarkers.clear();
    }

    @Override
    public boolean isOwnerOf(MarkerInfo markerInfo)
    {
        return false;
    }

    @Override
    public boolean saveChanges(Context context) {return false;}

    @Override
    public void zoomToLayer() {}

    @Override
    public String layerToString() {return null;}

    @Override
    public boolean delete() {return false;}

    @Override
    public LayerMode getMode() {return LayerMode.UNOBTRUSIVE;}

    @Override
    public void updateChanges(Context context) {}

    @Override
    public String getLayerStateString(boolean focus) {return null;}

    @Override
    public void onMapClick(LatLng latLng) {}

    @Override
    public void onMapLongClick(LatLng latLng) {}

    @Override
    public boolean go() { return false;}

    @Override
    public boolean canGo() {return false;}

    @Override
    public void sendToForeground() {}

    @Override
    public void sendToBackground() {}

    @Override
    public Layer convertLayerToMode(LayerMode layerMode) { return null;}

    @Override
    public double getDistanceToStart(LatLng place) { return 0;}

    @Override
    public boolean isSortable() { return false;}

    /**
     * Turns the spacing preference into keep-one-in-N. Higher settings keep points more often, 5
     * keeps every position, and 3 or any unlisted value falls to the default of 3.
     */
    public static int getActualTrackSpacing(int spacingInt)
    {
        switch (spacingInt)
        {
            case 0:
                return 20;
            case 1:
                return 10;
            case 2:
                return 5;
            case 4:
                return 2;
            case 5:
                return 1;
            default:
                return 3;
        }
    }
}
