package com.torratix.pronavangler.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void drawerPagesLoadTheirUrl() {
        // The intents MainActivity.onNavigationItemSelected builds for Help, Contact, Buy and Register.
        for (String url : new String[] {"https://boatvendor.example/tutorials.html", "https://boatvendor.example/support/",
                "https://boatvendor.example/shop.html", "https://boatvendor.example/productregistration/"}) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url);
            WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            ViewGroup content = activity.findViewById(android.R.id.content);
            assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        }
    }
}
