/*
 * Lets the user pick either a speed or a thrust setpoint and then start a mode or update a running
 * one. newInstance serves vector, heading-lock or already-running modes through
 * OnSpeedSetCallback. newRouteInstance starts a route through OnRouteStartCallback and can add an
 * end-of-route choice. The two seek bars share isSpeed: touching or dragging one makes it active
 * and recolors both, and Go sends the active bar's value. Speed progress sits 8 below the raw
 * setpoint, and each raw step is shown as 0.1 mph.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.mode.Values;
import com.torratix.pronavangler.obj.operations.ProNavOperations;

import java.util.Arrays;
import java.util.List;

public class SpeedControlDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Set only by newInstance. When both callbacks are present, Go uses this one first.
	 */
	private OnSpeedSetCallback callback;
	private OnRouteStartCallback routeStartCallback;
	/**
	 * One of the Values.MODE_* constants. It picks the Go label and decides whether the
	 * end-of-route list is shown.
	 */
	private int mode;
	private SeekBar speedBar, thrustBar;
	private TextView currentSpeed, currentThrust;

	/**
	 * True means the speed bar is active and Go sends speed; false means thrust. It starts from
	 * the factory argument and changes only on user touch.
	 */
	private boolean isSpeed;
	/**
	 * Set only by newInstance. It relabels Go as "Set Speed" and hides the end-of-route list.
	 */
	private boolean alreadyRunning;

	/**
	 * Row index into the Anchor, Vector, Stop list, starting at 0 (Anchor). The index is passed
	 * unchanged to startRoute.
	 */
	private int endOfRouteCommand = 0;
    private boolean routeToAnchor = false;

	public static SpeedControlDialog newInstance(OnSpeedSetCallback callback, int mode, boolean isSpeed, boolean alreadyRunning)
	{
        SpeedControlDialog frag = new SpeedControlDialog();
		frag.isSpeed = isSpeed;
		frag.callback = callback;
		frag.mode = mode;
		frag.alreadyRunning = alreadyRunning;

		return frag;
	}

	public static SpeedControlDialog newRouteInstance(OnRouteStartCallback callback, boolean isSpeed, boolean routeToAnchor)
    {
        SpeedControlDialog frag = new SpeedControlDialog();
        frag.isSpeed = isSpeed;
        frag.mode = Values.MODE_ROUTE;
        frag.routeStartCallback = callback;
        frag.routeToAnchor = routeToAnchor;

        return frag;
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_speed, null);
		ListView endOfRouteList = view.findViewById(R.id.endOfRouteList);
		// The end-of-route choice appears only for a new route that does not already end at an
		// anchor. The adapter is still set when the list is hidden.
		if(mode != Values.MODE_ROUTE || alreadyRunning || routeToAnchor)
        {
            endOfRouteList.setVisibility(View.GONE);
            view.findViewById(R.id.end_route_title).setVisibility(View.GONE);
        }
		endOfRouteList.setAdapter(new EndOfRouteList(getActivity(), R.layout.list_item_single_string, Arrays.asList("Anchor", "Vector", "Stop")));

		builder.setView(view);

		Button go = view.findViewById(R.id.go);

		currentSpeed = view.findViewById(R.id.speedTitle);
		currentThrust = view.findViewById(R.id.thrustTitle);

		speedBar = view.findViewById(R.id.speed);
		// A maximum of 42 plus the offset of 8 gives raw setpoints from 8 to 50, shown as 0.8 to
		// 5.0 mph.
		speedBar.setMax(42);
		speedBar.setOnSeekBarChangeListener(this);

		thrustBar = view.findViewById(R.id.thrust);
		thrustBar.setMax(100);
		thrustBar.setOnSeekBarChangeListener(this);

		// Colors the bar chosen by the factory before any touch, once both bars have been found.
		setActiveBar();

		// Speed bar progress is offset by 8 from the raw speed setpoint
		speedBar.setProgress(Mode.values.getRawSpeedSetpoint() - 8);
		// When a value changes, these calls run onProgressChanged with isFromUser false. That
		// fills the labels without changing which bar is active.
		thrustBar.setProgress(Mode.values.getThrustSetpoint());

		// Go reads "Set Speed" when the mode is already running. Otherwise it names the mode to
		// start.
		if(!alreadyRunning)
        {
            if(mode == Values.MODE_ROUTE)
            {
                if(routeToAnchor)
                {
                    go.setText("Start Route To Anchor");
                }
                else
                {
                    go.setText("Start Route");
                }
            }
            else if(mode == Values.MODE_VECTOR)
            {
                go.setText("Start Vector");
            }
            else if(mode == Values.MODE_HEADING_LOCK)
            {
                go.setText("Start Heading Lock");
            }
        }
		else
        {
            go.setText("Set Speed");
        }

		go.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			    // newInstance sets only callback and newRouteInstance sets only
			    // routeStartCallback. If neither is set, Go just dismisses.
			    if(callback != null)
                {
                    // Adds the 8 back: progress 17 sends speed setpoint 25.
                    callback.onSpeedSet(isSpeed ? speedBar.getProgress() + 8 : thrustBar.getProgress(), isSpeed);
                }
                else if(routeStartCallback != null)
                {
                    // The cast to byte holds every value in range, since speed spans 8 to 50 and
                    // thrust 0 to 100.
                    routeStartCallback.startRoute((byte)(isSpeed ? speedBar.getProgress() + 8 : thrustBar.getProgress()), isSpeed, endOfRouteCommand);
                }
                dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
	{
		// Maps progress to mph: progress 17 gives 0.8 + 1.7 = 2.5. The value is computed for the
		// thrust bar too but shown only for speed.
		double actualSpeed =  ProNavOperations.round(.8 + .1* progress ,1);
		if(seekBar.getId() == speedBar.getId())
		{
			currentSpeed.setText("Speed Setpoint: " + actualSpeed + " mph");
			// Only a user drag moves isSpeed. Programmatic setProgress leaves the active bar
			// alone.
			if(isFromUser)
			{
				isSpeed = true;
			}

			setActiveBar();
		}
		else
		{
			currentThrust.setText("Thrust Setpoint: " + progress + "%");
			if(isFromUser)
			{
				isSpeed = false;
			}

			setActiveBar();
		}
	}

	/**
	 * Tints the active bar orange and the other grey. MULTIPLY tints the track, and SRC_ATOP
	 * paints the thumb solid.
	 */
	private void setActiveBar()
	{
		if(isSpeed)
		{
			speedBar.getProgressDrawable().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.MULTIPLY);
			speedBar.getThumb().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.SRC_ATOP);

			thrustBar.getProgressDrawable().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.MULTIPLY);
			thrustBar.getThumb().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.SRC_ATOP);
		}
		else
		{
			thrustBar.getProgressDrawable().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.MULTIPLY);
			thrustBar.getThumb().setColorFilter(Color.argb(255, 243, 101, 35), PorterDuff.Mode.SRC_ATOP);

			speedBar.getProgressDrawable().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.MULTIPLY);
			speedBar.getThumb().setColorFilter(Color.argb(255, 212, 212, 212), PorterDuff.Mode.SRC_ATOP);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// The bar becomes active as soon as the touch starts, so a tap that doesn't move the value
		// still selects it.
		isSpeed = seekBar.getId() == speedBar.getId();
		setActiveBar();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{

	}

	public interface OnSpeedSetCallback
	{
		void onSpeedSet(int setpoint, boolean isSpeed);
	}

	public interface OnRouteStartCallback {
	    void startRoute(byte raw, boolean isSpeed, int endOfRouteCommand);
    }

	/**
	 * Highlights in green the row whose position equals endOfRouteCommand. Tapping a row stores
	 * its position and redraws every row to move the highlight.
	 */
	private class EndOfRouteList extends ArrayAdapter<String> {
        EndOfRouteList(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(R.layout.list_item_single_string, null);
            }

            String name = getItem(position);
            TextView text = view.findViewById(R.id.name);
            text.setText(name);

            if(position == endOfRouteCommand)
            {
                view.setBackgroundColor(getResources().getColor(R.color.mapDialogGreen));
                text.setTextColor(Color.WHITE);
            }
            else
            {
                view.setBackgroundColor(Color.parseColor("#ffffff"));
                text.setTextColor(Color.parseColor("#202020"));
            }

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row position is the command value itself: 0 Anchor, 1 Vector, 2 Stop.
                    endOfRouteCommand = position;
                    notifyDataSetChanged();
                }
            });

            return view;
        }
    }
}
