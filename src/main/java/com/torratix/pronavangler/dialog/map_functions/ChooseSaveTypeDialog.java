/*
 * Builds a list dialog offering "Update Existing", "Save as New" or "Cancel", and registers the
 * given listener under TAG so the choice comes back with that key.
 */
package com.torratix.pronavangler.dialog.map_functions;

import com.torratix.pronavangler.dialog.ListDialog;

public class ChooseSaveTypeDialog extends ListDialog {
    public static final String TAG = "choose_save_type_dialog";
    /**
     * The constructor is private, so this factory is the only way to get an instance, and the
     * options always appear in this order.
     */
    public static ChooseSaveTypeDialog newInstance(OnListDialogResultListener callback) {
        CharSequence[] options = {"Update Existing", "Save as New", "Cancel"};
        String title = "Choose Save Type";
        String subtitle = "Pick one";
        ChooseSaveTypeDialog d = new ChooseSaveTypeDialog(options, title, subtitle);
        d.setOnListDialogResultListener(TAG, callback);
        return d;
    }
    private ChooseSaveTypeDialog(CharSequence[] options, String title, String subtitle) {
        super(options, title, subtitle);
    }
}
