/*
 * Asks for a password and passes it to SharedPrefsManager to unlock developer mode or, failing
 * that, beta mode, then reports success to a callback. The positive button's listener is attached
 * in onShow, so a wrong entry keeps the dialog open with "Incorrect." instead of closing it. The
 * dialog is not cancelable, so only Submit with an accepted password or the Cancel button closes
 * it.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.torratix.pronavangler.obj.operations.SharedPrefsManager;

public class PasswordDialog extends DialogFragment
{

    /**
     * Set only by newInstance, and null-checked before use.
     */
    private PasswordEnteredCallback callback;

    public static final String TAG = "save_layer_dialog";

    public static PasswordDialog newInstance(PasswordEnteredCallback callback)
    {
        PasswordDialog frag = new PasswordDialog();
        frag.callback = callback;
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        final EditText password = new EditText(getActivity());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Marking the fragment non-cancelable keeps the back key and outside touches from closing
        // the dialog. DialogFragment applies this flag to the dialog it shows.
        setCancelable(false);

        // Both buttons get null listeners here because AlertDialog would dismiss on any button
        // click. The real listeners replace them in onShow.
        builder
                .setTitle("Enter Password")

                .setMessage("Please enter your password")

                .setView(password)

                .setCancelable(false)

                .setPositiveButton("Submit", null)

                .setNegativeButton("Cancel", null);


        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // getButton returns the button only once the dialog is shown, which is why this
                // setup runs in onShow.
                Button okBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        if(isAdded())
                        {
                            SharedPrefsManager prefsManager = new SharedPrefsManager(getActivity());
                            // Developer mode is tried first. Because of the short-circuit ||, beta
                            // mode is tried only when developer mode returns false.
                            if(prefsManager.setDeveloperMode(password.getText().toString()) ||
                                    prefsManager.setBetaMode(password.getText().toString()))
                            {

                                alertDialog.dismiss();
                                // The callback is never told of failure; a wrong entry just shows
                                // the message and waits. A dialog recreated after a rotation has
                                // no callback; the mode is saved all the same.
                                if(callback != null)
                                    callback.onPasswordEntered(true);


                            }
                            else
                            {
                                // Only the message changes. The typed text stays in the field for
                                // another try.
                                alertDialog.setMessage("Incorrect.");
                            }
                        }

                    }
                });

                Button cancelBtn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                cancelBtn.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {

                        alertDialog.dismiss();

                    }
                });

            }
        });


        return alertDialog;

    }

    /**
     * Receives true after a mode has been unlocked.
     */
    public interface PasswordEnteredCallback
    {
        void onPasswordEntered(boolean success);
    }

}
