package com.torratix.pronavangler.obj.compare;

import com.torratix.pronavangler.obj.route.Route;

import java.util.Comparator;

/*
 *  This classes sole purpose is to compare two different routes by their distance to start
 */
public class RouteDistanceComparator implements Comparator<Route> {

	public int compare(Route a, Route b) {
		// Orders routes by ascending distanceToStart, nearest route first.
		if (a.distanceToStart > b.distanceToStart)
			return 1;
		else if (a.distanceToStart == b.distanceToStart)
			return 0;
		return -1;
	}
}
