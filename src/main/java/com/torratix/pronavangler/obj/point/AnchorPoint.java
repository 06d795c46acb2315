/*
 * A Point that adds a name, uuid, version, deleted flag and type, all serialized by Gson;
 * TYPE_ANCHOR and TYPE_MARK are the values used for type.
 */
package com.torratix.pronavangler.obj.point;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

public class AnchorPoint extends Point{

    public static final int TYPE_MARK = 1;
    public static final int TYPE_ANCHOR = 0;

    @SerializedName("Version")
    public int version;
    @SerializedName("Name")
    public String pointName;
    @SerializedName("Uuid")
    public String uuid;
    @SerializedName("Deleted")
    public boolean deleted;
    @SerializedName("Type")
    public int type;

    /**
     * Transient, so Gson neither writes nor reads it, and nothing in this class sets it.
     */
    transient public double distanceToAnchorPoint;

    public AnchorPoint(double lat, double lng) {
        super(lat, lng);
    }

    public AnchorPoint(LatLng latLng) {
        super(latLng.latitude, latLng.longitude);
    }
}
