/*
 * Builds the route-point menu in two forms: newInstanceViewMode without a remove option, and
 * newInstance with one. Both return a GenericStringListDialog that carries this class's TAG, so
 * their results are reported under ROUTE_POINT_DIALOG rather than END_OF_ROUTE_DIALOG.
 */
package com.torratix.pronavangler.dialog.map_functions;

import com.torratix.pronavangler.dialog.ListDialog;

public class RoutePointDialog extends ListDialog {
    public static final String TAG = "ROUTE_POINT_DIALOG";
    /**
     * Gives three options; positions 0 and 1 are the same as in newInstance, but Cancel is at
     * position 2 here instead of 3.
     */
    public static GenericStringListDialog newInstanceViewMode(OnListDialogResultListener callback) {
        CharSequence[] options = {"Set as Start Point", "Set as End Point", "Cancel"};
        String title = "Edit Route Point";
        String subtitle = "Pick one";
        GenericStringListDialog dialog = new GenericStringListDialog(options, title, subtitle);
        dialog.setOnListDialogResultListener(TAG, callback);
        return dialog;
    }
    /**
     * Gives four options, adding "Remove Point" at position 2.
     */
    public static GenericStringListDialog newInstance(OnListDialogResultListener callback) {
        CharSequence[] options = {"Set as Start Point", "Set as End Point", "Remove Point", "Cancel"};
        String title = "Edit Route Point";
        String subtitle = "Pick one";
        GenericStringListDialog dialog = new GenericStringListDialog(options, title, subtitle);
        dialog.setOnListDialogResultListener(TAG, callback);
        return dialog;
    }

    public RoutePointDialog(CharSequence[] options, String title, String subtitle) {
        super(options, title, subtitle);
    }
}
