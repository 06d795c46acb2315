// Stand-in for the Navionics SDK's NavionicsMobileServices (the SDK isn't available on this host):
// the licence check always fails, nobody is signed in, and the download-area selector and the
// account screen are only recorded. Sign-in is not rebuilt.
package com.navionics.android.nms;

import com.navionics.android.nms.core.NSError;

public class NavionicsMobileServices {

    static boolean downloadAreaSelectorEnabled;
    /** How many times the account (sign-in) screen was asked for. */
    public static int accountRequests;

    private NavionicsMobileServices() {
    }

    public static boolean initializeWithSettings(NMSSettings settings, NSError error) {
        if (error != null) {
            error.setDescription("Navionics Mobile Services are not available (stand-in SDK, no licence check)");
        }
        return false;
    }

    public static boolean isNavionicsUserLoggedIn() {
        return false;
    }

    public static Object navionicsUser() {
        accountRequests++;
        return null;
    }

    public static void enableDownloadAreaSelector() {
        downloadAreaSelectorEnabled = true;
    }
}
