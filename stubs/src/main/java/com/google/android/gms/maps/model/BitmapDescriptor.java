// Stand-in for Google Maps' BitmapDescriptor (play-services-maps can't run without Google Play
// services on this host): a marker image, either a Bitmap or a drawable resource id that is decoded
// the first time the map draws it.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final int resourceId;
    private Bitmap bitmap;
    private boolean loaded;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.loaded = bitmap != null;
    }

    /**
     * Returns the image, decoding the resource with the map view's context on first use; null when
     * it can't be loaded.
     */
    Bitmap bitmap(Context context) {
        if (!loaded) {
            loaded = true;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            if (bitmap == null) {
                // Not a bitmap file (for example a vector drawable): draw the drawable instead.
                Drawable drawable = context.getDrawable(resourceId);
                if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                    bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    drawable.draw(new Canvas(bitmap));
                }
            }
        }
        return bitmap;
    }
}
