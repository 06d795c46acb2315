// Plain map view shared by the Google Maps stand-in (SupportMapFragment / GoogleMap) and the
// Navionics stand-in (NMSMapView); it is not part of the Google Maps API. It keeps the camera and
// the added markers, polylines, polygons and tile overlays, draws them with Web Mercator math
// (256-px tiles at the camera zoom, the camera target at the view centre, the map turned by the
// camera bearing), and turns touches into the GoogleMap listeners: tap, long press, marker drag
// and pan.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PlainMapView extends View {

    private static final double TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21;
    private static final float DOT_RADIUS = 10;
    private static final float TOUCH_MARGIN = 8;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;

    private GoogleMap.OnMapClickListener mapClickListener;
    private GoogleMap.OnMapLongClickListener mapLongClickListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnMarkerDragListener markerDragListener;
    private GoogleMap.OnCameraMoveListener cameraMoveListener;
    private GoogleMap.OnCameraMoveStartedListener cameraMoveStartedListener;
    private boolean notifying;

    private final Paint paint = new Paint();
    private final GestureDetector gestures;
    private Marker dragged;
    private float dragDx;
    private float dragDy;
    private boolean panning;

    public PlainMapView(Context context) {
        super(context);
        // Only tap, long press and one-finger pan are recognised here, whereas Google Maps also
        // zooms by pinch and double tap and turns or tilts the map with two fingers.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (dragged != null) {
                    return false;
                }
                LatLng target = fromScreen(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                moveCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing),
                        panning ? 0 : GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                panning = true;
                return true;
            }
        });
    }

    // ---- items ----

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        invalidate();
        return polyline;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        invalidate();
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        invalidate();
        return overlay;
    }

    void remove(Object item) {
        if (item == dragged) {
            dragged = null;
        }
        markers.remove(item);
        polylines.remove(item);
        polygons.remove(item);
        tileOverlays.remove(item);
        invalidate();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
        invalidate();
    }

    // ---- camera and projection ----

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera at once (zoom kept within 0..21) and tells the camera listeners; reason is
     * passed to OnCameraMoveStartedListener, 0 means the move continues one already reported.
     */
    public void moveCamera(CameraPosition position, int reason) {
        camera = new CameraPosition(position.target, Math.max(0, Math.min(MAX_ZOOM, position.zoom)),
                position.tilt, position.bearing);
        invalidate();
        if (notifying) {
            return; // a listener moved the camera again; don't recurse
        }
        notifying = true;
        try {
            if (reason != 0 && cameraMoveStartedListener != null) {
                cameraMoveStartedListener.onCameraMoveStarted(reason);
            }
            if (cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
        } finally {
            notifying = false;
        }
    }

    /**
     * The camera that shows the whole box inside the view less padding on each side, bearing and
     * tilt 0. Before the view has a size only the centre is changed.
     */
    public CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        double west = mercatorX(bounds.southwest.longitude);
        double spanX = mercatorX(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1; // the box crosses the 180th meridian
        }
        double north = mercatorY(bounds.northeast.latitude);
        double spanY = mercatorY(bounds.southwest.latitude) - north;
        double width = getWidth() - 2.0 * padding;
        double height = getHeight() - 2.0 * padding;
        float zoom = camera.zoom;
        // Google Maps throws IllegalStateException for newLatLngBounds on a map with no size yet,
        // while this stub returns a camera that keeps the current zoom and only recentres.
        if (width > 0 && height > 0) {
            double zoomX = spanX > 0 ? log2(width / (spanX * TILE_SIZE)) : MAX_ZOOM;
            double zoomY = spanY > 0 ? log2(height / (spanY * TILE_SIZE)) : MAX_ZOOM;
            zoom = (float) Math.min(zoomX, zoomY);
        }
        return new CameraPosition(fromMercator(west + spanX / 2, north + spanY / 2), zoom, 0, 0);
    }

    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    public VisibleRegion getVisibleRegion() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(fromScreen(0, 0));
        builder.include(fromScreen(getWidth(), 0));
        builder.include(fromScreen(0, getHeight()));
        builder.include(fromScreen(getWidth(), getHeight()));
        return new VisibleRegion(builder.build());
    }

    private double worldSize() {
        return TILE_SIZE * Math.pow(2, camera.zoom);
    }

    private PointF toScreen(LatLng location) {
        double size = worldSize();
        double dx = (mercatorX(location.longitude) - mercatorX(camera.target.longitude)) * size;
        double dy = (mercatorY(location.latitude) - mercatorY(camera.target.latitude)) * size;
        // The camera tilt is kept but never used in this projection, so the view always stays
        // flat, while Google Maps draws a tilted perspective.
        double a = Math.toRadians(-camera.bearing);
        return new PointF((float) (getWidth() / 2.0 + dx * Math.cos(a) - dy * Math.sin(a)),
                (float) (getHeight() / 2.0 + dx * Math.sin(a) + dy * Math.cos(a)));
    }

    private LatLng fromScreen(float x, float y) {
        double size = worldSize();
        double sx = x - getWidth() / 2.0;
        double sy = y - getHeight() / 2.0;
        double a = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(a) - sy * Math.sin(a);
        double dy = sx * Math.sin(a) + sy * Math.cos(a);
        return fromMercator(mercatorX(camera.target.longitude) + dx / size,
                mercatorY(camera.target.latitude) + dy / size);
    }

    /** Longitude to 0..1 across the world. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** Latitude to 0..1 from the top of the world. */
    private static double mercatorY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromMercator(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // ---- listeners ----

    public void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(GoogleMap.OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMarkerDragListener(GoogleMap.OnMarkerDragListener listener) {
        markerDragListener = listener;
    }

    public void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    // ---- touches ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if (dragged != null) {
            Marker marker = dragged;
            if (action == MotionEvent.ACTION_MOVE) {
                marker.setPosition(fromScreen(event.getX() + dragDx, event.getY() + dragDy));
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDrag(marker);
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragged = null;
                if (markerDragListener != null) {
                    markerDragListener.onMarkerDragEnd(marker);
                }
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            panning = false;
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y, false);
        if (marker != null) {
            if (markerClickListener != null) {
                // The listener's result is ignored and nothing else happens on a marker tap,
                // whereas Google Maps centres the marker and opens its info window when the
                // listener returns false or none is set.
                markerClickListener.onMarkerClick(marker);
            }
            return;
        }
        for (Marker each : markers) {
            each.infoWindowShown = false;
        }
        invalidate();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    private void longPress(float x, float y) {
        Marker marker = markerAt(x, y, true);
        if (marker != null) {
            dragged = marker;
            PointF p = toScreen(marker.position);
            dragDx = p.x - x;
            dragDy = p.y - y;
            if (markerDragListener != null) {
                markerDragListener.onMarkerDragStart(marker);
            }
        } else if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(fromScreen(x, y));
        }
    }

    /** The top-most marker whose image is under x/y. */
    private Marker markerAt(float x, float y, boolean draggableOnly) {
        List<Marker> sorted = byZIndex(markers, m -> m.zIndex);
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Marker marker = sorted.get(i);
            if (marker.position == null || (draggableOnly && !marker.draggable)) {
                continue;
            }
            PointF p = toScreen(marker.position);
            double a = Math.toRadians(-marker.rotation);
            double dx = x - p.x;
            double dy = y - p.y;
            float localX = (float) (dx * Math.cos(a) - dy * Math.sin(a));
            float localY = (float) (dx * Math.sin(a) + dy * Math.cos(a));
            RectF box = imageBox(marker);
            box.inset(-TOUCH_MARGIN, -TOUCH_MARGIN);
            if (box.contains(localX, localY)) {
                return marker;
            }
        }
        return null;
    }

    /** The marker image relative to its position, before rotation. */
    private RectF imageBox(Marker marker) {
        Bitmap bitmap = marker.icon == null ? null : marker.icon.bitmap(getContext());
        if (bitmap == null) {
            return new RectF(-DOT_RADIUS, -DOT_RADIUS, DOT_RADIUS, DOT_RADIUS);
        }
        float left = -marker.anchorU * bitmap.getWidth();
        float top = -marker.anchorV * bitmap.getHeight();
        return new RectF(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        // Each map type is only a flat background colour here; no base map is drawn under the
        // tiles, unlike Google Maps.
        canvas.drawColor(backgroundColor());
        drawTiles(canvas);
        for (Polygon polygon : byZIndex(polygons, p -> p.zIndex)) {
            drawPolygon(canvas, polygon);
        }
        for (Polyline polyline : byZIndex(polylines, p -> p.zIndex)) {
            drawPolyline(canvas, polyline);
        }
        for (Marker marker : byZIndex(markers, m -> m.zIndex)) {
            drawMarker(canvas, marker);
        }
    }

    private int backgroundColor() {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_NORMAL:
                return Color.rgb(170, 211, 223);
            case GoogleMap.MAP_TYPE_SATELLITE:
                return Color.rgb(28, 43, 56);
            case GoogleMap.MAP_TYPE_TERRAIN:
                return Color.rgb(214, 226, 196);
            case GoogleMap.MAP_TYPE_HYBRID:
                return Color.rgb(44, 62, 52);
            default:
                return Color.rgb(240, 240, 240);
        }
    }

    private void drawTiles(Canvas canvas) {
        if (tileOverlays.isEmpty()) {
            return;
        }
        int zoom = (int) Math.max(0, Math.min(22, Math.floor(camera.zoom)));
        int count = 1 << zoom;
        double size = TILE_SIZE * Math.pow(2, camera.zoom - zoom);
        double centreX = mercatorX(camera.target.longitude) * count * size;
        double centreY = mercatorY(camera.target.latitude) * count * size;
        double radius = Math.hypot(getWidth(), getHeight()) / 2;
        int firstX = (int) Math.floor((centreX - radius) / size);
        int lastX = (int) Math.floor((centreX + radius) / size);
        int firstY = Math.max(0, (int) Math.floor((centreY - radius) / size));
        int lastY = Math.min(count - 1, (int) Math.floor((centreY + radius) / size));
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.save();
        canvas.rotate(-camera.bearing, getWidth() / 2f, getHeight() / 2f);
        RectF target = new RectF();
        for (TileOverlay overlay : new ArrayList<>(tileOverlays)) {
            for (int x = firstX; x <= lastX; x++) {
                for (int y = firstY; y <= lastY; y++) {
                    Bitmap tile = overlay.bitmap(Math.floorMod(x, count), y, zoom);
                    if (tile == null) {
                        continue;
                    }
                    float left = (float) (getWidth() / 2.0 + x * size - centreX);
                    float top = (float) (getHeight() / 2.0 + y * size - centreY);
                    target.set(left, top, left + (float) size, top + (float) size);
                    canvas.drawBitmap(tile, null, target, paint);
                }
            }
        }
        canvas.restore();
    }

    private Path path(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    private void drawPolygon(Canvas canvas, Polygon polygon) {
        Path path = path(polygon.points, true);
        paint.reset();
        paint.setAntiAlias(true);
        if (Color.alpha(polygon.fillColor) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.fillColor);
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(polygon.strokeColor);
        paint.setStrokeWidth(polygon.strokeWidth);
        canvas.drawPath(path, paint);
    }

    private void drawPolyline(Canvas canvas, Polyline polyline) {
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(polyline.color);
        paint.setStrokeWidth(polyline.width);
        if (polyline.pattern != null && !polyline.pattern.isEmpty()) {
            // Alternating dash/gap lengths; a missing step in between counts as length 0.
            List<Float> steps = new ArrayList<>();
            for (PatternItem item : polyline.pattern) {
                if (item.gap != (steps.size() % 2 == 1)) {
                    steps.add(0f);
                }
                steps.add(item.length);
            }
            if (steps.size() % 2 == 1) {
                steps.add(0f);
            }
            float[] intervals = new float[steps.size()];
            for (int i = 0; i < intervals.length; i++) {
                intervals[i] = steps.get(i);
            }
            paint.setPathEffect(new DashPathEffect(intervals, 0));
        }
        canvas.drawPath(path(polyline.points, false), paint);
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        if (marker.position == null) {
            return;
        }
        PointF p = toScreen(marker.position);
        Bitmap bitmap = marker.icon == null ? null : marker.icon.bitmap(getContext());
        RectF box = imageBox(marker);
        int alpha = Math.round(Math.max(0, Math.min(1, marker.alpha)) * 255);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        canvas.save();
        canvas.translate(p.x, p.y);
        canvas.rotate(marker.rotation);
        if (bitmap != null) {
            paint.setAlpha(alpha);
            canvas.drawBitmap(bitmap, box.left, box.top, paint);
        } else {
            // A marker with no icon is a red dot of 10 px radius in this stub, where Google Maps
            // draws its default red pin.
            paint.setColor(Color.RED);
            paint.setAlpha(alpha);
            canvas.drawCircle(0, 0, DOT_RADIUS, paint);
        }
        canvas.restore();
        // Several info windows can show at once here, since showing one does not hide the others,
        // whereas Google Maps shows only one at a time.
        if (marker.infoWindowShown && marker.title != null) {
            drawInfoWindow(canvas, marker.title, p.x, p.y + box.top);
        }
    }

    private void drawInfoWindow(Canvas canvas, String text, float centreX, float bottom) {
        float density = getResources().getDisplayMetrics().density;
        float pad = 6 * density;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setTextSize(14 * density);
        float width = paint.measureText(text) + 2 * pad;
        float height = paint.getTextSize() + 2 * pad;
        RectF box = new RectF(centreX - width / 2, bottom - pad - height, centreX + width / 2, bottom - pad);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(box, pad, pad, paint);
        paint.setColor(Color.DKGRAY);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(box, pad, pad, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        canvas.drawText(text, box.left + pad, box.bottom - pad - paint.descent(), paint);
    }

    private interface ZIndex<T> {
        float of(T item);
    }

    /** A copy ordered by z-index; items added later stay on top of equal ones. */
    private static <T> List<T> byZIndex(List<T> items, ZIndex<T> zIndex) {
        List<T> sorted = new ArrayList<>(items);
        sorted.sort(Comparator.comparingDouble(item -> zIndex.of(item)));
        return sorted;
    }
}
