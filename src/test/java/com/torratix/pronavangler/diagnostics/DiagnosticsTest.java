/*
 * Robolectric tests of the diagnostics screen, run against a simulated motor peer connected at the
 * latest mode version. The report fills in stages. App and phone facts appear at once. Unit facts
 * appear after the unit answers the screen's empty query write with a '5' packet. The config lines
 * follow the 'V', 'W', 'X' and 'Y' packets. The first test also checks that the mail button sends
 * exactly that text. The second checks that a pause and resume before the answer still lets the
 * report fill in, and that destroying the screen stops its querying threads.
 */
package com.torratix.pronavangler.diagnostics;

import static com.torratix.pronavangler.testutil.App.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import java.util.Arrays;

import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.testutil.App;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    @Test
    public void reportsAppPhoneAndUnitAndMailsTheReport() throws Exception {
        MainActivity main = App.start();
        MotorPeer motor = App.connect(main, MotorPeer.advertise("ProNav Angler", "00:11:22:33:44:55"),
                Mode.values.getLatestVersion());
        // Dropping the writes made while connecting means the empty-packet waits below only match
        // a query made by the diagnostics screen itself.
        motor.clearWrites();
        Diagnostics d = App.<Diagnostics>open(main, R.id.nav_diagnostics).get();
        TextView report = d.findViewById(R.id.diagnosticsText);
        String text = report.getText().toString();
        // The install time follows this prefix and differs on every run, so only the prefix is
        // matched.
        assertTrue(text, text.startsWith("Application Information\nApp Version: 3.4.6\nFirst Install Time: "));
        assertTrue(text, text.contains("\nAndroid Version:  v15, API Level: 35\n"));
        assertTrue(text, text.contains("\nDevice is Connected: YES\n"));

        // the aux heartbeat: firmware id 34 and hardware 3 in the places the parser reads them
        waitFor(() -> motor.writes().stream().anyMatch(p -> p.length == 0));
        // Sent only after the screen's empty query write has been seen, so the reply answers a
        // query the screen is already waiting on.
        motor.send('5', 0, 0, 34, 0, 3, 8, 0, 0, 5);
        // The wait is on the state heading, and the unit block is then asserted at once, so both
        // blocks must be in the text when the state heading shows.
        waitFor(() -> report.getText().toString().contains("ProNav State Information"));
        assertTrue(report.getText().toString().contains("ProNav Unit Information\nDevice Unit: ProNav Angler\n"
                + "Firmware Version: 34 (2.2.34)\nHardware Version: 3\n"));

        motor.send('V', 10, 60, 0, 50, 3, 30);
        motor.send('W', 40, 55, 10, 20, 10, 0);
        motor.send('X', 255, 90, 1);
        motor.send('Y', 0b01100001, 0, 5, 10, 27);
        // Read without any wait, so this relies on all four config packets being in the text by
        // the time the last send returns.
        text = report.getText().toString();
        assertTrue(text, text.endsWith("Anchor Config: 10, 60, 0, 50, 3, 30\nVector Config: 40, 55, 10, 20, 10, 0\n"
                + "Speed Config: 255, 90, 1\nAuxiliary Config: true, false, false, false, true, false\n"));

        d.findViewById(R.id.diagnostics).performClick();
        // The mail intent arrives wrapped in a chooser, so the send intent is taken from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Diagnostics of Model: ProNav Angler", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must equal the report exactly as shown on screen, including the config
        // lines.
        assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theReportWaitsThroughAPauseAndItsQueriesEndWithTheScreen() throws Exception {
        MainActivity main = App.start();
        MotorPeer motor = App.connect(main, MotorPeer.advertise("ProNav Angler", "00:11:22:33:44:55"),
                Mode.values.getLatestVersion());
        motor.clearWrites();
        ActivityController<Diagnostics> controller = App.open(main, R.id.nav_diagnostics);
        waitFor(() -> motor.writes().stream().anyMatch(p -> p.length == 0));
        // The pause and resume fall between the screen's query and the unit's reply, so the reply
        // must still reach the report afterwards.
        controller.pause().resume();
        motor.send('5', 0, 0, 34, 0, 3, 8, 0, 0, 5);
        TextView report = controller.get().findViewById(R.id.diagnosticsText);
        waitFor(() -> report.getText().toString().contains("ProNav Unit Information"));

        // the unit never answers the config query; leaving the screen ends the querying
        controller.pause().stop().destroy();
        // Polls every live thread's stack until no frame belongs to a nested or anonymous class of
        // Diagnostics, whose names carry a '$' after the class name.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(Diagnostics.class.getName() + "$")));
    }
}
