/*
 * Builds a list dialog that asks what to do when the route ends (Vector, Anchor or Stop), and
 * registers the listener under TAG.
 */
package com.torratix.pronavangler.dialog.map_functions;

import com.torratix.pronavangler.dialog.ListDialog;

public class GenericStringListDialog extends ListDialog {
    public static final String TAG = "END_OF_ROUTE_DIALOG";
    public static GenericStringListDialog newInstance(OnListDialogResultListener callback) {
        CharSequence[] options = {"Vector", "Anchor", "Stop"};
        String title = "What to do at the end of the route?";
        String subtitle = "Pick one";
        GenericStringListDialog dialog = new GenericStringListDialog(options, title, subtitle);
        dialog.setOnListDialogResultListener(TAG, callback);
        return dialog;
    }

    /**
     * Package-private so that other dialogs in this package, such as RoutePointDialog, can reuse
     * this class with their own options and title.
     */
    GenericStringListDialog(CharSequence[] options, String title, String subtitle) {
        super(options, title, subtitle);
    }
}
