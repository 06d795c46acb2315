/*
 * Static helpers that turn a permission group id into an Android runtime permission request, with
 * one entry point for an Activity and one for a Fragment. Each returns true when it issued a
 * request and false when it did not. A group it does not handle is logged as an error. The result
 * comes back later through the caller's permission callback, carrying the requestCode passed in.
 */
package com.torratix.pronavangler.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torratix.pronavangler.z_debug.PnaDebug;

public final class RuntimePermissions {

    //Permission Groups
    public static final int GROUP_LOCATION = 1;
    public static final int GROUP_STORAGE = 2;
    public static final int GROUP_BOOTLOAD = 3;

    //Permissions
    public static final int BLUETOOTH = 1;
    /**
     * These values overlap the group ids 1 to 3, so the two sets cannot be told apart by value
     * alone.
     */
    public static final int SHARE_ANCHOR = 2;
    public static final int SHARE_ROUTE = 3;
    public static final int BOOTLOAD = 9;
    public static final int GPS_LOCATION = 4;
    public static final int CACHE_MAP = 5;
    public static final int CACHE_MAP_READ = 6;
    public static final int CACHE_MAP_LIST = 7;
    public static final int IMPORT_DATA = 8;
    public static final int IMPORT_DATA_FROM_FILE = 10;

    public static boolean requestActivityRuntimePermission(Activity activity, int group, int requestCode){
        switch(group){
            case GROUP_LOCATION:
                return requestLocationPermissions(activity, requestCode);

            // Asks for both read and write storage without checking what is already granted, so
            // this path returns true every time.
            case GROUP_STORAGE:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return true;
            case GROUP_BOOTLOAD:
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.WRITE_SETTINGS}, requestCode);
                return true;

            default:
                PnaDebug.log_e("permissions", group + " Is an Invalid Permission ID");
                return false;
        }
    }

    /**
     * Only GROUP_STORAGE is handled here; GROUP_LOCATION or GROUP_BOOTLOAD from a fragment falls
     * to the default branch and returns false.
     */
    public static boolean requestFragmentRuntimePermission(Fragment fragment, int group, int requestCode){

        switch(group){

            case GROUP_STORAGE:
                return requestStoragePermissions(fragment, requestCode);
            default:
                PnaDebug.log_e("permissions", group + " Is an Invalid Permission ID");
                return false;
        }
    }

    /**
     * Requests fine and coarse location only when the activity is non-null and the check does not
     * report granted, so false means no request was made.
     */
    private static boolean requestLocationPermissions(Activity activity, int requestCode) {
        if(activity != null && ContextCompat.checkSelfPermission(activity, Manifest.permission_group.LOCATION) != PackageManager.PERMISSION_GRANTED){
            PnaDebug.log_d("permissions", "Requesting Location Permissions With Code " + requestCode);
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            return true;
        }
        return false;
    }

    /**
     * Unlike the Activity storage path, only write access is requested.
     */
    private static boolean requestStoragePermissions(Fragment fragment, int requestCode){
        if(fragment != null) {
            fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return true;
        }
        return false;
    }

}
