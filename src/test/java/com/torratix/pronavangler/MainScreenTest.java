/*
 * Robolectric tests of the main screen. They cover the licence dialog and its stored acceptance,
 * the navigation drawer's entries and the activities and extras each one launches, and the
 * handling of a new intent that has no action. Each test starts the activity through App.start.
 */
package com.torratix.pronavangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.account.MyAccountActivity;
import com.torratix.pronavangler.bootload.BootloadRouter;
import com.torratix.pronavangler.diagnostics.Diagnostics;
import com.torratix.pronavangler.fragment.ManualFragment;
import com.torratix.pronavangler.obj.operations.ProNavOperations;
import com.torratix.pronavangler.settings.SettingsActivity;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void eulaShowsUntilAccepted() {
        // This first start shows the terms dialog, because nothing has been accepted yet.
        MainActivity activity = App.start();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Terms and Conditions", shadowOf(eula).getTitle());
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Acceptance is stored under "eula_" plus the app's versionCode, so it holds for one
        // versionCode only.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eula_" + ProNavOperations.getPackageInfo(activity).versionCode, false));

        App.start();
        // The second start shows no new dialog, so the latest dialog is still the one accepted
        // above.
        assertEquals(eula, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity activity = App.start();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // Each row holds a menu id, the activity class it must start, and an optional extra key
        // with its expected value. A null key skips the extra check.
        Object[][] items = {
                {R.id.nav_gains, SettingsActivity.class, "settings_type", 1},
                {R.id.nav_network, SettingsActivity.class, "settings_type", 2},
                {R.id.nav_diagnostics, Diagnostics.class, null, null},
                {R.id.nav_firmware_upgrade, BootloadRouter.class, null, null},
                {R.id.nav_account, MyAccountActivity.class, null, null},
                {R.id.nav_help, WebViewActivity.class, "url", "https://boatvendor.example/tutorials.html"},
                {R.id.nav_contact, WebViewActivity.class, "url", "https://boatvendor.example/support/"},
                {R.id.nav_buy, WebViewActivity.class, "url", "https://boatvendor.example/shop.html"},
                {R.id.nav_register, WebViewActivity.class, "url", "https://boatvendor.example/productregistration/"},
        };
        for (Object[] item : items) {
            nav.getMenu().performIdentifierAction((int) item[0], 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Activities are compared by class name, because the started intent carries only a
            // component.
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            if (item[2] != null) assertEquals(item[3], started.getExtras().get((String) item[2]));
        }

        nav.getMenu().performIdentifierAction(R.id.nav_calibrate, 0);
        ShadowLooper.idleMainLooper();
        // Calibrating with no motor connected shows a dialog whose text begins with its title and
        // a bar, and it leaves the activity running.
        assertTrue(App.lastDialogText().startsWith("ProNav Angler Is Not Connected|"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anIntentWithoutAnActionKeepsTheScreen() {
        MainActivity activity = App.start();
        // An intent with no action must leave the manual fragment in place.
        activity.onNewIntent(new Intent());
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManualFragment);
    }
}
