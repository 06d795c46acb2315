/*
 * Static helpers keep the access token and the last sync time in the private "globals"
 * SharedPreferences file. The getters return an empty string when nothing is stored.
 */
package com.torratix.pronavangler.http.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.torratix.pronavangler.R;

public class User {

    public static String getUserAccessCode(Context context){

        SharedPreferences preferences = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        return preferences.getString("access_token", "");
    }

    public static void setUserAccessCode(Context context, String access_token) {
        SharedPreferences preferences = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(context.getString(R.string.access_token), access_token);
        // commit writes the value before returning, so it blocks the calling thread.
        editor.commit();
    }

    public static String getLastSynchTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        return preferences.getString("lastsynchtime", "");
    }

    /**
     * HttpDataSynch calls this from its worker thread, so the blocking commit stays off the UI
     * thread. The value is a display string, not a timestamp.
     */
    public static void setLastSynchTime(Context context, String lastSynchTime) {
        SharedPreferences preferences = context.getSharedPreferences("globals", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("lastsynchtime", lastSynchTime);
        editor.commit();
    }
}
