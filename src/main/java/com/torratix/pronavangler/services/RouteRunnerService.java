/*
 * A bound service that feeds route points to a device one at a time. startRoute sends the first
 * point directly and registers a receiver for point-request broadcasts. Each request names a
 * 1-based point number, and the matching point is sent only while route mode is on or paused.
 * lastPointSent is shared by startRoute, the receiver and stopRoute, and it stops requests from
 * moving backwards.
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

import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.z_debug.PnaDebug;

import java.util.ArrayList;

public class RouteRunnerService extends Service {

    /**
     * These are end-of-route codes. Only the final point is sent with the route's chosen code;
     * every earlier point is sent with 0, which equals END_ROUTE_CONTINUE.
     */
    public static final byte END_ROUTE_CONTINUE = 0;
    public static final byte END_ROUTE_VECTOR = 1;
    public static final byte END_ROUTE_ANCHOR = 2;
    public static final byte END_ROUTE_STOP = 3;

    private RoutePoint nextPoint;

    private ArrayList<RoutePoint> routePoints;

    private int currentPoint, lastPointSent;
    private byte endOfRoute;

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        currentPoint = 0;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The receiver is registered only in startRoute, so this call can throw when no route
            // was started, and the catch absorbs that.
            unregisterReceiver(heartbeat);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    BroadcastReceiver heartbeat = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Mode.values.isRouteMode() || Mode.values.routePaused()) {
                // The extra is 1-based: a request for 3 becomes index 2, and a missing extra
                // becomes -1, which is ignored.
                int requested = intent.getIntExtra("pt_number_requested", 0) - 1;
                PnaDebug.log_d("Route Mode Requested", "" + requested);
                PnaDebug.log_d("Route Mode Last Point", "" + lastPointSent);
                // Index 0 is never sent here because startRoute already sent it. A repeat of the
                // last index resends that point, and an earlier index is ignored.
                if (requested > 0 && requested >= lastPointSent && requested < routePoints.size()) {
                    nextPoint = routePoints.get(requested);
                    currentPoint = requested;
                    PnaDebug.log_d("Sending route point", nextPoint.lat + " " + nextPoint.lng);
                    byte endCommand = 0;

                    // With 5 points, only index 4 gets the route's end code.
                    if (requested == routePoints.size() - 1) endCommand = endOfRoute;

                    PnaDebug.log_d("End Of Route: ", "" + endCommand);

                    Command.sendRoutePointToDevice((float) nextPoint.lat, (float) nextPoint.lng, requested + 1, endCommand);

                    lastPointSent = requested;
                }
            }
        }
    };

    public class LocalBinder extends Binder {
        public RouteRunnerService getService() {
            // Return this instance so clients can call public methods
            return RouteRunnerService.this;
        }
    }

    public void stopRoute(){
        PnaDebug.log_d("Route Mode", "Stopping Route");
        stopSelf();
        // No index can reach Integer.MAX_VALUE, so any request that arrives after this is ignored.
        lastPointSent = Integer.MAX_VALUE;
    }

    public void startRoute(ArrayList<RoutePoint> route, byte endOfRoute, byte setpoint, boolean isSpeed) {
        this.endOfRoute = endOfRoute;
        routePoints = route;
        lastPointSent = 0;
        PnaDebug.log_d("Route Mode", "Starting Route");
        // Throws IndexOutOfBoundsException on an empty list.
        RoutePoint firstPoint = route.get(0);
        Command.sendStartRouteDevice(
                (float) firstPoint.lat,
                (float) firstPoint.lng,
                setpoint,
                isSpeed,
                route.size() == 1 ? endOfRoute : END_ROUTE_CONTINUE);

        IntentFilter intentFilter = new IntentFilter("pronav.routepointrequest.heartbeat");
        ContextCompat.registerReceiver(this, heartbeat, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
}
