package com.torratix.pronavangler.obj.compare;

import com.torratix.pronavangler.obj.point.AnchorPoint;

import java.util.Comparator;

/*
 * This classses sole purpose is to compare the distances between two different Self recorded AnchorPoints.
 */
public class AnchorDistanceComparator implements Comparator<AnchorPoint> {

	public int compare(AnchorPoint anchorA, AnchorPoint anchorB) {
		// Orders anchor points by ascending distanceToAnchorPoint, nearest first. Equal distances
		// compare as 0, so they keep no defined order.
		if (anchorA.distanceToAnchorPoint > anchorB.distanceToAnchorPoint)
			return 1;
		else if (anchorA.distanceToAnchorPoint == anchorB.distanceToAnchorPoint)
			return 0;
		return -1;
	}
}
