package com.torratix.pronavangler.obj.click;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torratix.pronavangler.communication.Command;

/**
 * Turns touches on a colour-coded overlay image into device commands, picking the command from the
 * colour of the bitmap pixel under the finger.
 */
public class ColorControlTouchListener implements View.OnTouchListener {

	private ImageView overlay;
	private boolean sendingCommand = false;
	private Vibrator vib;

	private Handler handler = null;
	private Runnable sendCommand = null;

	/**
	 * Colour channels (0-255) of the last pixel read inside the bitmap; they keep their old values
	 * when a touch lands outside it.
	 */
	private int red;
	private int green;
	private int blue;

	public ColorControlTouchListener(ImageView overlay, Activity activity) {
		this.overlay = overlay;
		this.vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/*
	 * This method checks for user touch events and passes them to
	 * sendManualCommandBasedOnColor() to determine which motor command to be
	 * sent.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		sendManualCommandBasedOnColor(event);

		// Returning true consumes the event, which is what keeps the later MOVE and UP events
		// coming to this listener.
		return true;
	}

	/*
	 * Sending activate/deactivate command to device if power color is touched.
	 */
	private void sendPowerCommand() {
		// Only an exact colour match counts, so antialiased edge pixels of the power area do
		// nothing. The check runs on ACTION_UP only, so one tap sends one command.
		if (red == 0 && blue == 255 && green == 253) {
			Command.sendCommandToDevice(Command.CMD_POWER_TOGGLE);
		}
	}

	/*
	 * Check for touch events on/around the colored Imageview and emulate
	 * various motor speeds based on the pixel color on the overlay ImageView
	 * 
	 * We check the touch event based on the Actions ACTION_DOWN, ACTION_MOVE, ACTION_UP and ACTION_CANCEL
	 * 
	 * ACTION_DOWN will handle when the user taps or initially presses on the moth. We trigger the haptic feedback and send the motor command based on that color. 
	 * ACTION_MOVE will handler after the first command is held down. We once again capture the color underneath the moth. 
	 * ACTION_UP will handle when the user lifts his finger. We capture that color and pass it off to another command function that handles the checking to see if the power command was clicked. 
	 * ACTION_CANCEL stops sending commands.
	 */
	private void sendManualCommandBasedOnColor(MotionEvent event) {
		Drawable drawable = overlay.getDrawable();
		// This cast only works while the overlay shows a BitmapDrawable; any other drawable throws
		// ClassCastException.
		Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			vib.vibrate(250);

			// A new Handler is made on each press, on the thread that delivers touch events. A
			// run still pending from an earlier press is removed first, so only one loop repeats.
			if (handler != null)
				handler.removeCallbacks(sendCommand);
			handler = new Handler();
			sendingCommand = true;

			double scaleX = 0;
			double scaleY = 0;

			int eX = (int) event.getX();
			int eY = (int) event.getY();

			// Maps view pixels to bitmap pixels. For example, a 600 px wide bitmap in a 300 px
			// wide view gives scale 2.0, so a touch at x=100 reads bitmap column 200.
			scaleX = ((double) bmp.getWidth()) / overlay.getWidth();
			scaleY = ((double) bmp.getHeight()) / overlay.getHeight();

			eX = (int) (eX * scaleX);
			eY = (int) (eY * scaleY);

			if (checkImageBounds(bmp, eX, eY)) {
				setImageClickColor(bmp, eX, eY);
			}

			// Repeatedly send the motor command matching the touched color
			sendCommand = new Runnable() {
				@Override
				public void run() {
					parseMotorCommand();
				}

				// Each matching branch re-posts itself every 70 ms. The loop ends once
				// sendingCommand is false or the colour under the finger stops matching any motor
				// colour, and a new press is needed to restart it.
				private void parseMotorCommand() {
					// Forward
					if (sendingCommand == true && red == 255 && blue == 0
							&& green == 72) {
						Command.sendCommandToDevice(0);
						handler.postDelayed(sendCommand, 70);
					}
					// Reverse
					else if (sendingCommand == true && red == 0 && blue == 255
							&& green == 6) {
						Command.sendCommandToDevice(1);
						handler.postDelayed(sendCommand, 70);
					}
					// Right
					else if (sendingCommand == true && red == 0 && blue == 54
							&& green == 255) {
						Command.sendCommandToDevice(3);
						handler.postDelayed(sendCommand, 70);
					}
					// Left
					else if (sendingCommand == true && red == 255 && blue == 0
							&& green == 0) {
						Command.sendCommandToDevice(4);
						handler.postDelayed(sendCommand, 70);
					}
				}
			};
			// The first command goes out at once; later ones repeat as long as the finger stays on
			// the same motor colour.
			handler.post(sendCommand);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
		    double scaleX = 0;
                    double scaleY = 0;

                    int eX = (int) event.getX();
                    int eY = (int) event.getY();

                    scaleX = ((double) bmp.getWidth()) / overlay.getWidth();
                    scaleY = ((double) bmp.getHeight()) / overlay.getHeight();

                    eX = (int) (eX * scaleX);
                    eY = (int) (eY * scaleY);

                    if (checkImageBounds(bmp, eX, eY)) {
                        setImageClickColor(bmp, eX, eY);
                   }
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Clearing this flag stops the repeat loop at its next run.
			sendingCommand = false;

			double scaleX = 0;
            double scaleY = 0;

            int eX = (int) event.getX();
            int eY = (int) event.getY();

            scaleX = ((double) bmp.getWidth()) / overlay.getWidth();
            scaleY = ((double) bmp.getHeight()) / overlay.getHeight();

            eX = (int) (eX * scaleX);
            eY = (int) (eY * scaleY);

            if (checkImageBounds(bmp, eX, eY)) {
                setImageClickColor(bmp, eX, eY);
                sendPowerCommand();
            }
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			sendingCommand = false;
		}
	}

	/*
	 * This method will track the location of the current touch event and verify
	 * that it remains inside the bounds of the Image.
	 */
	private boolean checkImageBounds(Bitmap bitmap, int touchX, int touchY) {
		// Row and column 0 are rejected along with anything past the far edge, so getPixel is
		// never called out of range.
		if (touchX >= bitmap.getWidth() || touchX <= 0 || touchY <= 0
				|| touchY >= bitmap.getHeight()) {
			return false;

		}
		return true;
	}

	/*
	 * This method will figure out what the RGB color is in the user's current
	 * touch area
	 */
	private void setImageClickColor(Bitmap bitmap, int xCoordinate,
			int yCoordinate) {
		int pixel = bitmap.getPixel(xCoordinate, yCoordinate);

		red = Color.red(pixel);
		green = Color.green(pixel);
		blue = Color.blue(pixel);
	}

}
