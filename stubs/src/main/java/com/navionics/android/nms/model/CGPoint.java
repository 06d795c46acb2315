// Stand-in for the Navionics SDK's CGPoint (the SDK isn't available on this host): an x/y pair,
// used as a marker anchor in fractions of the image (0.5, 0.5 is the centre).
package com.navionics.android.nms.model;

public class CGPoint {

    public final float x;
    public final float y;

    private CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static CGPoint CGPointMake(float x, float y) {
        return new CGPoint(x, y);
    }
}
