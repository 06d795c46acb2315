/*
 * Typed read and write access to one private SharedPreferences file, with named accessors for mode
 * flags, the last map position, map type, track settings and remote names. Every write opens a
 * fresh editor and calls commit, which writes to disk synchronously before returning; commit's
 * success result is ignored. All keys share this one file, so remote-name entries, keyed by
 * address strings, sit alongside the fixed setting keys.
 */
package com.torratix.pronavangler.obj.operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.torratix.pronavangler.obj.map.offline.MapPosition;

public class SharedPrefsManager {

    private static final String PREFS_NAME = "PRONAV_SHARED_PREFS";
    private static final String KEY_MAP_TYPE = "map_type";

    private SharedPreferences prefs;

    public SharedPrefsManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each generic getter returns defaultVal when the key was never stored.
     */
    public boolean getBoolean(String keyName, boolean defaultVal) {
        return prefs.getBoolean(keyName,defaultVal);
    }

    public int getInt(String keyName, int defaultVal) {
        return prefs.getInt(keyName,defaultVal);
    }

    public float getFloat(String keyName, float defaultVal) {
        return prefs.getFloat(keyName,defaultVal);
    }

    public String getString(String keyName, String defaultVal) {
        return prefs.getString(keyName,defaultVal);
    }

    public void putBoolean(String keyName,boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(keyName,value);
        editor.commit();
    }

    public void putInt(String keyName,int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(keyName,value);
        editor.commit();
    }

    public void putFloat(String keyName,float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(keyName,value);
        editor.commit();
    }

    public void putString(String keyName,String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(keyName,value);
        editor.commit();
    }

    /**DEVELOPER AND BETA MODE STUFF**/
    final static private String KEY_DEVELOPER_MODE = "developer_mode";
    final static private String KEY_BETA_MODE = "beta_mode";

    /**
     * Both flags default to false, and the named setters below only ever store true, so they never
     * switch a mode off.
     */
    public boolean isInDeveloperMode() {
        return getBoolean(KEY_DEVELOPER_MODE,false);
    }

    public boolean isInBetaMode() {
        return getBoolean(KEY_BETA_MODE,false);
    }

    /**
     * Accepts either of two fixed strings and reports whether one matched; a mismatch leaves the
     * stored flag as it was.
     */
    public boolean setBetaMode(String password) {
        if (password.equals("pronavbetauser") || password.equals("pndeveloper12!@")) {
            putBoolean(KEY_BETA_MODE,true);
            return true;
        }
        return false;
    }

    /**
     * Accepts only one of the two strings and sets only the developer flag, so beta mode stays as
     * it was.
     */
    public boolean setDeveloperMode(String password) {
        if (password.equals("pndeveloper12!@")) {
            putBoolean(KEY_DEVELOPER_MODE,true);
            return true;
        }
        return false;
    }

    final static private String LAST_KNOWN_ZOOM_KEY = "last_zoom";
    final static private String LAST_KNOWN_LAT_KEY = "last_lat";
    final static private String LAST_KNOWN_LNG_KEY = "last_lng";

    /**
     * Latitude and longitude are narrowed to float, about seven significant digits, so the
     * restored position can differ slightly from the one saved.
     */
    public void setLastKnownMapLocation(float zoom, double lat, double lng) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(LAST_KNOWN_ZOOM_KEY,zoom);
        editor.putFloat(LAST_KNOWN_LAT_KEY,(float)lat);
        editor.putFloat(LAST_KNOWN_LNG_KEY,(float)lng);
        editor.commit();
    }

    /**
     * Sentinels mark a position never saved: zoom -1 and -9999 for both coordinates, values
     * outside any valid range, so callers must check for them before moving the map.
     */
    public MapPosition getLastKnownMapLocation() {
        return new MapPosition(prefs.getFloat(LAST_KNOWN_ZOOM_KEY,-1),
                prefs.getFloat(LAST_KNOWN_LAT_KEY,-9999),
                prefs.getFloat(LAST_KNOWN_LNG_KEY,-9999));
    }

    /**
     * Stored as plain ints under map_type, so changing a value would misread settings already
     * saved.
     */
    public static final int VALUE_MAP_TYPE_SATELLITE = 0;
    public static final int VALUE_MAP_TYPE_NORMAL = 1;
    public static final int VALUE_MAP_TYPE_HYBRID = 2;
    public static final int VALUE_MAP_TYPE_TERRAIN = 3;
    public static final int VALUE_MAP_TYPE_OFFLINE = 4;
    public static final int VALUE_MAP_TYPE_NAVIONICS = 5;

    public void setMapType(int map_type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_MAP_TYPE,map_type);
        editor.commit();
    }

    /**
     * Falls back to VALUE_MAP_TYPE_NORMAL when nothing was saved; a stored value is returned
     * without a range check.
     */
    public int getMapType() {
        return prefs.getInt(KEY_MAP_TYPE, VALUE_MAP_TYPE_NORMAL);
    }



    final static private String TRACKS_ON_KEY = "tracks_on";
    final static private String TRACKS_TIME_LENGTH_KEY = "track_time_length";
    final static private String TRACKS_SPACING_KEY = "tracks_spacing_stepped";
    final static private String TRACKS_COLOR_KEY = "tracks_color";

    public void setTracksOn(boolean isOn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(TRACKS_ON_KEY,isOn);
        editor.commit();
    }

    public boolean getTracksOn() {
        // Tracks default to on.
        return prefs.getBoolean(TRACKS_ON_KEY,true);
    }

    public void setTracksTimeLength(long days, long hours, long minutes) {
        SharedPreferences.Editor editor = prefs.edit();
        // Collapses the parts into one millisecond count: 1 day, 2 hours, 30 minutes gives
        // 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000.
        long totalTime = (days*Calculations.TIME_DAY_MILLIS)+(hours* Calculations.TIME_1_HOUR_MILLIS)+(minutes*Calculations.TIME_1_MINUTE_MILLIS);
        editor.putLong(TRACKS_TIME_LENGTH_KEY,totalTime);
        editor.commit();
    }

    public long getTracksTimeLengthMillis() {
        // Defaults to four hours, 14,400,000 ms.
        return prefs.getLong(TRACKS_TIME_LENGTH_KEY, Calculations.TIME_1_HOUR_MILLIS*4);
    }

    /**
     * Tracks spacing is stored as a number of steps.
     */
    public void setTracksSpacing(int tracksSpacingStepped) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TRACKS_SPACING_KEY,tracksSpacingStepped);
        editor.commit();
    }

    public int getTracksSpacing() {
        // Defaults to 3 steps.
        return prefs.getInt(TRACKS_SPACING_KEY,3);
    }

    public void setTracksColor(int color) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TRACKS_COLOR_KEY, color);
        editor.commit();
    }

    public int getTracksColor() {
        return prefs.getInt(TRACKS_COLOR_KEY, Color.parseColor("#00ffd9"));
    }

    /*remote name stuff
    receive: byte[] containing address
    break:   string representing address
    save:    pref file key=string, value=name
    get:     string address: prefs.get(address, null)
    */
    public void setRemoteName(byte[] address, String name) {
        SharedPreferences.Editor editor = prefs.edit();
        // The address's string form from ByteOps is the key, so each address holds one name and
        // renaming replaces it.
        editor.putString(ByteOps.btByteAddressToStringAddress(address), name);
        editor.commit();
    }

    public String getRemoteName(byte[] address) {
        // Returns null when no name was stored for this address.
        return prefs.getString(ByteOps.btByteAddressToStringAddress(address),null);
    }

}
