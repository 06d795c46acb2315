/*
 * Hosts one settings screen, either gains or network, chosen by the "settings_type" intent extra,
 * and shows a connect-first error instead when no motor is connected.
 */
package com.torratix.pronavangler.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;

public class SettingsActivity extends AppCompatActivity {
    public static final int SETTINGS_GAINS = 1;
    public static final int SETTINGS_NETWORK = 2;

    private LinearLayout error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Intent intent = getIntent();
        // A missing extra defaults to SETTINGS_GAINS, and any value other than SETTINGS_GAINS
        // opens the network screen.
        int settingsType = intent.getIntExtra("settings_type", SETTINGS_GAINS);

        // With no motor connected, no fragment is added and only the error panel is shown.
        if (!Mode.values.motorIsConnected()) {
            connectionError();
        } else if (savedInstanceState == null) {
            Fragment startFragment;

            if (settingsType == SETTINGS_GAINS)
                startFragment = new GainsFragment();
            else {
                startFragment = NetworkFragment.newInstance();
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, startFragment)
                    .commit();
        }
    }

    private void connectionError() {
        error = findViewById(R.id.error);
        TextView errorText = error.findViewById(R.id.error_text);
        errorText.setText(R.string.please_connect);
        error.setVisibility(View.VISIBLE);
    }
}
