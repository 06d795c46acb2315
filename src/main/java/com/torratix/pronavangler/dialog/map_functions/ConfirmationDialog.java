package com.torratix.pronavangler.dialog.map_functions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Yes/No question; the one listener gets BUTTON_POSITIVE for Yes and BUTTON_NEGATIVE for No.
 */
public class ConfirmationDialog {

    /**
     * Cancelling with Back or an outside touch calls neither button, so the listener gets nothing.
     */
    public static AlertDialog create(Context context, String message, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle("Please Confirm")
                .setMessage(message)
                .setPositiveButton("Yes", listener)
                .setNegativeButton("No", listener)
                .create();
    }
}
