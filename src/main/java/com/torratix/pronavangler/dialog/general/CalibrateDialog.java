/*
 * Shows a calibration dialog with two controls that talk to the device. Holding the right-turn
 * label sends Command.CMD_RIGHT every 50 ms, and tapping the calibrate label sends
 * Command.CMD_CALIBRATE and closes the dialog. The touch listener and its repeating Runnable share
 * fingerIsPressed and sendCommand. A press sets both fields and starts a loop on the touch
 * thread's looper. Release or cancel clears the flag, so the next tick ends the loop.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.communication.Command;

public class CalibrateDialog extends DialogFragment
{
    public static final String TAG = "calibrate_dialog";

    /**
     * Fetched once in onCreateDialog and used for a 75 ms pulse at the start of each hold.
     */
    private Vibrator vib;
    /**
     * Written by the touch listener on down, up and cancel. Read by the repeat runnable on every
     * tick.
     */
    private boolean fingerIsPressed;
    /**
     * Holds the runnable created by the latest press. An older runnable compares itself to this
     * field and stops once a newer one has replaced it.
     */
    private Runnable sendCommand;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        vib = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_calibrate, null);
        builder.setView(view);
        builder.setTitle("HOW TO CALIBRATE\n");


        TextView manualTurnRight = view.findViewById(R.id.calibrate_right_turn);

        manualTurnRight.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN)
                {
                    fingerIsPressed = true;
                    // A 75 ms haptic pulse marks the start of each hold.
                    vib.vibrate(75);

                    // A new Handler is created for each press, bound to the thread that delivers
                    // touch events, so the repeats run on that looper. Callbacks are never removed
                    // from it, because the flag check stops them.
                    final Handler handler = new Handler();

                    // Repeats the right turn command every 50 ms while the finger is held down
                    sendCommand = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Checked on every tick so lifting the finger, or a new press that
                            // replaces this runnable, stops the repeats at the next 50 ms post
                            // without removing callbacks.
                            if(fingerIsPressed && sendCommand == this)
                            {
                                Command.sendCommandToDevice(Command.CMD_RIGHT);
                                handler.postDelayed(sendCommand, 50);
                            }
                        }
                    };
                    // The first CMD_RIGHT goes out on the next loop pass rather than after 50 ms.
                    handler.post(sendCommand);
                }
                // UP and CANCEL both end the hold. Without CANCEL, a gesture taken over by a
                // parent view would keep the turn repeating.
                if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL)
                {
                    fingerIsPressed = false;
                }
                // Returning true consumes the whole gesture, so this view keeps getting the later
                // UP or CANCEL event for the press.
                return true;
            }
        });

        TextView calibrate = view.findViewById(R.id.calibrate);

        calibrate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // CMD_CALIBRATE is sent before dismiss, so it goes out even though the dialog closes
                // immediately.
                Command.sendCommandToDevice(Command.CMD_CALIBRATE);
                dismiss();
            }
        });

        return builder.create();
    }

}
