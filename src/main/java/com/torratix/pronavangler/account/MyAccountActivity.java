/*
 * Shows when this account last synced and starts a sync when the button is pressed. onCreate fills
 * the last-sync line from User.getLastSynchTime. The button runs a new HttpDataSynch with this
 * activity as both context and callback. When OnSyncFinished arrives, it shows success or failure
 * and reads the sync time again, so the line reflects the sync that just finished.
 */
package com.torratix.pronavangler.account;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.torratix.pronavangler.R;
import com.torratix.pronavangler.http.HttpDataSynch;
import com.torratix.pronavangler.http.auth.User;

/**
 * Shows the last sync time and syncs routes and anchor points with the server on request.
 */
public class MyAccountActivity extends AppCompatActivity implements HttpDataSynch.OnSyncFinishedCallback {

    private TextView lastSyncTime;
    private TextView syncResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_account);
        lastSyncTime = findViewById(R.id.last_sync_time);
        syncResult = findViewById(R.id.sync_result);
        showLastSyncTime();

        findViewById(R.id.sync_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press builds a fresh HttpDataSynch, and its result comes back through
                // OnSyncFinished on this activity.
                new HttpDataSynch(MyAccountActivity.this, MyAccountActivity.this).execute();
            }
        });
    }

    @Override
    public void OnSyncFinished(Boolean success) {
        syncResult.setText(success ? R.string.sync_succeeded : R.string.sync_failed);
        showLastSyncTime();
    }

    private void showLastSyncTime() {
        String time = User.getLastSynchTime(this);
        // An empty time string means no sync is recorded, so the never-synced text goes into the
        // last-sync format in its place.
        lastSyncTime.setText(getString(R.string.last_sync_time, time.isEmpty() ? getString(R.string.never_synced) : time));
    }
}
