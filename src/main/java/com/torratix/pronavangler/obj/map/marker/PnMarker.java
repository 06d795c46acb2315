/*
 * Wraps one marker that lives on either a Google Maps or a Navionics map, forwarding each change
 * to the backing object that matches the fragment's current map type. The constructor sets neither
 * backing field, so the one for the fragment's map type must be filled in before any other call,
 * and the other may stay null. The map type is read again on every call, so if it changed while
 * this marker existed, calls would reach the unset field. Removal is handed back to the fragment,
 * which knows which backing marker is in use.
 */
package com.torratix.pronavangler.obj.map.marker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.navionics.android.nms.NMSMarker;
import com.navionics.android.nms.model.NMSLocationCoordinate2D;
import com.torratix.pronavangler.fragment.map.ProNavMapFragment;

public class PnMarker
{
    public ProNavMapFragment fragment;
    public Marker marker;
    public NMSMarker nmsMarker;

    public PnMarker(ProNavMapFragment fragment)
    {
        this.fragment = fragment;
    }

    /**
     * Navionics takes an integer z-index, so a value such as 1.7 becomes 1 there, while Google
     * Maps keeps the fraction.
     */
    public void setZIndex(float zIndex)
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.setZIndex(zIndex);
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            this.nmsMarker.setZIndex((int) zIndex);
        }
    }

    /**
     * Google Maps takes the icon and rotation as two settings, while on Navionics the resource is
     * decoded and turned into a new rotated bitmap that becomes the marker image.
     */
    public void setIcon(int iconRes, float rotation)
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.setIcon(BitmapDescriptorFactory.fromResource(iconRes));
            this.marker.setRotation(rotation);
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            // Decoding uses the Navionics fragment's activity for resources, so that fragment must
            // be attached when this runs.
            Bitmap bmOriginal = BitmapFactory.decodeResource(fragment.nmsFragment.getActivity().getResources(), iconRes);
            // With a rotation matrix createBitmap sizes the result to the rotated bounds, so a 20
            // by 40 icon rotated 90 degrees comes back 40 by 20; the final true turns on filtering
            // to smooth edges.
            Bitmap bmRotated =
                    Bitmap.createBitmap(bmOriginal, 0, 0, bmOriginal.getWidth(), bmOriginal.getHeight(), matrix, true);

            this.nmsMarker.setImage(bmRotated);
        }
    }

    public void setPosition(LatLng position)
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.setPosition(position);
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            this.nmsMarker.setPosition(new NMSLocationCoordinate2D(position.latitude, position.longitude));
        }
    }

    public void setAlpha(float alpha)
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.setAlpha(alpha);
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            this.nmsMarker.setOpacity(alpha);
        }
    }

    public void showInfoWindow()
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.showInfoWindow();
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            // TODO: find an alternative way of showing the info window here
        }
    }

    public void setTitle(String title)
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            this.marker.setTitle(title);
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            this.nmsMarker.setTitle(title);
        }
    }

    /**
     * The Navionics coordinate is turned back into a LatLng so callers see one type for both maps;
     * a map type matching neither branch throws.
     */
    public LatLng getPosition()
    {
        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_ANDROID)
        {
            return this.marker.getPosition();
        }

        if (fragment.getMapType() == ProNavMapFragment.MapType.MAP_TYPE_NAVIONICS)
        {
            return new LatLng(this.nmsMarker.getPosition().getLatitude(),
                    this.nmsMarker.getPosition().getLongitude());
        }

        throw new RuntimeException("Invalid map type");
    }

    /**
     * Delegates to the fragment so it can remove whichever backing marker is in use; no MarkerMap
     * entry is touched here.
     */
    public void remove()
    {
        this.fragment.removeMarker(this);
    }
}
