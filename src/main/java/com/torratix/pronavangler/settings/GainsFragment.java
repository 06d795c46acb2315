/*
 * Reads the motor's tuning gains and auxiliary options over Bluetooth Low Energy, shows them in a
 * form, and writes the user's choices back to the device. onCreateView binds the views, reads the
 * developer and beta flags and calls querySettings. querySettings registers reply callbacks that
 * fill both the text views and the shared tweakerSettings object, and starts a background thread
 * that keeps requesting values until tweakerSettings is complete or 5000 ms pass. showSettings
 * then marks the device's current line and anchor modes. onClick copies the form into
 * tweakerSettings in a fixed order, sends it, and re-queries so the form shows what the device now
 * holds.
 */
package com.torratix.pronavangler.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.application.ProNavAngler;
import com.torratix.pronavangler.communication.BluetoothLowEnergy;
import com.torratix.pronavangler.communication.Command;
import com.torratix.pronavangler.dialog.general.ErrorMessageDialog;
import com.torratix.pronavangler.dialog.general.PasswordDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;

/**
 * Also acts as the click listener for the update, defaults and reset buttons; onClick tells them
 * apart by view id.
 */
public class GainsFragment extends Fragment implements View.OnClickListener {
    /**
     * Working copy of every gain and aux value. The query callbacks fill it from device replies,
     * the set methods overwrite it from the form, and sendSettingsToDevice sends it.
     * reloadAndQuery replaces it with a new instance. The callbacks read this field each time they
     * run, so they always write into the current instance.
     */
    private TweakerSettings tweakerSettings = new TweakerSettings();
    /**
     * Looked up in the activity's layout, not this fragment's view. firmwareError and timeoutError
     * share it, and each sets its message text.
     */
    private LinearLayout error;
    /**
     * Taken from the application object, so it is the connection shared with the rest of the app.
     * onCreateView must assign it before querySettings or onClick use it.
     */
    private BluetoothLowEnergy btLE;
    private LinearLayout settings;
    private LinearLayout betaSettings;
    private LinearLayout loading;
    /**
     * Both radio groups are found inside the settings pane. Their checked buttons decide which
     * preset or raw values onClick applies.
     */
    private RadioGroup lineSettings;
    private RadioGroup anchorSettings;
    private TextView loadingText;
    /**
     * Counts taps on the settings title. The title listener in onCreateView uses it to open the
     * password dialog.
     */
    private int titleClicks = 0;
    private Button reset_compass;
    private Button reset_gps;
    private Button reset_unit;
    private TextView settingsTitle;
    /**
     * Panes for raw values. advancedVector and advancedAnchor follow the radio selection in
     * developer mode; advancedSpeed and advancedAux are simply shown in developer mode.
     */
    private LinearLayout advancedVector;
    private LinearLayout advancedAnchor;
    private LinearLayout advancedSpeed;
    private LinearLayout advancedAux;

    /* vector settings */
    private TextView tv_vector_p;
    private TextView tv_vector_i;
    private TextView tv_vector_d;
    private TextView tv_vector_dt;
    private TextView tv_vector_dt_alpha;
    private TextView tv_vector_deadband;

    /* anchor settings */
    private TextView tv_anchor_integrator_p;
    private TextView tv_anchor_i;
    private TextView tv_anchor_d;
    private TextView tv_anchor_dt;
    private TextView tv_anchor_dt_alpha;
    private TextView tv_anchor_max_dist;

    /* speed settings */
    private TextView tv_speed_p;
    private TextView tv_speed_i;
    private TextView tv_speed_d;

    /* aux settings */
    private Switch sw_installed_backwards;
    private TextView tv_gps_compass_timeout;
    private Switch sw_lower_pedal_reversion;
    private TextView tv_hdop_max;
    private Switch sw_demo_mode;
    private Switch sw_ignore_bad_compass;
    private Switch sw_lower_compass;
    private Switch sw_fp_speed;
    /* spin prevention settings */
    private Switch sw_timed_preventer;
    private Switch sw_lower_compass_preventer;
    private TextView tv_lower_compass_preventer_threshold;

    /**
     * Read once in onCreateView from SharedPrefsManager. They decide which panes appear, and
     * whether device aux values are shown and kept or replaced by fixed defaults.
     */
    boolean inDeveloperMode;
    boolean inBetaMode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View fragmentView = inflater.inflate(R.layout.fragment_gains, container, false);
		// Both main buttons route to onClick. The reset buttons are only wired later, in developer
		// mode.
		fragmentView.findViewById(R.id.update_settings).setOnClickListener(this);
        fragmentView.findViewById(R.id.send_defaults).setOnClickListener(this);
        btLE = ((ProNavAngler)getActivity().getApplication()).btLE;
        settings = fragmentView.findViewById(R.id.settings_wrap);
        betaSettings = fragmentView.findViewById(R.id.beta_settings);
        loading = fragmentView.findViewById(R.id.loading);
        lineSettings = settings.findViewById(R.id.line_settings);
        loadingText = loading.findViewById(R.id.loading_text);
        settingsTitle = fragmentView.findViewById(R.id.settings_title);
        advancedVector = fragmentView.findViewById(R.id.advanced_vector);
        advancedAnchor = fragmentView.findViewById(R.id.advanced_anchor);
        advancedSpeed = fragmentView.findViewById(R.id.advanced_speed);
        advancedAux = fragmentView.findViewById(R.id.advanced_aux);

        tv_vector_p = fragmentView.findViewById(R.id.vector_p);
        tv_vector_i = fragmentView.findViewById(R.id.vector_i);
        tv_vector_d = fragmentView.findViewById(R.id.vector_d);
        tv_vector_dt = fragmentView.findViewById(R.id.vector_dt);
        tv_vector_dt_alpha = fragmentView.findViewById(R.id.vector_dt_alpha);
        tv_vector_deadband = fragmentView.findViewById(R.id.vector_deadband);

        tv_anchor_integrator_p = fragmentView.findViewById(R.id.anchor_int_p);
        tv_anchor_i = fragmentView.findViewById(R.id.anchor_i);
        tv_anchor_d = fragmentView.findViewById(R.id.anchor_d);
        tv_anchor_dt = fragmentView.findViewById(R.id.anchor_dt);
        tv_anchor_dt_alpha = fragmentView.findViewById(R.id.anchor_dt_alpha);
        tv_anchor_max_dist = fragmentView.findViewById(R.id.anchor_max_dist);

        tv_speed_p = fragmentView.findViewById(R.id.speed_p);
        tv_speed_i = fragmentView.findViewById(R.id.speed_i);
        tv_speed_d = fragmentView.findViewById(R.id.speed_d);

        error = getActivity().findViewById(R.id.error);

        reset_compass = fragmentView.findViewById(R.id.reset_compass);
        reset_gps = fragmentView.findViewById(R.id.reset_gps);
        reset_unit = fragmentView.findViewById(R.id.reset_unit);

        tv_hdop_max = fragmentView.findViewById(R.id.hdop_max);
        tv_gps_compass_timeout = fragmentView.findViewById(R.id.gps_compass_timeout);
        tv_lower_compass_preventer_threshold = fragmentView.findViewById(R.id.lower_compass_preventer_threshold);
        tv_vector_i = fragmentView.findViewById(R.id.vector_i);

        sw_demo_mode = fragmentView.findViewById(R.id.demo_mode);
        sw_lower_pedal_reversion = fragmentView.findViewById(R.id.lower_pedal_reversion);
        sw_fp_speed = fragmentView.findViewById(R.id.fp_speed_control);
        sw_installed_backwards = fragmentView.findViewById(R.id.installed_backwards);
        sw_lower_compass = fragmentView.findViewById(R.id.use_lower_compass);
        sw_ignore_bad_compass = fragmentView.findViewById(R.id.ignore_bad_compass);
        sw_timed_preventer = fragmentView.findViewById(R.id.timed_spin_preventer);
        sw_lower_compass_preventer = fragmentView.findViewById(R.id.lower_compass_spin_preventer);

        anchorSettings = settings.findViewById(R.id.anchor_settings);
        SharedPrefsManager sharedPrefsManager = new SharedPrefsManager(getContext());
        inDeveloperMode = sharedPrefsManager.isInDeveloperMode();
        inBetaMode = sharedPrefsManager.isInBetaMode();

        // Developer mode shows every extra pane, the three reset buttons and the advanced option
        // in both radio groups. It takes precedence: when both flags are set only this branch
        // runs. Beta mode alone only reveals the beta pane.
        if(inDeveloperMode) {
            betaSettings.setVisibility(View.VISIBLE);
            advancedAux.setVisibility(View.VISIBLE);
            reset_compass.setVisibility(View.VISIBLE);
            reset_gps.setVisibility(View.VISIBLE);
            reset_unit.setVisibility(View.VISIBLE);
            reset_gps.setOnClickListener(this);
            reset_compass.setOnClickListener(this);
            reset_unit.setOnClickListener(this);
            fragmentView.findViewById(R.id.developer_subtitle).setVisibility(View.VISIBLE);
            lineSettings.findViewById(R.id.advanced_mode).setVisibility(View.VISIBLE);
            // Shows the raw vector fields only while the advanced line option is checked. This
            // listener also fires when showSettings calls check(), so loading an advanced
            // configuration opens the pane as well.
            lineSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, final int checkedId) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkedId == R.id.advanced_mode && inDeveloperMode) {
                                advancedVector.setVisibility(View.VISIBLE);
                            } else {
                                advancedVector.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            anchorSettings.findViewById(R.id.advanced_mode_anchor).setVisibility(View.VISIBLE);
            // Same pattern for the anchor group: the raw anchor fields are visible only while the
            // advanced anchor option is checked.
            anchorSettings.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, final int checkedId) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (checkedId == R.id.advanced_mode_anchor && inDeveloperMode) {
                                advancedAnchor.setVisibility(View.VISIBLE);
                            } else {
                                advancedAnchor.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            // The speed fields are only visible in developer mode. setSpeedGains still parses them
            // on every update, so in other modes they carry back the values the device reported.
            advancedSpeed.setVisibility(View.VISIBLE);
        } else if(inBetaMode) {
            betaSettings.setVisibility(View.VISIBLE);
        }


	    // Hidden entry to the password dialog. titleClicks is compared before it is incremented,
	    // so the first dialog opens on the 11th tap. Taps 1 to 10 raise the count to 10; tap 11
	    // sees 10, shows the dialog, resets to 0 and then increments to 1. After that, a dialog
	    // opens on every 10th tap.
	    settingsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(titleClicks == 10) {
                    PasswordDialog.newInstance(new PasswordDialog.PasswordEnteredCallback() {
                        @Override
                        public void onPasswordEntered(boolean passwordEntered) {
                            if(passwordEntered) {
                                // Recreating the activity rebuilds this fragment, so onCreateView
                                // reads the developer and beta flags again and lays out the panes
                                // to match.
                                getActivity().recreate();
                            }
                        }
                    }).show(getActivity().getFragmentManager(), null);
                    titleClicks = 0;
                }//end if == 10
                titleClicks++;
            }
        });


        // Called last so that every view field is already bound; showLoading and the reply
        // callbacks write to those views.
        querySettings();

		return fragmentView;
	}

    /**
     * Ask the PronavAngler for the gain properties to display to the user. If the firmware
     * version is above 65242, show a firmware error instead. Otherwise keep querying the
     * device until all config values are known, then show the settings, or a timeout error
     * after 5 seconds
     */
    private void querySettings() {
        // show the loading spinner while gathering the settings
        showLoading();

        // A version above 65242 shows the firmware error and returns. No callbacks are registered
        // and no polling thread starts, so the loading pane is simply replaced by the error.
        if(Mode.values.getFirmwareVersion() > 65242) {
            firmwareError();
        } else {
            // Each reply group has its own callback. Every callback posts its text view updates to
            // the UI thread, and stores the same values in tweakerSettings directly, on whichever
            // thread delivers the reply. The polling thread below waits on tweakerSettings, not on
            // the views.
            btLE.setGainsQueryCallback(new BluetoothLowEnergy.GainSettingsQueryCallback() {
                @Override
                public void anchorSettingsReceivedCallback(final int anchor_integrator_p, final int anchor_i,
                                                           final int anchor_d, final int anchor_dt, final int anchor_dt_alpha, final int anchor_max_dist_p) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_anchor_integrator_p.setText(String.valueOf(anchor_integrator_p));
                            tv_anchor_i.setText(String.valueOf(anchor_i));
                            tv_anchor_d.setText(String.valueOf(anchor_d));
                            tv_anchor_dt.setText(String.valueOf(anchor_dt));
                            tv_anchor_dt_alpha.setText(String.valueOf(anchor_dt_alpha));
                            tv_anchor_max_dist.setText(String.valueOf(anchor_max_dist_p));
                        }
                    });

                    // The values are stored after the view update is posted. showSettings is
                    // posted later to the same UI thread, so it runs after these queued updates.
                    tweakerSettings.setAnchorSettings(anchor_integrator_p, anchor_i, anchor_d, anchor_dt, anchor_dt_alpha, anchor_max_dist_p);
                }

                @Override
                public void vectorSettingsReceivedCallback(final int vector_p, final int vector_i,
                                                           final int vector_d, final int vector_dt, final int vector_dt_alpha, final int vector_deadband_power) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_vector_p.setText(String.valueOf(vector_p));
                            tv_vector_i.setText(String.valueOf(vector_i));
                            tv_vector_d.setText(String.valueOf(vector_d));
                            tv_vector_dt.setText(String.valueOf(vector_dt));
                            tv_vector_dt_alpha.setText(String.valueOf(vector_dt_alpha));
                            tv_vector_deadband.setText(String.valueOf(vector_deadband_power));
                        }
                    });

                    tweakerSettings.setVectorSettings(vector_p, vector_i, vector_d, vector_dt, vector_dt_alpha, vector_deadband_power);
                }

                @Override
                public void speedSettingsReceivedCallback(final int speed_p, final int speed_i, final int speed_d) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_speed_p.setText(String.valueOf(speed_p));
                            tv_speed_i.setText(String.valueOf(speed_i));
                            tv_speed_d.setText(String.valueOf(speed_d));
                        }
                    });

                    tweakerSettings.setSpeedSettings(speed_p, speed_i, speed_d);
                }

                @Override
                public void auxSettingsReceivedCallback(final boolean installed_backwards, final boolean fp_speed_control, final boolean demo_mode,
                                                        final boolean use_lower_compass, final boolean ignore_lower_pedal, final boolean ignore_bad_compass,
                                                        final boolean timed_preventer, final boolean lower_compass_preventer,
                                                        final int gps_compass_timeout, final int gps_hdop, final int lower_compass_pitch_max) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Outside developer mode the device's aux values are not shown. Every
                            // switch gets a fixed default and the three numbers become 5, 10 and
                            // 27. Beta mode is the one exception: it keeps the device's
                            // ignore_bad_compass value.
                            if(!inDeveloperMode) {
                                if(!inBetaMode) {
                                    sw_ignore_bad_compass.setChecked(false);
                                } else {
                                    sw_ignore_bad_compass.setChecked(ignore_bad_compass);
                                }
                                sw_demo_mode.setChecked(false);
                                sw_installed_backwards.setChecked(false);
                                sw_fp_speed.setChecked(false);
                                sw_lower_compass.setChecked(false);
                                sw_lower_pedal_reversion.setChecked(false);
                                // default aux settings
                                sw_timed_preventer.setChecked(true); // default timed spin prevention to on
                                sw_lower_compass_preventer.setChecked(false); // default lower compass spin prevention to off
                                tv_gps_compass_timeout.setText(String.valueOf(5));
                                tv_hdop_max.setText(String.valueOf(10));
                                tv_lower_compass_preventer_threshold.setText(String.valueOf(27));
                            } else {
                                // regular aux checkboxes
                                sw_timed_preventer.setChecked(timed_preventer);
                                sw_lower_compass_preventer.setChecked(lower_compass_preventer);
                                sw_demo_mode.setChecked(demo_mode);
                                sw_installed_backwards.setChecked(installed_backwards);
                                sw_fp_speed.setChecked(fp_speed_control);
                                sw_lower_compass.setChecked(use_lower_compass);
                                sw_lower_pedal_reversion.setChecked(ignore_lower_pedal);
                                // other ints
                                tv_gps_compass_timeout.setText(String.valueOf(gps_compass_timeout));
                                tv_hdop_max.setText(String.valueOf(gps_hdop));
                                tv_lower_compass_preventer_threshold.setText(String.valueOf(lower_compass_pitch_max));
                                sw_ignore_bad_compass.setChecked(ignore_bad_compass);
                            }
                        }
                    });

                    // These must match the defaults shown in the UI block above: timed spin
                    // prevention true, timeout 5, HDOP 10 and threshold 27, plus, in beta mode,
                    // the device's ignore_bad_compass as the sixth argument. setAuxSettings later
                    // reads the switches back, so these defaults are what an update sends unless
                    // the user changes them.
                    if(!inDeveloperMode) {
                        if(!inBetaMode) {
                            tweakerSettings.setAuxSettings(false, false, false,
                                    false, false, false, true,
                                    false, 5, 10, 27);
                        } else {
                            tweakerSettings.setAuxSettings(false, false, false,
                                    false, false, ignore_bad_compass, true,
                                    false, 5, 10, 27);
                        }

                    } else {
                        tweakerSettings.setAuxSettings(installed_backwards, fp_speed_control, demo_mode,
                                use_lower_compass, ignore_lower_pedal, ignore_bad_compass, timed_preventer,
                                lower_compass_preventer, gps_compass_timeout, gps_hdop, lower_compass_pitch_max);
                    }
                }
            });

            // Polls on a background thread because it sleeps between requests. Each pass sends one
            // query, waits 500 ms, then checks the 5000 ms limit before the completeness test.
            // That allows about ten requests: after the tenth sleep roughly 5000 ms have passed,
            // and timeoutError runs even if that last wait completed the values.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long timeStartedQuerying = System.currentTimeMillis();
                    try {
                        do {
                            // request the config values from the device
                            if(Mode.values.getFirmwareVersion() == -1) {
                                // A firmware version of -1 sends the aux query instead of the
                                // config query. Once the fragment is detached, the config query is
                                // skipped, but the loop keeps timing until it completes or times
                                // out.
                                Command.sendCommandToDevice(Command.CMD_QUERY_AUX);
                            } else {
                                if(isAdded()) {
                                    Command.sendCommandToDevice(Command.CMD_QUERY_CONFIG);
                                }
                            }
                            Thread.sleep(500);

                            if(System.currentTimeMillis() - timeStartedQuerying >= 5000) {
                                // timeoutError and showSettings both check isAdded, so a loop that
                                // outlives the fragment ends without touching the activity.
                                timeoutError();
                                return;
                            }
                        }while(!tweakerSettings.allConfigValuesSet());
                        // all config values received
                        showSettings();
                    } catch (InterruptedException e) {
                        // An interrupt ends polling with neither the settings nor an error shown,
                        // so the loading pane stays visible.
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Starts a fresh read-back after a send. A new TweakerSettings replaces the current one, so
     * the completeness check starts over against the new instance. Nothing happens while the
     * fragment is detached.
     */
    private void reloadAndQuery() {
        if(isAdded()) {
            tweakerSettings = new TweakerSettings();
            querySettings();
        }
    }

    /**
     * Show an error saying the current firmware is too old
     */
    private void firmwareError() {
        // Only shown while attached. It hides the loading pane but leaves the settings pane
        // hidden, as showLoading left it, so the error is the only content.
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView error_text = error.findViewById(R.id.error_text);
                    error_text.setText("This firmware is not capable of updating settings, please upgrade your firmware");
                    loading.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Reached from the polling thread, which is why it checks isAdded and posts to the UI thread.
     * It shares the error view and its text field with firmwareError.
     */
    private void timeoutError() {
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView error_text = error.findViewById(R.id.error_text);
                    error_text.setText("Gathering settings timed out, please try again");
                    loading.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Changes views directly, without posting, so it must run on the UI thread. querySettings is
     * only called from onCreateView and onClick.
     */
    private void showLoading() {
        loadingText.setText("Loading Configuration");
        loading.setVisibility(View.VISIBLE);
        settings.setVisibility(View.GONE);
    }

    /**
     * Called from the polling thread once tweakerSettings reports that every value is set.
     */
    private void showSettings() {
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loading.setVisibility(View.GONE);

                    // With no motor connected, the loading pane is hidden but the settings pane
                    // stays hidden too.
                    if (Mode.values.motorIsConnected()) {
                        // select radio button based on this config
                        if (tweakerSettings.getLineMode(inDeveloperMode) != null) {

                            RadioButton visibleMode = lineSettings.findViewById(R.id.casting);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = lineSettings.findViewById(R.id.slow);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = lineSettings.findViewById(R.id.fast);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = lineSettings.findViewById(R.id.advanced_mode);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            advancedVector.setVisibility(View.GONE);

                            // check() triggers the developer-mode listener from onCreateView,
                            // which also sets advancedVector. For ADVANCED outside developer mode,
                            // nothing is checked or bolded here and the advanced pane stays
                            // hidden.
                            switch (tweakerSettings.getLineMode(inDeveloperMode)) {
                                case CASTING:
                                    visibleMode = lineSettings.findViewById(R.id.casting);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    lineSettings.check(R.id.casting);
                                    break;
                                case SLOW_TROLL:
                                    visibleMode = lineSettings.findViewById(R.id.slow);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    lineSettings.check(R.id.slow);
                                    break;
                                case FAST_TROLL:
                                    visibleMode = lineSettings.findViewById(R.id.fast);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    lineSettings.check(R.id.fast);
                                    break;
                                case ADVANCED:
                                    if (inDeveloperMode) {
                                        visibleMode = lineSettings.findViewById(R.id.advanced_mode);
                                        visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                        lineSettings.check(R.id.advanced_mode);
                                        advancedVector.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        } else {
                            advancedVector.setVisibility(View.GONE);
                        }

                        // Same reset-then-highlight steps for the anchor group, with the kayak,
                        // small, large and advanced anchor options.
                        if (tweakerSettings.getAnchorMode(inDeveloperMode) != null) {
                            RadioButton visibleMode = anchorSettings.findViewById(R.id.kayak);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = anchorSettings.findViewById(R.id.small);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = anchorSettings.findViewById(R.id.large);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            visibleMode = anchorSettings.findViewById(R.id.advanced_mode_anchor);
                            visibleMode.setTypeface(null, Typeface.NORMAL);
                            advancedAnchor.setVisibility(View.GONE);

                            switch (tweakerSettings.getAnchorMode(inDeveloperMode)) {
                                case KAYAK:
                                    visibleMode = anchorSettings.findViewById(R.id.kayak);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    anchorSettings.check(R.id.kayak);
                                    break;
                                case SMALL_BOAT:
                                    visibleMode = anchorSettings.findViewById(R.id.small);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    anchorSettings.check(R.id.small);
                                    break;
                                case LARGE_BOAT:
                                    visibleMode = anchorSettings.findViewById(R.id.large);
                                    visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                    anchorSettings.check(R.id.large);
                                    break;
                                case ADVANCED:
                                    if (inDeveloperMode) {
                                        visibleMode = anchorSettings.findViewById(R.id.advanced_mode_anchor);
                                        visibleMode.setTypeface(null, Typeface.BOLD_ITALIC);
                                        anchorSettings.check(R.id.advanced_mode_anchor);
                                        advancedAnchor.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        } else {
                            advancedAnchor.setVisibility(View.GONE);
                        }

                        settings.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Maps the checked line radio button to its mode. With no selection, getCheckedRadioButtonId()
     * returns -1, which falls to default and returns null; setLineMode treats null as "leave the
     * loaded vector values unchanged".
     */
    private TweakerSettings.LineMode getSelectedLineMode() {
        switch(lineSettings.getCheckedRadioButtonId()) {
            case R.id.advanced_mode:
                return TweakerSettings.LineMode.ADVANCED;
            case R.id.casting:
                return TweakerSettings.LineMode.CASTING;
            case R.id.fast:
                return TweakerSettings.LineMode.FAST_TROLL;
            case R.id.slow:
                return TweakerSettings.LineMode.SLOW_TROLL;
            default:
                return null;
        }
    }

    /**
     * Same mapping for the anchor group, again returning null when nothing is checked.
     */
    private TweakerSettings.AnchorMode getSelectedAnchorMode() {
        switch (anchorSettings.getCheckedRadioButtonId()) {
            case R.id.advanced_mode_anchor:
                return TweakerSettings.AnchorMode.ADVANCED;
            case R.id.large:
                return TweakerSettings.AnchorMode.LARGE_BOAT;
            case R.id.kayak:
                return TweakerSettings.AnchorMode.KAYAK;
            case R.id.small:
                return TweakerSettings.AnchorMode.SMALL_BOAT;
            default:
                return null;
        }
    }

    /**
     * update_settings parses the form, sends it and re-queries. send_defaults skips the form
     * entirely. The reset buttons only have this listener in developer mode.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.update_settings:
                // Anchor is applied before line mode, then speed and aux. Each preset calls its
                // own setXToDefaults first, so a preset overwrites any advanced values typed for
                // that group. A field that is not a whole number is reported and nothing is sent.
                try {
                    setAnchorMode(getSelectedAnchorMode());
                    setLineMode(getSelectedLineMode());
                    setSpeedGains();
                    setAuxSettings();
                } catch (NumberFormatException e) {
                    ErrorMessageDialog.newInstance("Unable To Update Settings",
                            "Every value must be a whole number, please check the fields and try again.").show(getActivity().getFragmentManager(), "error");
                    break;
                }
                try {
                    // sendSettingsToDevice runs here on the UI thread and may throw
                    // InterruptedException. That exception is only printed, and the re-query still
                    // runs.
                    tweakerSettings.sendSettingsToDevice(btLE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reloadAndQuery(); // get new values sent to device
                break;
            case R.id.send_defaults:
                // Replaces every group with defaults, discarding both the device values and the
                // form. No field is parsed, so this works even when a text field holds bad input.
                tweakerSettings.setAllToDefaults();
                try {
                    tweakerSettings.sendSettingsToDevice(btLE);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                reloadAndQuery();
                break;
            case R.id.reset_unit:
                // Each reset sends a single command. There is no re-query and the displayed values
                // do not change.
                Command.sendCommandToDevice(Command.CMD_RESET_UNIT);
                break;
            case R.id.reset_compass:
                Command.sendCommandToDevice(Command.CMD_RESET_COMPASS);
                break;
            case R.id.reset_gps:
                Command.sendCommandToDevice(Command.CMD_RESET_GPS);
                break;
        }
    }

    /**
     * Does nothing when no line radio button is checked, so the vector values already loaded from
     * the device are sent unchanged. Presets reset the vector group and then set p and i, for
     * example FAST_TROLL gives p 50 and i 65. ADVANCED reads the raw text fields, and non-numeric
     * or empty text throws NumberFormatException, which onClick reports.
     */
    public void setLineMode(TweakerSettings.LineMode lineMode) {
        if(lineMode == null)
            return;
        switch (lineMode) {
            case CASTING:
                tweakerSettings.setVectorToDefaults();
                tweakerSettings.vector_p = 30;
                tweakerSettings.vector_i = 55;
                break;
            case SLOW_TROLL:
                tweakerSettings.setVectorToDefaults();
                tweakerSettings.vector_p = 40;
                tweakerSettings.vector_i = 55;
                break;
            case FAST_TROLL:
                tweakerSettings.setVectorToDefaults();
                tweakerSettings.vector_p = 50;
                tweakerSettings.vector_i = 65;
                break;
            case ADVANCED:
                // ADVANCED keeps nothing from the earlier vector values: all six fields are parsed
                // in order. A failure partway through leaves the fields parsed before it already
                // written.
                tweakerSettings.vector_p = Integer.parseInt(tv_vector_p.getText().toString());
                tweakerSettings.vector_i = Integer.parseInt(tv_vector_i.getText().toString());
                tweakerSettings.vector_d = Integer.parseInt(tv_vector_d.getText().toString());
                tweakerSettings.vector_dt = Integer.parseInt(tv_vector_dt.getText().toString());
                tweakerSettings.vector_dt_alpha = Integer.parseInt(tv_vector_dt_alpha.getText().toString());
                tweakerSettings.vector_deadband = Integer.parseInt(tv_vector_deadband.getText().toString());
                break;
        }
    }

    /**
     * Mirrors setLineMode for the anchor group. null leaves the loaded anchor values as they are.
     * Presets reset the group and then set max_dist_p and i; for example, SMALL_BOAT gives
     * max_dist_p 20 and i 60. ADVANCED parses all six anchor fields and throws
     * NumberFormatException on non-numeric or empty text.
     */
    public void setAnchorMode(TweakerSettings.AnchorMode anchorMode) {
        if(anchorMode == null)
            return;
        switch (anchorMode) {
            case KAYAK:
                tweakerSettings.setAnchorToDefaults();
                tweakerSettings.anchor_max_dist_p = 30;
                tweakerSettings.anchor_i = 60;
                break;
            case SMALL_BOAT:
                tweakerSettings.setAnchorToDefaults();
                tweakerSettings.anchor_max_dist_p = 20;
                tweakerSettings.anchor_i = 60;
                break;
            case LARGE_BOAT:
                tweakerSettings.setAnchorToDefaults();
                tweakerSettings.anchor_max_dist_p = 20;
                tweakerSettings.anchor_i = 70;
                break;
            case ADVANCED:
                tweakerSettings.anchor_integrator_p = Integer.parseInt(tv_anchor_integrator_p.getText().toString());
                tweakerSettings.anchor_i = Integer.parseInt(tv_anchor_i.getText().toString());
                tweakerSettings.anchor_d = Integer.parseInt(tv_anchor_d.getText().toString());
                tweakerSettings.anchor_dt = Integer.parseInt(tv_anchor_dt.getText().toString());
                tweakerSettings.anchor_dt_alpha = Integer.parseInt(tv_anchor_dt_alpha.getText().toString());
                tweakerSettings.anchor_max_dist_p = Integer.parseInt(tv_anchor_max_dist.getText().toString());
                break;
        }
    }

    /**
     * Copies every aux switch and number from the form on each update, whatever the mode, so the
     * fixed defaults shown outside developer mode are what get sent. The three numeric fields use
     * Integer.parseInt and throw NumberFormatException on bad text. The switch values before them
     * are already written when that happens.
     */
    public void setAuxSettings() {
        tweakerSettings.fp_speed_control = sw_fp_speed.isChecked();

        tweakerSettings.ignore_lower_pedal = sw_lower_pedal_reversion.isChecked();
        tweakerSettings.demo_mode = sw_demo_mode.isChecked();
        tweakerSettings.use_lower_compass = sw_lower_compass.isChecked();
        tweakerSettings.installed_backwards = sw_installed_backwards.isChecked();
        tweakerSettings.ignore_bad_compass = sw_ignore_bad_compass.isChecked();

        tweakerSettings.gps_compass_timeout = Integer.parseInt(tv_gps_compass_timeout.getText().toString());
        tweakerSettings.gps_hdop = Integer.parseInt(tv_hdop_max.getText().toString());
        tweakerSettings.lower_compass_preventer_threshold = Integer.parseInt(tv_lower_compass_preventer_threshold.getText().toString());

        tweakerSettings.timed_spin_preventer = sw_timed_preventer.isChecked();
        tweakerSettings.lower_compass_spin_preventer = sw_lower_compass_preventer.isChecked();
    }

    /**
     * Always parsed, even when the speed pane is hidden, so the values shown from the device reply
     * go back unchanged unless edited. It runs after setAnchorMode and setLineMode, so a speed
     * parse failure leaves the anchor and vector changes in tweakerSettings.
     */
    public void setSpeedGains() {
        tweakerSettings.speed_p = Integer.parseInt(tv_speed_p.getText().toString());
        tweakerSettings.speed_i = Integer.parseInt(tv_speed_i.getText().toString());
        tweakerSettings.speed_d = Integer.parseInt(tv_speed_d.getText().toString());
    }
}
