/*
 * Gates debug, error, stack-trace and heap logging behind one static switch.
 */
package com.torratix.pronavangler.z_debug;

import android.util.Log;

/**
 * App-wide logging, switched by DEBUG_MODE (during production make this false).
 */
public class PnaDebug {

    /**
     * This field is public and mutable, so any code can turn logging on or off at run time.
     */
    public static boolean DEBUG_MODE = true;

    public static void log_d(String tag, String msg) {
        // String.valueOf turns a null msg into the text "null".
        if (DEBUG_MODE) Log.d(tag, String.valueOf(msg));
    }

    public static void log_e(String tag, String msg) {
        if (DEBUG_MODE) Log.e(tag, String.valueOf(msg));
    }

    public static void printStackTrace(Throwable e) {
        if (DEBUG_MODE) Log.e("PnaDebug", Log.getStackTraceString(e));
    }

    public static void logHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division to KB; for example, 5,000,000 bytes used logs as 4882.
        long used = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        log_d("Heap", used + " KB used of " + runtime.maxMemory() / 1024 + " KB");
    }
}
