/*
 * Application object that holds process-wide state: a static application context, one
 * BluetoothLowEnergy instance made at startup, and the connection to RouteRunnerService.
 * startRouteService first calls stopRouteService, so at most one connection is held. It then
 * copies a slice of the route, starts and binds the service, and hands the points over only once
 * the binding connects. stopRouteService ends the route, or stops the service if it never
 * connected, and then unbinds.
 */
package com.torratix.pronavangler.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;
import com.torratix.pronavangler.services.RouteRunnerService;

import java.util.ArrayList;

public class ProNavAngler extends Application {

    /**
     * Set in onCreate, so getAppContext returns null before the application has been created.
     */
    private static Context appContext;

    public BluetoothLowEnergy btLE;

    private ServiceConnection routeConnection;
    /**
     * Non-null only between onServiceConnected and stopRouteService; routeConnection is set
     * earlier, as soon as binding is requested.
     */
    private RouteRunnerService routeService;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        btLE = new BluetoothLowEnergy(this);
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Starts RouteRunnerService and hands it the route's points from startPoint to endPoint
     * (inclusive); the service sends the first one and answers the device's point requests.
     */
    public void startRouteService(Route route, int startPoint, int endPoint, byte setpoint, boolean isSpeed) {
        stopRouteService();
        // subList's end is exclusive, hence the +1: startPoint 2 and endPoint 4 give points 2, 3
        // and 4. The new list is what the service receives.
        final ArrayList<RoutePoint> points = new ArrayList<>(route.routePoints.subList(startPoint, endPoint + 1));
        final byte endOfRoute = route.endRouteCommand;
        routeConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                routeService = ((RouteRunnerService.LocalBinder) service).getService();
                // The route starts only here, once the binder is available, and not when
                // startRouteService returns.
                routeService.startRoute(points, endOfRoute, setpoint, isSpeed);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(this, RouteRunnerService.class);
        // The service is both started and bound, so it keeps running after unbindService until it
        // is told to stop.
        startService(intent);
        bindService(intent, routeConnection, Context.BIND_AUTO_CREATE);
    }

    public void stopRouteService() {
        if (routeConnection == null) return;
        // When the connection never completed, the route was never handed over, so the started
        // service is stopped directly instead of through stopRoute.
        if (routeService != null) routeService.stopRoute();
        else stopService(new Intent(this, RouteRunnerService.class));
        unbindService(routeConnection);
        routeConnection = null;
        routeService = null;
    }
}
