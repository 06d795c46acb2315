/*
 * Asks for one line of text and hands it to a callback when the positive button is pressed. The
 * title, message, button labels and starting text can all be set. Chain the setters after
 * newInstance and before showing the dialog, because onCreateDialog reads the fields only when it
 * builds the dialog.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

public class SingleLineTextDialog extends DialogFragment
{

    public static final String TAG = "single_line_text_dialog";

    /**
     * These values are used for any setter that is not called.
     */
    private String title = "", message = "", positiveText = "Save", negativeText = "Cancel", defaultText = "";
    private SingleLineTextCallback callback;

    public static SingleLineTextDialog newInstance(SingleLineTextCallback callback)
    {
        SingleLineTextDialog frag = new SingleLineTextDialog();
        frag.callback = callback;

        return frag;
    }

    /**
     * Each setter returns this so calls can chain, e.g.
     * newInstance(cb).title("Rename").defaultText("Spot 1").
     */
    public SingleLineTextDialog title(String title)
    {
        this.title = title;
        return this;
    }

    public SingleLineTextDialog message(String message)
    {
        this.message = message;
        return this;
    }

    public SingleLineTextDialog positiveText(String positiveText)
    {
        this.positiveText = positiveText;
        return this;
    }

    public SingleLineTextDialog negativeText(String negativeText)
    {
        this.negativeText = negativeText;
        return this;
    }

    public SingleLineTextDialog defaultText(String defaultText)
    {
        this.defaultText = defaultText;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final EditText text = new EditText(getActivity());
        // The field starts with defaultText already filled in.
        text.setText(defaultText);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(title)
                .setMessage(message)
                .setView(text)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // With no callback the text is dropped. The dialog still closes, since
                        // AlertDialog dismisses after a button's listener runs.
                        if(callback != null)
                        {
                            callback.positivePressed(text.getText().toString());
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });


        return builder.create();
    }

    /**
     * Gets the field's text exactly as typed, untrimmed.
     */
    public interface SingleLineTextCallback {
        void positivePressed(String text);
    }

}
