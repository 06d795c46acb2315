/*
 * Builds an AlertDialog that shows a list of choices and reports the picked item's index, together
 * with a caller-chosen tag, to a listener.
 */
package com.torratix.pronavangler.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ListDialog {
    public interface OnListDialogResultListener {
        void onListDialogResult(String tag, int item);
    }

    protected String title;
    protected String message;
    /**
     * Passed back unchanged with each pick, so one listener can tell which dialog a result came
     * from.
     */
    private String tag;

    private CharSequence items[];
    private OnListDialogResultListener callback;

    public ListDialog(CharSequence items[], String title, String message) {
        this.items = items;
        this.title = title;
        this.message = message;
    }

    public void setOnListDialogResultListener(String tag, OnListDialogResultListener listener) {
        this.tag = tag;
        this.callback = listener;
    }

    public AlertDialog build(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // The item is the zero-based index into items; the listener must be set before a
                // tap, because callback is called without a null check.
                callback.onListDialogResult(tag, item);
                dialog.dismiss();
            }
        });
        return builder.create();
    }

}
