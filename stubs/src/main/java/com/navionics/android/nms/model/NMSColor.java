// Stand-in for the Navionics SDK's NMSColor (the SDK isn't available on this host): a colour with
// alpha, red, green and blue from 0 to 1.
package com.navionics.android.nms.model;

public class NMSColor {

    public final float alpha;
    public final float red;
    public final float green;
    public final float blue;

    private NMSColor(float alpha, float red, float green, float blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static NMSColor argb(float alpha, float red, float green, float blue) {
        return new NMSColor(alpha, red, green, blue);
    }
}
