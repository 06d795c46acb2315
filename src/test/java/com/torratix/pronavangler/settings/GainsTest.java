/*
 * Robolectric tests of the Gains screen, driven through a simulated motor link. openGains starts
 * the app, optionally connects a MotorPeer reporting the given firmware id, and opens the screen
 * from the drawer. Tests then feed the unit's config replies with answerConfig and compare what
 * the screen writes back using assertSent. Which of the loading, settings and error views is
 * visible shows the state the screen reached. Beta and developer settings are unlocked by tapping
 * the title and entering a password, or by storing developer mode in SharedPrefsManager before
 * opening.
 */
package com.torratix.pronavangler.settings;

import static com.torratix.pronavangler.testutil.App.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.dialog.general.PasswordDialog;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GainsTest {
    /**
     * Set only by openGains with a non-null firmware id, so tests that open without a unit must
     * not use it.
     */
    private MotorPeer motor;

    /** Starts the app, connects a unit with this firmware id (null: no unit) and opens Gains. */
    private ActivityController<SettingsActivity> openGains(Integer firmwareId) throws Exception {
        MainActivity main = App.start();
        if (firmwareId != null) {
            motor = App.connect(main, MotorPeer.advertise("ProNav Angler", "00:11:22:33:44:55"), firmwareId);
            // Drops the connect handshake's writes so later checks see only what the Gains screen
            // sends.
            motor.clearWrites();
        }
        return App.open(main, R.id.nav_gains);
    }

    /** The unit's answers to the config query: kayak anchor, fast troll line, speed gains, aux. */
    private void answerConfig(int vectorP) {
        motor.send('V', 10, 60, 0, 50, 3, 30);
        motor.send('W', vectorP, 65, 10, 20, 10, 0);
        motor.send('X', 200, 90, 1);
        motor.send('Y', 0b01001001, 0, 7, 12, 30);
    }

    private static boolean shown(SettingsActivity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * A button that is checked but not bold-italic does not count, so this tests for the unit's
     * current setting rather than for any selection.
     */
    private static boolean marked(SettingsActivity s, int id) {
        RadioButton b = s.findViewById(id);
        return b.isChecked() && b.getTypeface() != null && b.getTypeface().getStyle() == Typeface.BOLD_ITALIC;
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Expected packets are 16 bytes: the given head, each value cast to a byte, followed by zeros.
     * For example, packet(82, 200, 90, 1) holds 82, (byte) 200 = -56, 90 and 1, then twelve zero
     * bytes.
     */
    private static byte[] packet(int... head) {
        byte[] p = new byte[16];
        for (int i = 0; i < head.length; i++) p[i] = (byte) head[i];
        return p;
    }

    /**
     * The count is checked first, so an extra or missing packet fails before any contents are
     * compared, and the packets must arrive in the given order.
     */
    private void assertSent(int[]... packets) {
        List<byte[]> sent = motor.uiWrites();
        assertEquals(packets.length, sent.size());
        for (int i = 0; i < packets.length; i++) assertArrayEquals(packet(packets[i]), sent.get(i));
    }

    @Test
    public void loadsPresetsFromTheUnitAndSendsTheChosenOnes() throws Exception {
        // Right after opening, only the loading view shows until the unit answers the config
        // query.
        SettingsActivity s = openGains(Mode.values.getLatestVersion()).get();
        assertEquals("Loading Configuration", text(s, R.id.loading_text));
        assertTrue(shown(s, R.id.loading));
        assertFalse(shown(s, R.id.settings_wrap));
        // the config query (command 17, payload left empty in the source)
        waitFor(() -> motor.writes().stream().anyMatch(p -> p.length == 0));

        answerConfig(50);
        waitFor(() -> shown(s, R.id.settings_wrap));
        assertFalse(shown(s, R.id.loading));
        assertTrue(marked(s, R.id.kayak));
        assertTrue(marked(s, R.id.fast));
        assertFalse(marked(s, R.id.casting));
        assertEquals("200", text(s, R.id.speed_p));

        // Compared with the unit's replies, the first packet's 60 becomes 70 and its trailing 30
        // becomes 20, and the second packet's 50, 65 become 40, 55. The packets are sent in the
        // order of the V, W, X and Y replies.
        s.findViewById(R.id.slow).performClick();
        s.findViewById(R.id.large).performClick();
        s.findViewById(R.id.update_settings).performClick();
        // outside developer mode the unit's aux values (1+8+64, 7, 12, 30) go back as the defaults
        assertSent(new int[] {80, 10, 70, 0, 50, 3, 20}, new int[] {81, 40, 55, 10, 20, 10, 0},
                new int[] {82, 200, 90, 1}, new int[] {84, 64, 0, 5, 10, 27});
        // After an update the screen goes back to loading and queries again, so answerConfig must
        // be called before the settings reappear.
        assertTrue(shown(s, R.id.loading));

        answerConfig(50);
        waitFor(() -> shown(s, R.id.settings_wrap));
        // Clears the update's packets so that only the defaults packets are counted.
        motor.clearWrites();
        // Unlike the update, the defaults keep 60 in the first packet and send 255 where the unit
        // reported 200.
        s.findViewById(R.id.send_defaults).performClick();
        assertSent(new int[] {80, 10, 60, 0, 50, 3, 20}, new int[] {81, 40, 55, 10, 20, 10, 0},
                new int[] {82, 255, 90, 1}, new int[] {84, 64, 0, 5, 10, 27});
    }

    @Test
    public void withoutAMotorAsksToConnect() throws Exception {
        SettingsActivity s = openGains(null).get();
        assertTrue(shown(s, R.id.error));
        assertEquals(s.getString(R.string.please_connect), text(s, R.id.error_text));
    }

    @Test
    public void noAnswerWithinFiveSecondsTimesOut() throws Exception {
        SettingsActivity s = openGains(Mode.values.getLatestVersion()).get();
        // Sleeping 3 s and then idling shows that the error is not raised early; waitFor then
        // allows up to about 15 s for it to appear.
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertFalse(shown(s, R.id.error));
        waitFor(() -> shown(s, R.id.error));
        assertEquals("Gathering settings timed out, please try again", text(s, R.id.error_text));
        assertFalse(shown(s, R.id.loading));
    }

    @Test
    public void firmwareAbove65242CannotUpdateSettings() throws Exception {
        // One above the highest firmware id the test name allows, so the screen shows the upgrade
        // error without loading.
        SettingsActivity s = openGains(65243).get();
        assertTrue(shown(s, R.id.error));
        assertEquals("This firmware is not capable of updating settings, please upgrade your firmware",
                text(s, R.id.error_text));
        assertFalse(shown(s, R.id.loading));
    }

    /**
     * Returns null when no PasswordDialog fragment is attached, which enterPassword uses to check
     * that the dialog did not open too early.
     */
    private static PasswordDialog passwordDialog(SettingsActivity s) {
        for (Fragment f : s.getFragmentManager().getFragments()) {
            if (f instanceof PasswordDialog) return (PasswordDialog) f;
        }
        return null;
    }

    /** Taps the title until the password dialog opens on the last tap, enters password, submits. */
    private static AlertDialog enterPassword(SettingsActivity s, int taps, String password) {
        View title = s.findViewById(R.id.settings_title);
        for (int i = 1; i < taps; i++) title.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(passwordDialog(s));
        title.performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) passwordDialog(s).getDialog();
        assertEquals("Enter Password", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    @Test
    public void passwordsUnlockBetaAndDeveloperSettings() throws Exception {
        ActivityController<SettingsActivity> controller = openGains(Mode.values.getLatestVersion());
        SettingsActivity s = controller.get();
        AlertDialog dialog = enterPassword(s, 11, "not the password");
        assertTrue(dialog.isShowing());
        assertEquals("Incorrect.", shadowOf(dialog).getMessage().toString());
        // Cancelling the incorrect prompt leaves the beta settings hidden.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(shown(s, R.id.beta_settings));

        // the tap counter restarts at 1 after a prompt, so the next one takes ten taps
        assertFalse(enterPassword(s, 10, "pronavbetauser").isShowing());
        s = controller.get();
        assertTrue(shown(s, R.id.beta_settings));
        // The beta password alone does not show the advanced aux or reset controls.
        assertFalse(shown(s, R.id.advanced_aux));
        assertFalse(shown(s, R.id.reset_unit));

        assertFalse(enterPassword(s, 11, "pndeveloper12!@").isShowing());
        SettingsActivity dev = controller.get();
        for (int id : new int[] {R.id.developer_subtitle, R.id.advanced_aux, R.id.advanced_speed, R.id.advanced_mode,
                R.id.advanced_mode_anchor, R.id.reset_unit, R.id.reset_compass, R.id.reset_gps}) {
            assertTrue(shown(dev, id));
        }
        // a line that matches no preset is shown as Advanced, with its values
        answerConfig(77);
        waitFor(() -> shown(dev, R.id.settings_wrap));
        assertTrue(marked(dev, R.id.advanced_mode));
        // The Advanced line shows its raw values, so vector_p holds the 77 from the reply.
        assertTrue(shown(dev, R.id.advanced_vector));
        assertEquals("77", text(dev, R.id.vector_p));

        // Clearing first means the three reset taps each account for exactly one write.
        motor.clearWrites();
        dev.findViewById(R.id.reset_unit).performClick();
        dev.findViewById(R.id.reset_compass).performClick();
        dev.findViewById(R.id.reset_gps).performClick();
        // commands 23, 22, 24; their payloads are left empty in the source
        assertEquals(3, motor.uiWrites().size());
        for (byte[] p : motor.uiWrites()) assertEquals(0, p.length);
    }

    @Test
    public void aPasswordEnteredAfterTheScreenTurnsStillUnlocks() throws Exception {
        ActivityController<SettingsActivity> controller = openGains(Mode.values.getLatestVersion());
        View title = controller.get().findViewById(R.id.settings_title);
        for (int i = 0; i < 11; i++) title.performClick();
        ShadowLooper.idleMainLooper();
        // recreate rebuilds the activity as on rotation. The open PasswordDialog is found again in
        // the new activity's fragment manager, and the unlock lands in shared preferences.
        SettingsActivity s = controller.recreate().get();
        AlertDialog dialog = (AlertDialog) passwordDialog(s).getDialog();
        ((EditText) shadowOf(dialog).getView()).setText("pndeveloper12!@");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(new SharedPrefsManager(s).isInDeveloperMode());
    }

    @Test
    public void aFieldThatIsNoNumberIsReportedAndNothingIsSent() throws Exception {
        // Stores developer mode before the screen opens, which skips the title taps.
        new SharedPrefsManager(RuntimeEnvironment.getApplication()).setDeveloperMode("pndeveloper12!@");
        SettingsActivity s = openGains(Mode.values.getLatestVersion()).get();
        answerConfig(50);
        waitFor(() -> shown(s, R.id.settings_wrap));
        ((TextView) s.findViewById(R.id.speed_p)).setText("");
        s.findViewById(R.id.update_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.lastDialogText().startsWith("Unable To Update Settings|"));
        assertEquals(0, motor.uiWrites().size());
    }
}
