/*
 * Lets the user pick a thrust setpoint from 0 to 100 percent and sends it to the device. The bar
 * starts at the setpoint held in Mode.values. Every move rewrites the title through
 * onProgressChanged. The button sends the bar's value as a thrust command and closes the dialog.
 */
package com.torratix.pronavangler.dialog.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.mode.Mode;

/**
 * Direct thrust control for manual and reverted modes: a 0-100% bar sent as a thrust command.
 */
public class ThrustControlDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Assigned in onCreateDialog before the bar's listener is set, so onProgressChanged finds it
	 * in place.
	 */
	private TextView currentThrust;

	public static ThrustControlDialog newInstance()
	{
		return new ThrustControlDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_thrust, null);
		builder.setView(view);

		currentThrust = view.findViewById(R.id.thrustTitle);
		final SeekBar thrustBar = view.findViewById(R.id.thrust);
		// With a maximum of 100, progress is the percentage itself.
		thrustBar.setMax(100);
		thrustBar.setOnSeekBarChangeListener(this);
		thrustBar.setProgress(Mode.values.getThrustSetpoint());
		// setProgress notifies the listener only when the value changes, so with a setpoint of 0
		// the title would stay empty; this call fills the title in every case.
		onProgressChanged(thrustBar, thrustBar.getProgress(), false);

		Button set = view.findViewById(R.id.go);
		set.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// false selects thrust, as SpeedControlDialog sends it for its thrust bar
				Command.sendThrustCommandToDevice(thrustBar.getProgress(), false);
				dismiss();
			}
		});

		return builder.create();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser)
	{
		currentThrust.setText("Thrust Setpoint: " + progress + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
	}
}
