/*
 * Starts MainActivity through App.start() and checks the first screen: the action-bar title, the
 * drawer header text, ManualFragment in the fragment container and the DISCONNECTED mode label. It
 * then draws the whole decor view into a bitmap and writes it out as a PNG.
 */
package com.torratix.pronavangler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.fragment.ManualFragment;
import com.torratix.pronavangler.testutil.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity opened as the launcher opens it. Also the README's start command, which
 * writes target/screen.png so a person can look at the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherOpensMainScreen() throws Exception {
        MainActivity activity = App.start();

        assertEquals("ProNav Angler", activity.getSupportActionBar().getTitle());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals("ProNav Angler  |  Version 3.4.6",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.app_name)).getText().toString());
        // The check is by type, so any ManualFragment subclass placed in the container would also
        // pass.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ManualFragment);
        assertEquals("DISCONNECTED", ((TextView) activity.findViewById(R.id.active_mode)).getText().toString());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
        // what lets draw put real pixels into it.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        // The target directory is not created here, so the write needs it to exist already. PNG is
        // lossless, so the quality value 100 has no effect.
        try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
