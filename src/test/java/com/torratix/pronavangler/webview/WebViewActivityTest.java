/*
 * Taps four items of the main activity's navigation drawer in turn and checks that each one starts
 * a WebViewActivity whose WebView loads the url sent in the intent's "url" extra.
 */
package com.torratix.pronavangler.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.navigation.NavigationView;
import com.torratix.pronavangler.MainActivity;
import com.torratix.pronavangler.R;
import com.torratix.pronavangler.testutil.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void drawerPagesLoadTheirUrl() {
        MainActivity main = App.start();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (int item : new int[] {R.id.nav_help, R.id.nav_contact, R.id.nav_buy, R.id.nav_register}) {
            drawer.performIdentifierAction(item, 0);
            // Robolectric hands back the started intents one at a time, oldest first, so each pass
            // reads the intent that its own tap produced.
            Intent started = shadowOf(main).getNextStartedActivity();
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, started).setup().get();
            ViewGroup content = page.findViewById(android.R.id.content);
            // The page's WebView is taken to be the first child of the content frame.
            assertEquals(started.getStringExtra("url"), shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }
}
