/*
 * Drives anchor points, marks and vectors on the map through MapTestBase's user-level helpers,
 * with MotorPeer connected where the motor must report a position or take commands. Each test
 * opens the map, makes or picks a layer through the anchor tab, a long press or the main screen's
 * buttons, then checks the saved spots in SqliteDB, the action bar title, the focused layer or the
 * bytes the motor received. Some tests push motor status with heartbeats and with the '3' packet
 * that commanded() builds, and one reads the drawn map back as pixels.
 */
package com.torratix.pronavangler.fragment.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.dialog.map_tabs.MapOptionsAnchorDialog;
import com.torratix.pronavangler.mode.Mode;
import com.torratix.pronavangler.obj.db.SqliteDB;
import com.torratix.pronavangler.obj.map.layers.AnchorLayer;
import com.torratix.pronavangler.obj.map.layers.Layer;
import com.torratix.pronavangler.obj.map.layers.VectorLayer;
import com.torratix.pronavangler.obj.map.state.VectorState;
import com.torratix.pronavangler.obj.point.AnchorPoint;
import com.torratix.pronavangler.testutil.MotorPeer;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class AnchorMarkVectorTest extends MapTestBase {

    /**
     * Opens the anchor tab from its button and returns the dialog found under the tab's tag, so
     * callers can reach its buttons and list.
     */
    private Dialog anchorTab() {
        click(R.id.anchor_tab);
        return dialog(MapOptionsAnchorDialog.TAG);
    }

    private AnchorLayer createAnchor(LatLng at) {
        // Create Anchor arms creation, and the looper runs so the map is in create mode before the
        // long press places the point; the focused layer is then returned as an AnchorLayer.
        anchorTab().findViewById(R.id.create_anchor).performClick();
        idle();
        longPress(at);
        return (AnchorLayer) focus();
    }

    private List<AnchorPoint> spots() {
        // Reads the spots from the database on every call, so assertions see what the last save,
        // update or delete wrote.
        return new SqliteDB(activity).getSpots(false);
    }

    // Packet '3': what the motor is steering to, heading in hundredths
    private void commanded(MotorPeer motor, LatLng where, int heading) {
        // The packet is 16 bytes: the type byte at 0, latitude and longitude as little-endian
        // floats at 4 and 8, and the heading as a big-endian short at 12, so heading 90 goes out
        // as 9000; headings above 327 do not fit in the short.
        ByteBuffer packet = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        packet.put(0, (byte) '3').putFloat(4, (float) where.latitude).putFloat(8, (float) where.longitude);
        packet.order(ByteOrder.BIG_ENDIAN).putShort(12, (short) (heading * 100));
        motor.send(packet.array());
    }

    private int pixel(LatLng at) {
        // Renders the whole map view into an ARGB bitmap and reads the colour under the screen
        // point of the given position; real pixels need the native graphics mode on the calling
        // test.
        Bitmap bitmap = Bitmap.createBitmap(mapView().getWidth(), mapView().getHeight(), Bitmap.Config.ARGB_8888);
        mapView().draw(new Canvas(bitmap));
        android.graphics.Point p = screen(at);
        return bitmap.getPixel(p.x, p.y);
    }

    @Test
    public void createSaveViewEditAndDeleteAnAnchor() {
        openMap();
        // 0.001 degrees of latitude is about 111 m north of the lake point.
        createAnchor(offset(0.001, 0));
        assertEquals("Creating Anchor Point", title());
        menu(R.id.action_save);
        saveAs("Rock pile");
        assertEquals("Anchor Point Saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("Rock pile", spots().get(0).pointName);
        assertEquals(Layer.LayerMode.VIEW, focus().getMode());
        assertTrue(shown(R.id.edit) && shown(R.id.delete));

        // Edit: a long press moves it; Update Existing stores the new place
        click(R.id.edit);
        longPress(offset(-0.001, 0));
        menu(R.id.action_save);
        choose(0);
        // The stored latitude must match the moved place to within 1e-4 degrees, about 11 m, and
        // the update leaves the spot at version 1.
        assertEquals(LAKE.latitude - 0.001, spots().get(0).lat, 1e-4);
        assertEquals(1, spots().get(0).version);

        // The eye hides it, the trash deletes it after the confirmation
        Dialog tab = anchorTab();
        // The row is built from the list's adapter and its eye button is pressed; the looper runs
        // so the map has dropped the anchor before it is checked.
        row(tab, R.id.anchor_list, 0).findViewById(R.id.view).performClick();
        idle();
        assertFalse(map().anchorIsVisibleOnMap(spots().get(0)));
        // The row is rebuilt for the trash button; the delete waits on the confirmation dialog, so
        // the table is empty only after confirm().
        row(tab, R.id.anchor_list, 0).findViewById(R.id.trash).performClick();
        idle();
        confirm();
        assertTrue(spots().isEmpty());
    }

    @Test
    public void goAnchorsWhenNearAndRoutesThereWhenFar() {
        MotorPeer motor = connectMotor();
        // The heartbeat gives the boat a fix at the lake point, from which the near and far
        // anchors are measured.
        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        openMap();

        // 0.00004 degrees north is about 4 m from the boat, so Go writes the anchoring command
        // byte at once, with no speed dialog.
        createAnchor(offset(0.00004, 0));
        click(R.id.go);
        assertTrue(motor.wrote((byte) 0x21));

        // At about 220 m the same Go opens the Start Route speed dialog instead, and the route
        // command byte is written only after its start button.
        createAnchor(offset(0.002, 0));
        click(R.id.go);
        startInSpeedDialog("Start Route");
        assertTrue(motor.wrote((byte) 0x24));
        // The route the motor runs is kept in Mode.values and holds two points.
        assertEquals(2, Mode.values.getCurrentRoute().routePoints.size());

        // Anchor Here goes to the motor as its command (its payload is withheld: empty)
        motor.clearWrites();
        anchorTab().findViewById(R.id.anchor_here).performClick();
        idle();
        assertEquals(0, motor.uiWrites().get(0).length);
    }

    @Test
    public void marksShowOnTheMapAndInTheAnchorTab() {
        MotorPeer motor = connectMotor();
        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        openMap();
        click(R.id.mark);
        AnchorPoint mark = spots().get(0);
        assertEquals(AnchorPoint.TYPE_MARK, mark.type);
        assertTrue(map().anchorIsVisibleOnMap(mark));

        activity.findViewById(R.id.mark).performLongClick();
        idle();
        View row = row(dialog(MapOptionsAnchorDialog.TAG), R.id.anchor_list, 0);
        // A mark has no user-given name; its row shows Mark followed by the spot's database id.
        assertEquals("Mark " + mark.id, ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Selected from its row, the mark on the map shows the same name
        row.performClick();
        idle();
        assertEquals("Mark " + mark.id, title());
    }

    @Test
    public void tappingAnAnchorBeforeTheFirstFixFocusesIt() {
        openMap();
        createAnchor(offset(0.001, 0));
        menu(R.id.action_save);
        saveAs("Rock pile");
        createAnchor(offset(-0.001, 0));
        menu(R.id.action_save);
        saveAs("Weed bed");
        // No motor is connected, so no fix has come; the tap on the first anchor still moves focus
        // from Weed bed, which the last save left focused.
        tap(offset(0.001, 0));
        assertEquals("Rock pile", title());
    }

    @Test
    public void tappingTheLiveAnchorWhileViewingAnAnchorKeepsItsFocus() {
        MotorPeer motor = connectMotor();
        openMap();
        createAnchor(offset(0.001, 0));
        menu(R.id.action_save);
        saveAs("Rock pile");
        // The motor anchors elsewhere; the live view draws its anchor, which no layer owns
        motor.heartbeat(2, 0, 30, 30, 0, LAKE.latitude, LAKE.longitude);
        // The motor's target is put 0.001 degrees south, where no saved anchor is.
        commanded(motor, offset(-0.001, 0), 0);
        // The tap lands on the drawn live anchor, and focus must stay on the saved Rock pile.
        tap(offset(-0.001, 0));
        assertEquals("Rock pile", title());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLiveVectorGoesWhenTheMotorTurnsToManual() {
        MotorPeer motor = connectMotor();
        openMap();
        motor.heartbeat(3, 0, 30, 30, 0, LAKE.latitude, LAKE.longitude);
        // Heading 90 points east, so the line crosses the point 0.004 degrees east, about 317 m at
        // this latitude.
        commanded(motor, LAKE, 90);
        // The orange line runs east of the boat
        LatLng onLine = offset(0, 0.004);
        assertEquals(Color.parseColor("#ff7200"), pixel(onLine));

        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        // The same command is sent again, so only the changed heartbeat can account for the line
        // going away.
        commanded(motor, LAKE, 90);
        assertNotEquals(Color.parseColor("#ff7200"), pixel(onLine));
    }

    @Test
    public void vectorFromALongPressIsSentAfterTheSpeedDialog() {
        MotorPeer motor = connectMotor();
        motor.heartbeat(1, 0, 0, 0, 0, LAKE.latitude, LAKE.longitude);
        activity.findViewById(R.id.vector).performLongClick();
        idle();
        // North-east of the boat: heading line and arrow at about 35 degrees
        longPress(offset(0.002, 0.002));
        // The vector's state is read as the layer serialises it to JSON and parsed with Gson into
        // VectorState.
        VectorState state = new Gson().fromJson(focus().getLayerStateString(true), VectorState.class);
        assertTrue(focus() instanceof VectorLayer && state.vectorHasBeenDrawn);
        // 0.002 degrees east at latitude 44.5 covers only about 0.713 of the distance of 0.002
        // degrees north, so the bearing is atan(0.713), about 35.5 degrees, inside the 2-degree
        // tolerance.
        assertEquals(35, state.heading, 2);

        click(R.id.go);
        startInSpeedDialog("Speed Control");
        // Go opens the Speed Control dialog, and the vector's command byte is written only after
        // its start button.
        assertTrue(motor.wrote((byte) 0x22));
    }
}
