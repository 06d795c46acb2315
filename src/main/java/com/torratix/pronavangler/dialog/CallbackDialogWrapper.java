/*
 * Base for dialog fragments that report a result Bundle to a listener, tagged with one of the
 * request codes declared on the listener interface.
 */
package com.torratix.pronavangler.dialog;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.torratix.pronavangler.z_debug.PnaDebug;

public class CallbackDialogWrapper extends DialogFragment {
    public interface OnDialogResult {
        int IMPORT_DATA = 0;
        int CREATE_ROUTE = 1;
        int SHOW_SAVE_LAYER_DIALOG = 2;
        int UPDATE_LAYER = 3;
        int SAVE_LAYER = 4;
        int VIEW_ALL_ROUTES = 5;
        int CREATE_ANCHOR = 6;
        int VIEW_ALL_ANCHOR_POINTS = 7;
        int CREATE_VECTOR = 8;
        int CACHE_MAP = 9;

        void onDialogResult(Bundle result, int requestCode);
    }

    protected OnDialogResult callback;

    /**
     * Forwards the result to callback when one is set; otherwise the result is dropped and only an
     * error is logged.
     */
    protected void sendResult(Bundle result, int requestCode) {
        if (callback != null) {
            callback.onDialogResult(result, requestCode);
        } else {
            PnaDebug.log_e("dialog_callback", "Dialog Callback is Null");
        }
    }
}
