/*
 * Robolectric tests of the Network screen, which pairs a ProNav device and a remote with a
 * connection hub. openNetwork connects a MotorPeer advertised under a given name and opens the
 * screen; the sections shown depend on that name. answerDevice and answerRemote play the hub's
 * replies to its device and remote queries, and add drives the picker and naming flow.
 * pollThreadsEnded runs after each test, and once mid-test, to wait out the screen's background
 * poll threads.
 */
package com.torratix.pronavangler.settings;

import static com.torratix.pronavangler.testutil.App.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.operations.SharedPrefsManager;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The remote's address in display order, AA:BB:CC:DD:EE:01. A copy is passed when looking up
     * the stored remote name.
     */
    private static final byte[] REMOTE = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x01};
    private MotorPeer hub;

    private SettingsActivity openNetwork(String unitName) throws Exception {
        MainActivity main = App.start();
        hub = App.connect(main, MotorPeer.advertise(unitName, "00:11:22:33:44:55"), Mode.values.getLatestVersion());
        hub.clearWrites();
        return App.<SettingsActivity>open(main, R.id.nav_network).get();
    }

    private static String text(SettingsActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private static boolean shown(SettingsActivity s, int id) {
        return s.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The hub's answer to "which remote": the address in reverse byte order. */
    private void answerRemote(byte[] address) {
        // Reply layout: 0x12, a zero byte, then six address bytes in reverse. For REMOTE that is
        // 01 EE DD CC BB AA. The tests send an all-zero address to mean no remote is configured.
        int[] p = {0x12, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 6; i++) p[2 + i] = address[5 - i];
        hub.send(p);
    }

    private void answerDevice(String name) {
        // Reply layout: 0x11, a zero byte, then one value per character of the name.
        int[] p = new int[2 + name.length()];
        p[0] = 0x11;
        for (int i = 0; i < name.length(); i++) p[2 + i] = name.charAt(i);
        hub.send(p);
    }

    /** The fragment's poll threads give up after 5 s; until then they write into the next test's link too. */
    @After
    public void pollThreadsEnded() {
        // Looks through the stack frames of every live thread for any class nested in
        // NetworkFragment. It fails through waitFor if such a frame remains after about 15 s.
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(NetworkFragment.class.getName() + "$"))));
    }

    /** Taps the button, picks device in the picker and, for a remote, names it. */
    private void add(SettingsActivity s, int button, MotorPeer device, String remoteName) {
        s.findViewById(button).performClick();
        // The scan answer must come before pick so the picker has the advertised device to choose
        // from.
        MotorPeer.answerScan();
        device.pick(s);
        // Only a remote pick leads to the naming dialog, so device adds pass null.
        if (remoteName != null) {
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals("Set Remote Name", shadowOf(dialog).getTitle().toString());
            ((EditText) shadowOf(dialog).getView()).setText(remoteName);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pairsAndUnpairsTheDeviceAndTheRemoteOfAHub() throws Exception {
        SettingsActivity s = openNetwork("PRONAV_HUB");
        // The hub's advertised name PRONAV_HUB is shown as Connection Hub, and both the device and
        // the remote sections appear.
        assertEquals("Connected to: Connection Hub", text(s, R.id.message));
        assertTrue(shown(s, R.id.configure_pronav));
        assertTrue(shown(s, R.id.configure_remote));
        // queries 18 and 19; their payloads are left empty in the source
        waitFor(() -> hub.writes().stream().filter(p -> p.length == 0).count() >= 2);

        answerDevice("ProNav Angler");
        answerRemote(new byte[6]);
        assertEquals("ProNav Angler", text(s, R.id.configure_pronav_message));
        assertEquals("Unpair ProNav Device", text(s, R.id.start_pronav_config));
        assertEquals("No ProNav Remote Configured On Connection Hub", text(s, R.id.configure_pronav_remote_message));
        assertEquals("Add Your ProNav Remote", text(s, R.id.start_pronav_remote_config));

        add(s, R.id.start_pronav_remote_config, MotorPeer.advertise("PRONAV_REMOTE", "AA:BB:CC:DD:EE:01"), "Bow Remote");
        assertEquals("Bow Remote", new SharedPrefsManager(s).getRemoteName(REMOTE.clone()));
        // The written packet is a leading 1 followed by the remote's address reversed, padded with
        // zeros to 12 bytes. The name is stored under the display-order address.
        assertArrayEquals(new byte[] {1, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA, 0, 0, 0, 0, 0, 0},
                hub.uiWrites().get(0));
        // The message shows a pending state until the hub reports the new remote back.
        assertEquals("Setting ProNav Remote...", text(s, R.id.configure_pronav_remote_message));
        answerRemote(REMOTE);
        // After the hub confirms, the message joins the stored name, two spaces and the address in
        // angle brackets.
        assertEquals("Bow Remote  <AA:BB:CC:DD:EE:01>", text(s, R.id.configure_pronav_remote_message));

        s.findViewById(R.id.start_pronav_remote_config).performClick();
        s.findViewById(R.id.start_pronav_config).performClick();
        // commands 21 and 20, empty payloads
        assertEquals(0, hub.uiWrites().get(1).length);
        assertEquals(0, hub.uiWrites().get(2).length);
        assertEquals("Setting ProNav Device...", text(s, R.id.configure_pronav_message));

        // A device reply with no name, together with an all-zero remote, shows that no device is
        // configured.
        hub.send(0x11, 0, 0);
        answerRemote(new byte[6]);
        assertEquals("No ProNav Device Configured On Connection Hub", text(s, R.id.configure_pronav_message));
        // a poll thread setting its empty value between the tap's set and write would empty the tap's packet
        pollThreadsEnded();
        add(s, R.id.start_pronav_config, MotorPeer.advertise("ProNav Boat", "00:11:22:33:44:66"), null);
        // The chosen device's name is written with a trailing NUL as the fourth write, and no
        // other write follows it.
        assertEquals("ProNav Boat\0", new String(hub.uiWrites().get(3)));
        assertEquals(4, hub.uiWrites().size());
    }

    @Test
    public void aRemoteNeedsARemoteAndAName() throws Exception {
        SettingsActivity s = openNetwork("ProNav Central");
        assertEquals("Connected to: ProNav Central Device", text(s, R.id.message));
        // A central device shows no device section, but it can still take a remote.
        assertFalse(shown(s, R.id.configure_pronav));
        answerRemote(new byte[6]);

        // Picking a device that is not a remote gives an error instead of the naming dialog.
        add(s, R.id.start_pronav_remote_config, MotorPeer.advertise("ProNav Boat", "00:11:22:33:44:66"), null);
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Could not add remote", shadowOf(error).getTitle().toString());
        assertEquals("The chosen device was not a ProNav Remote", shadowOf(error).getMessage().toString());

        // A name of only a space is refused as having no character, and neither attempt writes
        // anything to the hub.
        add(s, R.id.start_pronav_remote_config, MotorPeer.advertise("PRONAV_REMOTE", "AA:BB:CC:DD:EE:01"), " ");
        error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Name must have at least one character", shadowOf(error).getMessage().toString());
        assertTrue(hub.uiWrites().isEmpty());
    }

    @Test
    public void aPlainDeviceHasNothingToPair() throws Exception {
        SettingsActivity s = openNetwork("ProNav Angler");
        assertEquals("Connected to: ProNav Device", text(s, R.id.message));
        // A plain device shows neither pairing section.
        assertFalse(shown(s, R.id.configure_pronav));
        assertFalse(shown(s, R.id.configure_remote));
    }
}
