package com.torratix.pronavangler.obj.compare;

import com.google.android.gms.maps.model.LatLng;
import com.torratix.pronavangler.obj.map.layers.Layer;

import java.util.Comparator;

/*
 * This classes sole purpose is to compare a location point to multi-point layers starting point and compare them.
 */
public class LayerDistanceComparator implements Comparator<Layer> {

	private LatLng fromPoint;

	public LayerDistanceComparator(LatLng fromPoint) {
		this.fromPoint = fromPoint;
	}

	public int compare(Layer a, Layer b) {
		// Orders layers by ascending distance from fromPoint to each layer's start. The distance
		// is worked out again on every comparison, up to four times per call.
		if (a.getDistanceToStart(fromPoint) > b.getDistanceToStart(fromPoint))
			return 1;
		else if (a.getDistanceToStart(fromPoint) == b.getDistanceToStart(fromPoint))
			return 0;
		return -1;
	}
}
