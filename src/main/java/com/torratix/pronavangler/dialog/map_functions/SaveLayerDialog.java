/*
 * Dialog whose whole view is one EditText for a layer name. newInstance stores the callback that
 * sendResult uses. Only the Save button produces a result; Cancel just closes the dialog.
 */
package com.torratix.pronavangler.dialog.map_functions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.torratix.pronavangler.dialog.CallbackDialogWrapper;

/**
 * Asks the name a layer is saved under and sends it back as {"name": text} with SAVE_LAYER.
 */
public class SaveLayerDialog extends CallbackDialogWrapper {

    public static SaveLayerDialog newInstance(OnDialogResult callback) {
        SaveLayerDialog dialog = new SaveLayerDialog();
        // The callback is held only in this field, not in the arguments Bundle.
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText name = new EditText(getActivity());
        name.setHint("Name");

        return new AlertDialog.Builder(getActivity())
                .setTitle("Save")
                .setView(name)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle result = new Bundle();
                        // The text is passed as typed, so an empty field sends an empty name.
                        result.putString("name", name.getText().toString());
                        sendResult(result, OnDialogResult.SAVE_LAYER);
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
