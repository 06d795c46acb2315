/*
 * Puts one map API in front of either a Google Maps SupportMapFragment or a Navionics map
 * fragment, so callers need not know which engine is showing. newInstance fills exactly one of the
 * two fragment fields, and getMapType reads the engine back from whichever field is non-null.
 * getMapAsync places that fragment into the host MapFragment's child container and passes
 * readiness back to the host. After that, most calls check mapIsReady and branch on the engine,
 * and several features only act on the Google map. For Google, it also lets the user cache the
 * visible area as map tiles on external storage and draw outlines of cached maps.
 */
package com.torratix.pronavangler.fragment.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.navionics.android.nms.NMSCameraPosition;
import com.navionics.android.nms.NMSMarker;
import com.navionics.android.nms.NMSMutablePath;
import com.navionics.android.nms.NMSPolyline;
import com.navionics.android.nms.NavionicsMobileServices;
import com.navionics.android.nms.model.CGPoint;
import com.navionics.android.nms.model.NMSColor;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.http.map.DownloadTilesTask;
import com.torratix.pronavangler.obj.map.interaction.MapInteractionManager;
import com.torratix.pronavangler.obj.map.marker.PnMarker;
import com.torratix.pronavangler.obj.map.marker.PnPolyline;
import com.torratix.pronavangler.obj.map.offline.CachedMap;
import com.torratix.pronavangler.obj.map.offline.LocalTileProvider;
import com.torratix.pronavangler.obj.map.offline.MapTile;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.permissions.RuntimePermissions;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.io.File;
import java.util.ArrayList;

/**
 * Not a Fragment itself: getMapViewFragment supplies the real fragment that gets attached.
 */
public class ProNavMapFragment implements OnMapReadyCallback {

    /**
     * Set only for the Google engine; null otherwise.
     */
    public SupportMapFragment supportMapFragment;
    /**
     * Set only for the Navionics engine. If both fields were set, getMapType would report
     * Navionics.
     */
    public NavionicsMapFragment nmsFragment;
    /**
     * Stays null until onMapReady runs, so mapIsReady reports false for Google until then.
     */
    private GoogleMap googleMap;
    /**
     * The tile overlay added for the offline layer, kept so setMapLayerType can remove it on the
     * next layer change.
     */
    private TileOverlay offlineTiles;
    /**
     * Set by the Navionics ready listener in getMapAsync; isAdded alone cannot tell that the map
     * view exists yet.
     */
    private boolean navionicsMapFragmentReady;
    /**
     * Used for external storage paths and to load cached maps, so it must outlive the map.
     */
    private Context context;

    public ProNavMapFragment(Context context) {
        this.context = context;
    }



    /**
     * Passed to newInstance to pick the engine; getMapType later recovers it from the fields.
     */
    public enum MapType{
        MAP_TYPE_NAVIONICS,
        MAP_TYPE_ANDROID
    }


    /**
     * Within this class, this callback is the only place googleMap gets assigned.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    /**
     * A null type leaves both fragments null, and the first getMapType call then throws.
     */
    public static ProNavMapFragment newInstance(MapType t, Context c){
        ProNavMapFragment m = new ProNavMapFragment(c);
        if(t==MapType.MAP_TYPE_ANDROID)
            m.supportMapFragment = new SupportMapFragment();
        else if (t==MapType.MAP_TYPE_NAVIONICS)
            m.nmsFragment = new NavionicsMapFragment();

        return m;

    }

    public Fragment getMapViewFragment(){
        if(getMapType()==MapType.MAP_TYPE_NAVIONICS)
            return nmsFragment;
        else
            return supportMapFragment;
    }

    /**
     * Navionics is checked first, so it wins if both fields are somehow set.
     */
    public MapType getMapType(){
        if(nmsFragment!=null)
            return MapType.MAP_TYPE_NAVIONICS;
        else if (supportMapFragment!=null)
            return MapType.MAP_TYPE_ANDROID;
        throw new NullPointerException("Both map types null");
    }

    /**
     * For Google this returns the map's own GoogleMap type int, not a SharedPrefsManager value.
     * Navionics always reports its single prefs constant.
     */
    public int getMapLayerType(){
        if(getMapType()== MapType.MAP_TYPE_ANDROID)
            return googleMap.getMapType();
        else
            return SharedPrefsManager.VALUE_MAP_TYPE_NAVIONICS;
    }

    /**
     * Every moveCamera, listener, remove and cache call checks this first and quietly does nothing
     * while it is false.
     */
    public boolean mapIsReady(){
        if(getMapType()== MapType.MAP_TYPE_ANDROID){
            if(googleMap==null)
                return false;
            else
                return  true;
        }else if(getMapType()== MapType.MAP_TYPE_NAVIONICS){
            if(!navionicsMapFragmentReady || nmsFragment==null || !nmsFragment.isAdded())
                return false;
            else return true;
        }else
            return false;
    }

    /**
     * Google only: it calls googleMap directly without checking mapIsReady, so a null map throws.
     * A layerType that matches no case still removes the offline overlay and leaves the base type
     * as it was.
     */
    public void setMapLayerType(int layerType,MapFragment map){
        // The cached tiles belong to the offline type only, and each type change starts without them
        if (offlineTiles != null) {
            offlineTiles.remove();
            offlineTiles = null;
        }
        switch (layerType){
            case SharedPrefsManager.VALUE_MAP_TYPE_SATELLITE:
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case SharedPrefsManager.VALUE_MAP_TYPE_NORMAL:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case SharedPrefsManager.VALUE_MAP_TYPE_HYBRID:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
            case SharedPrefsManager.VALUE_MAP_TYPE_TERRAIN:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE:
                // The offline layer is satellite imagery with the cached tiles drawn on top. The
                // storage permission is requested before the tile provider is added.
                googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                RuntimePermissions.requestFragmentRuntimePermission(map, RuntimePermissions.GROUP_STORAGE, RuntimePermissions.CACHE_MAP_READ);
                offlineTiles = googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new LocalTileProvider(map.getResources().getAssets(), context)));
                break;
        }
    }


    /**
     * For Google, mapFragment itself is the async callback, so the host receives the GoogleMap.
     * For Navionics, the listener is set before the commit so it is already in place when the
     * fragment reports that it is ready.
     */
    public void getMapAsync(MapFragment mapFragment) {
        FragmentManager fm = mapFragment.getChildFragmentManager();
        if (getMapType() == MapType.MAP_TYPE_ANDROID) {
            fm.beginTransaction()
                    .replace(R.id.fragment_map, supportMapFragment)
                    .commit();
            supportMapFragment.getMapAsync(mapFragment);
        }else if (getMapType() == MapType.MAP_TYPE_NAVIONICS){
            nmsFragment.setOnMapReadyListener(new NavionicsMapFragment.OnMapReadyListener() {
                @Override
                public void onMapReady() {
                    // The flag is set before forwarding, so mapIsReady already returns true inside
                    // the host's onMapReady.
                    navionicsMapFragmentReady = true;
                    mapFragment.onMapReady(nmsFragment.getMapView());
                }
            });
            fm.beginTransaction()
                    .replace(R.id.fragment_map,nmsFragment)
                    .commit();
        }
    }

    //==============================================================
    //  Returns the current camera position of the map
    //==============================================================
    public CameraPosition getCameraPosition(){
        // Navionics has no tilt or bearing here: the CameraPosition is built from target and zoom,
        // with tilt and bearing set to 0.
        if(getMapType()==MapType.MAP_TYPE_ANDROID)
            return googleMap.getCameraPosition();
        else{
            NMSLocationCoordinate2D pos = nmsFragment.getMapView().getCamera().getTarget();
            LatLng latLng = new LatLng(pos.getLatitude(),pos.getLongitude());
            return new CameraPosition(latLng,nmsFragment.getMapView().getCamera().getZoom(),0,0);
        }
    }


    //==============================================================
    //  Moves the selected camera
    //==============================================================
    public void moveCamera (LatLng target, float zoom, boolean animate){
        // Navionics takes the same target and zoom and uses animate as its own flag. Nothing moves
        // before the map is ready.
        if(mapIsReady()) {
            if (getMapType() == MapType.MAP_TYPE_ANDROID) {
                if (animate)
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
                else
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
            } else {
                nmsFragment.getMapView().moveToCameraPosition(NMSCameraPosition.cameraWithTarget(new NMSLocationCoordinate2D(target.latitude,
                        target.longitude), zoom), animate);
            }
        }
    }

    //==============================================================
    //  only for Android version
    //==============================================================
    public void moveCamera (LatLng target, float zoom,float bearing, boolean animate){
        // Has no effect on Navionics. The builder starts from the current position, so tilt is
        // kept and only target, zoom and bearing change.
        if(mapIsReady()){
            if(getMapType() ==MapType.MAP_TYPE_ANDROID){
                CameraUpdate newCamPos = CameraUpdateFactory.newCameraPosition(CameraPosition.builder(googleMap.getCameraPosition()).target(target).zoom(zoom).bearing(bearing).build());
                if(animate)
                    googleMap.animateCamera(newCamPos);
                else
                    googleMap.moveCamera(newCamPos);
            }
        }
    }
    //==============================================================
    //  Used to center the camera to a given bounds
    //==============================================================
    public void moveCamera (LatLngBounds bounds, int padding, boolean animate){
        if(mapIsReady()){
            if(getMapType() == MapType.MAP_TYPE_ANDROID){
                // The padding argument is in dp and is turned into pixels here, for example 16 dp
                // at density 2 gives 32 px. This needs supportMapFragment to be attached to an
                // activity.
                padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, supportMapFragment.getActivity().getResources().getDisplayMetrics());
                CameraUpdate u = CameraUpdateFactory.newLatLngBounds(bounds,padding);
                if(animate)
                    googleMap.animateCamera(u);
                else
                    googleMap.moveCamera(u);
            }
        }
    }

    //==============================================================
    //  Used to show the navionics cache tool
    //==============================================================
    public void navionicsCache(){
        // Opens the Navionics SDK's own area selector; it does nothing on Google.
        if(getMapType()==MapType.MAP_TYPE_NAVIONICS)
            NavionicsMobileServices.enableDownloadAreaSelector();
    }

    //==============================================================
    //  Used to download map tiles to external storage
    //==============================================================
    public void cacheCurrentMap(MapFragment mapFragment,String mapName, ArrayList<MapTile> tiles, int zoomLevels){
        // Google only. The tiles list is filled in place with every tile to fetch, and the
        // download task then receives that same list.
        if(mapIsReady() && getMapType()==MapType.MAP_TYPE_ANDROID){
            if(mapName==null)return;
            // One timestamp names both the .pnmap metadata file and the download set, which keeps
            // the two paired.
            String currentTime = String.valueOf(System.currentTimeMillis());
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // The zoom is a float but is truncated to int for tile math, so 14.7 fetches zoom 14
            // tiles.
            float zoom = googleMap.getCameraPosition().zoom;

            //Get the tile at each corner of the visible bounds
            String ne = ProNavOperations.getMapTile(bounds.northeast.latitude,bounds.northeast.longitude,(int)zoom);
            String nw = ProNavOperations.getMapTile(bounds.northeast.latitude,bounds.southwest.longitude,(int)zoom);
            String sw = ProNavOperations.getMapTile(bounds.southwest.latitude,bounds.southwest.longitude,(int)zoom);
            String se = ProNavOperations.getMapTile(bounds.southwest.latitude,bounds.northeast.longitude,(int)zoom);

            // Each corner string is split on '/', and index 1 is read as x, index 2 as y. The
            // loops run x inclusive from the NW tile to the NE tile and y from the NE tile to the
            // SW tile, so they expect the northern tiles to have the smaller y. Example: x
            // 100..101 and y 200..201 give 4 start tiles. With zoomLevels 2, each yields itself
            // plus 4 children, so 20 tiles in all.
            String ne_item[] = ne.split("/");
            String sw_item[] = sw.split("/");
            String nw_item[] = nw.split("/");

            //Start downloading recursively
            for (int x = Integer.parseInt(nw_item[1]); x <= Integer.parseInt(ne_item[1]); x++)
                for (int y = Integer.parseInt(ne_item[2]); y <= Integer.parseInt(sw_item[2]); y++)
                    tiles.addAll(getTiles(x,y,(int)zoom,(int)zoom,tiles,zoomLevels));


            PnaDebug.log_d("Downloading Map",ne);
            PnaDebug.log_d("Downloading Map",nw);
            PnaDebug.log_d("Downloading Map",se);
            PnaDebug.log_d("Downloading Map",sw);
            PnaDebug.log_d("Downloading Map","Tile Size: "+tiles.size());
            // The metadata is two lines, for example "zoom:14.7" then "bounds:" followed by NE
            // lat, NE lng, SW lat, SW lng. It records the untruncated zoom.
            String metaData = "zoom:"+zoom+"\n";
            metaData += "bounds:"+bounds.northeast.latitude+","+bounds.northeast.longitude+","+bounds.southwest.latitude+","+bounds.southwest.longitude;
            // The folder is made here too: the first map ever cached is written before the download makes it
            new File(context.getExternalFilesDir(null).getPath()+"/ProNav/CachedTiles").mkdirs();
            // Written to CachedTiles as mapName_millis.pnmap, next to the tiles that the task
            // saves under the same name.
            ProNavOperations.createTextFile(context.getExternalFilesDir(null).getPath()+"/ProNav/CachedTiles/"+mapName+"_"+currentTime+".pnmap",metaData);
            // The download runs asynchronously, so this method returns before any tile is fetched.
            // The callback runs once the task reports it is done.
            new DownloadTilesTask(mapFragment.getActivity(),tiles,mapName+"_"+currentTime,new DownloadTilesTask.OnDownloadFinishedCallback(){
                @Override
                public void OnDownloadFinished() {
                    PnaDebug.log_d("Download Map","Map Finished, Draw Lines");
                    // The stored layer choice is read again, not the current map state, to decide
                    // whether outlines should appear.
                    SharedPrefsManager s = new SharedPrefsManager(mapFragment.getActivity());
                    // The offline type is the satellite base with the offline tile overlay (see
                    // setMapLayerType). Cached map outlines are only redrawn when that layer is
                    // stored as the current one.
                    if(s.getMapType()==SharedPrefsManager.VALUE_MAP_TYPE_OFFLINE)
                        showCachedMapLines(mapFragment);
                }
            }).execute();
        }
    }

    //Used to download map tiles recursively
    private ArrayList<MapTile> getTiles(int x, int y, int zoom, int startZoom, ArrayList<MapTile> tiles,int zoomLevels){
        // Recursion stops at zoom 22 or after zoomLevels levels below startZoom, without adding
        // the tile of the stopping level. With startZoom 15 and zoomLevels 2, zoom 15 and 16 tiles
        // are added and the calls at 17 return.
        if (zoom ==22 || zoom ==startZoom +zoomLevels) {
            Log.i("Map","downloaded. Zoom: " + String.valueOf(zoom) + " Start zoom: " + String.valueOf(startZoom));
            return tiles;
        }else {
            // Tiles go straight into the shared list, so callers see results through that list and
            // not through the return value.
            tiles.add(new MapTile(x,y,zoom));
            PnaDebug.log_d("Tile Url",zoom+"/"+x+"/"+y);

            //Save 4 tiles at the next zoom level
            int startX = x*2;
            int startY = y*2;
            int nextZoom = zoom +1;
            getTiles(startX,startY,nextZoom,startZoom,tiles,zoomLevels);
            getTiles(startX+1,startY,nextZoom,startZoom,tiles,zoomLevels);
            getTiles(startX,startY+1,nextZoom,startZoom,tiles,zoomLevels);
            getTiles( startX+1, startY+1,nextZoom,startZoom,tiles,zoomLevels);
            // After recursing, an empty list is returned, so the caller's addAll adds nothing
            // more.
            return new ArrayList<>();
        }
    }

    /**
     * Marker clicks are only wired for Google; on Navionics this is a silent no-op.
     */
    public void setOnMarkerClickListener(MapInteractionManager m){
        if(mapIsReady() && getMapType() == MapType.MAP_TYPE_ANDROID)
            googleMap.setOnMarkerClickListener(m);
    }
    /**
     * On Navionics, long clicks and plain clicks both go through the map view's
     * setOnTouchListener, so m gets raw touches and must tell the gestures apart itself.
     */
    public void setOnMapLongClickListener(MapInteractionManager m){
        if(mapIsReady() ) {
            if(getMapType()==MapType.MAP_TYPE_ANDROID)
                googleMap.setOnMapLongClickListener(m);
            else
                nmsFragment.getMapView().setOnTouchListener(m);
        }
    }

    /**
     * Google only; markers on Navionics get no drag handling from here.
     */
    public void setOnMarkerDragListener(MapInteractionManager m){
        if(mapIsReady() && getMapType() == MapType.MAP_TYPE_ANDROID)
            googleMap.setOnMarkerDragListener(m);
    }

    /**
     * See the long-click method: on Navionics this makes the same setOnTouchListener call with the
     * same kind of handler.
     */
    public void setOnMapClickListener(MapInteractionManager m){
        if(mapIsReady()) {
            if(getMapType()==MapType.MAP_TYPE_ANDROID)
                googleMap.setOnMapClickListener(m);
            else
                nmsFragment.getMapView().setOnTouchListener(m);
        }
    }

    /**
     * Google only; Navionics camera moves are not reported through this.
     */
    public void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener m){
        if(mapIsReady() && getMapType() == MapType.MAP_TYPE_ANDROID)
            googleMap.setOnCameraMoveListener(m);
    }

    /**
     * Google only, like the other camera listener.
     */
    public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener m){
        if(mapIsReady() && getMapType() == MapType.MAP_TYPE_ANDROID)
            googleMap.setOnCameraMoveStartedListener(m);
    }

    /**
     * Old outlines are cleared first, so repeated calls after each download do not stack duplicate
     * polygons. Each ring repeats northeast to close the shape. Fill colour 0 leaves the inside
     * transparent, and z-index 1000 keeps the red outline above most other drawings. It is made
     * clickable so the layer manager's polygons can take taps.
     */
    public void showCachedMapLines(MapFragment mapFragment){
        if(mapIsReady() && getMapType() == MapType.MAP_TYPE_ANDROID) {
            mapFragment.getMapLayerManager().clearCachedMapBoundries();
            ArrayList<CachedMap> cachedMaps = ProNavOperations.getCachedMaps(context);
            for (CachedMap m : cachedMaps) {
                Polygon p = googleMap.addPolygon(new PolygonOptions()
                        .add(m.northeast, m.northwest, m.southwest, m.southeast, m.northeast)
                        .strokeColor(Color.RED)
                        .zIndex(1000)
                        .fillColor(0)
                );
                p.setClickable(true);
                mapFragment.getMapLayerManager().addCachedMapBoundry(p);
            }
        }
    }

    /**
     * Does not check mapIsReady. On Google it sets the icon on the caller's MarkerOptions object.
     * On Navionics only the position is taken from the options; anchor is fixed at the centre and
     * opacity at 0.8.
     */
    public PnMarker addMarker(MarkerOptions markerOptions, Bitmap b){
        PnMarker pnMarker = new PnMarker(this);

        if(getMapType()== MapType.MAP_TYPE_ANDROID){
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(b));
            pnMarker.marker = googleMap.addMarker(markerOptions);
        }else{
            NMSMarker nmsMarker = NMSMarker.markerWithPosition(new NMSLocationCoordinate2D(markerOptions.getPosition().latitude,
                    markerOptions.getPosition().longitude));
            nmsMarker.setImage(b);
            nmsMarker.setAnchor(CGPoint.CGPointMake(0.5f,0.5f));
            nmsMarker.setOpacity(0.8f);
            nmsMarker.setMap(nmsFragment.getMapView());
            pnMarker.nmsMarker = nmsMarker;
        }
        return pnMarker;
    }

    /**
     * On Navionics, alpha, rotation and z-index are carried over from the options. The marker is
     * attached to the map only after its icon and z-index are set.
     */
    public PnMarker addMarker(MarkerOptions markerOptions, int resId){
        PnMarker pnMarker = new PnMarker(this);

        if(getMapType()== MapType.MAP_TYPE_ANDROID){
            markerOptions.icon(BitmapDescriptorFactory.fromResource(resId));
            pnMarker.marker = googleMap.addMarker(markerOptions);
        }else{
            NMSMarker nmsMarker = NMSMarker.markerWithPosition(new NMSLocationCoordinate2D(markerOptions.getPosition().latitude,
                    markerOptions.getPosition().longitude));
            nmsMarker.setOpacity(markerOptions.getAlpha());
            nmsMarker.setAnchor(CGPoint.CGPointMake(0.5f,0.5f));
            pnMarker.nmsMarker = nmsMarker;
            pnMarker.setIcon(resId,markerOptions.getRotation());
            pnMarker.setZIndex(markerOptions.getZIndex());
            nmsMarker.setMap(nmsFragment.getMapView());

        }
        return pnMarker;
    }

    /**
     * Colour goes from an ARGB int to 0..1 floats, for example 0xFF0000FF gives alpha 1, red 0,
     * green 0, blue 1. Width is halved for Navionics, so 10 becomes 5.
     */
    public PnPolyline addPolyline(PolylineOptions polylineOptions){
        PnPolyline pnPolyline =  new PnPolyline(this);

        if(getMapType() == MapType.MAP_TYPE_ANDROID){
            pnPolyline.polyline = googleMap.addPolyline(polylineOptions);
        }else{
            NMSMutablePath p = new NMSMutablePath();
            for(LatLng point:polylineOptions.getPoints()){
                p.addCoordinate(new NMSLocationCoordinate2D(point.latitude,point.longitude));
            }
            NMSPolyline nmsPolyline = NMSPolyline.polylineWithPath(p);
            nmsPolyline.setStrokeColor(NMSColor.argb((Color.alpha(polylineOptions.getColor())/255f),
                                                    (Color.red(polylineOptions.getColor())/255f),
                                                    (Color.green(polylineOptions.getColor())/255f),
                                                    (Color.blue(polylineOptions.getColor())/255f)));
            nmsPolyline.setStrokeWidth(polylineOptions.getWidth()/2);
            nmsPolyline.setMap(nmsFragment.getMapView());
            pnPolyline.nmsPolyline =nmsPolyline;
        }
        return pnPolyline;
    }

    /**
     * Google removes the polyline outright; Navionics detaches it with setMap(null). Nothing
     * happens before the map is ready.
     */
    public void removePolyline(PnPolyline pnPolyline){
        if(mapIsReady()){
            if(getMapType() == MapType.MAP_TYPE_ANDROID){
                pnPolyline.polyline.remove();
            }else{
                pnPolyline.nmsPolyline.setMap(null);
            }
        }
    }

    /**
     * Same split as removePolyline: Google removes the marker, Navionics detaches it from the map
     * view.
     */
    public void removeMarker(PnMarker pnMarker){
        if(mapIsReady()){
            if(getMapType()== MapType.MAP_TYPE_ANDROID){
                pnMarker.marker.remove();
            }else{
                pnMarker.nmsMarker.setMap(null);
            }
        }
    }

    /**
     * Navionics has no bounds here and returns null, so callers must handle null.
     */
    public LatLngBounds getBounds(){
        if(getMapType()==MapType.MAP_TYPE_ANDROID){
            return googleMap.getProjection().getVisibleRegion().latLngBounds;
        }else{
            return null;
        }
    }

    /**
     * Unlike getBounds, this works on both engines: the Navionics target is copied into a LatLng.
     */
    public LatLng getTarget(){
        if(getMapType()==MapType.MAP_TYPE_ANDROID)
            return  googleMap.getCameraPosition().target;
        else{
            NMSLocationCoordinate2D t = nmsFragment.getMapView().getCamera().getTarget();
            return new LatLng(t.getLatitude(),t.getLongitude());
        }
    }

    /**
     * Applies only to the Google map; on Navionics the call has no effect.
     */
    public void setPadding(int top, int bottom, int left, int right){
        if(getMapType()== MapType.MAP_TYPE_ANDROID){
            googleMap.setPadding(top,bottom,left,right);
        }
    }
}
