/*
 * DialogFragment that shows a title and message kept in its arguments Bundle, read back when the
 * dialog is built. Its single OK button has no listener and only closes the dialog.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Dialog with a title, a message and one OK button; used for errors and for short notices.
 */
public class ErrorMessageDialog extends DialogFragment
{
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    /**
     * The texts go into arguments rather than fields because the framework keeps arguments when it
     * recreates the fragment, so the dialog shows the same text after a rotation.
     */
    public static ErrorMessageDialog newInstance(String title, String message)
    {
        ErrorMessageDialog dialog = new ErrorMessageDialog();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
