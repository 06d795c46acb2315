/*
 * Builds the start-route dialog. It has a speed bar, a thrust bar and an end-of-route list. On Go
 * it saves one setpoint into Mode.values, sends it with Command.sendThrustCommandToDevice and
 * calls back with the chosen end action. speedMode decides which setpoint is used. It starts from
 * Mode.values and follows whichever bar last changed, and setActiveBar keeps the orange highlight
 * on that bar. endTag is shared between the list adapter, which sets and draws it, and the Go
 * handler, which passes it on.
 */
package com.torratix.pronavangler.dialog.map_functions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.ProNavOperations;

import java.util.Arrays;
import java.util.List;

/*
 * This is the dialog used during the start of a route. It allows the user to choose the speed or thrust
 * setpoint and what to do at the end of the route.
 */
public class StartRouteDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener{

    private StartRouteDialogCallback callback;

    /**
     * The callback is kept only in a field and not in the fragment arguments, so it does not
     * survive recreation.
     */
    public static StartRouteDialog newInstance(StartRouteDialogCallback callback){
        StartRouteDialog dialog = new StartRouteDialog();
        dialog.callback = callback;

        return dialog;
    }

    /**
     * Read once when the fragment is built. It is later overwritten by each progress change on
     * either bar.
     */
    private boolean speedMode = Mode.values.isSpeedMode();
    /**
     * Position in the list Anchor, Vector, Stop, so 0 is Anchor. The default selects the first
     * entry.
     */
    private int endTag = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_start_route,null);

        ListView endOfRouteListView = (ListView)view.findViewById(R.id.endOfRouteList);

        EndOfRouteList adapter = new EndOfRouteList(
                getActivity(),
                R.layout.list_item_single_string,
                Arrays.asList("Anchor","Vector","Stop"));

        endOfRouteListView.setAdapter(adapter);

        builder.setView(view);

        view.findViewById(R.id.go).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                // After a recreation the callback is gone, so nothing is sent and no route starts.
                if (callback == null) {
                    dismiss();
                    return;
                }
                // Only the setpoint of the active bar is stored and sent, and the other bar's
                // position is ignored.
                if (speedMode) {
                    Mode.values.setSpeedSetpoint(speedBar.getProgress());
                    Command.sendThrustCommandToDevice(Mode.values.getScaledSpeedSetpoint(), speedMode);
                }
                else {
                    Mode.values.setThrustSetpoint(thrustBar.getProgress());
                    Command.sendThrustCommandToDevice(Mode.values.getScaledThrustSetpoint(), speedMode);
                }
                callback.startRoute(endTag);
                dismiss();
            }
        });

        // The views are looked up after the Go listener is attached, but before any click or
        // progress callback can run, so those handlers see them set.
        currentSpeed = (TextView)view.findViewById(R.id.speedTitle);
        currentThrust = (TextView)view.findViewById(R.id.thrustTitle);

        speedBar = (SeekBar)view.findViewById(R.id.speed);
        speedBar.setMax(100);
        speedBar.setOnSeekBarChangeListener(this);

        thrustBar = (SeekBar)view.findViewById(R.id.thrust);
        thrustBar.setMax(100);
        thrustBar.setOnSeekBarChangeListener(this);

        // setProgress calls onProgressChanged only if the value differs from the current one. That
        // updates the label and sets speedMode to match the bar that was set.
        if (speedMode) {
            // Scales the commanded value down to the 0–100 bar range, for example 255 / 2.55 gives
            // 100.
            speedBar.setProgress((int) (Mode.values.getCommandedThrustSpeed()/2.55));
        } else {
            thrustBar.setProgress(Mode.values.getScaledCommandedThrust());
        }
        // Needed for the case where setProgress left the value unchanged and so fired no callback.
        setActiveBar();

        return builder.create();
    }

    private TextView currentSpeed;
    private TextView currentThrust;

    private SeekBar speedBar;
    private SeekBar thrustBar;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The speed label is 0.04 per step, rounded to one decimal, so progress 50 shows 2.0 mph.
        // The stored setpoint is still the raw 0–100 progress.
        double speed = ProNavOperations.round((double) (0.04 * progress),1);
        // Any bar other than the speed bar is treated as the thrust bar.
        if (seekBar.getId() == speedBar.getId()) {
            currentSpeed.setText("Speed Setpoint: " + speed + " mph");
            speedMode = true;
            setActiveBar();
        }
        else {
            currentThrust.setText("Thrust Setpoint: " + progress + "%");
            speedMode = false;
            setActiveBar();
        }

    }

    /**
     * Colours the active bar orange and the other grey. It uses MULTIPLY to tint the track
     * drawable and SRC_ATOP to recolour the thumb.
     */
    private void setActiveBar() {
        if (speedMode) {
            speedBar.getProgressDrawable().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.MULTIPLY);
            speedBar.getThumb().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.SRC_ATOP);
            thrustBar.getProgressDrawable().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.MULTIPLY);
            thrustBar.getThumb().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.SRC_ATOP);
        } else {
            thrustBar.getProgressDrawable().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.MULTIPLY);
            thrustBar.getThumb().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.SRC_ATOP);
            speedBar.getProgressDrawable().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.MULTIPLY);
            speedBar.getThumb().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /*
     * The list of options that shows up to what to do at the end of a route. Currently this is
     * anchor, vector, or stop.
     */
    private class EndOfRouteList extends ArrayAdapter<String>
    {
        EndOfRouteList(Context context, int resource, List<String> whatToDoAtEnd) {
            super(context, resource, whatToDoAtEnd);
        }
        @Override
        public @NonNull View getView(final int position, View view, @NonNull ViewGroup parent){
            // Reuses a recycled row view when one is given, and inflates one only when needed.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_single_string, null);
            }

            String end = getItem(position);

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(end);

            // The selected row is green with white text, and every other row is reset to white,
            // since recycled views keep their old colours.
            if(position == endTag) {
                view.setBackgroundColor(getResources().getColor(R.color.mapDialogGreen));
                name.setTextColor(Color.WHITE);
            }else{
                view.setBackgroundColor(Color.parseColor("#ffffff"));
                name.setTextColor(Color.parseColor("#202020"));
            }

            view.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyDataSetChanged redraws all rows so the highlight moves to the newly
                    // chosen entry.
                    endTag = position;
                    notifyDataSetChanged();
                }
            });

            return view;
        }
    }


    public interface StartRouteDialogCallback {
        /**
         * Receives the end-of-route list position chosen when Go is pressed.
         */
        void startRoute(int endTag);
    }
}
