/*
 * Bundles a route with its points, and Gson uses the field names as JSON keys.
 */
package com.torratix.pronavangler.http;

import com.torratix.pronavangler.obj.point.RoutePoint;
import com.torratix.pronavangler.obj.route.Route;

import java.util.ArrayList;

public class PostRouteVm {

    Route CurrentRoute;
    ArrayList<RoutePoint> RoutePoints;
}
