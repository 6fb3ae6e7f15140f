package com.brasabex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The app's start: the launcher intent opens the home page behind the loading overlay. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartLoadsHomePageBehindOverlay() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.brasabex.app", "com.brasabex.app.MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertEquals(SiteConfig.HOME_URL, Shadows.shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.loadingScreen.getOverlay().getVisibility());
        assertEquals(0, activity.rootLayout.indexOfChild(activity.getWebView()));
        assertTrue(activity.rootLayout.indexOfChild(activity.loadingScreen.getOverlay()) > 0);
    }
}
