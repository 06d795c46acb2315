// Stand-in for the Navionics SDK's NavionicsMobileServices (the SDK isn't available on this host):
// the licence check always fails, nobody is signed in, and the download-area selector is only
// recorded. Sign-in is not rebuilt.
package com.navionics.android.nms;

import com.navionics.android.nms.core.NSError;

public class NavionicsMobileServices {

    static boolean downloadAreaSelectorEnabled;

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
        return null;
    }

    public static void enableDownloadAreaSelector() {
        downloadAreaSelectorEnabled = true;
    }
}
