/*
 * A FrameLayout that drops every touch until its public gMap field is set, returning false without
 * passing the touch to its children; after that, touches are dispatched normally.
 */
package com.torratix.pronavangler.obj.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;

public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    public GoogleMap gMap;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(gMap == null){
            return false;
        }

        return super.dispatchTouchEvent(ev);
    }
}
