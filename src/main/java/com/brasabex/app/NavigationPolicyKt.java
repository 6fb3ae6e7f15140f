/*
 * Turns a navigation decision into an action and tells the caller whether to stop the navigation.
 */
package com.brasabex.app;

import android.content.Context;

/** Carries out a [NavigationPolicy.Decision]. */
public final class NavigationPolicyKt {
    /**
     * Act on a Decision. Returns true when navigation must be CONSUMED. LOAD is the only pass-through;
     * OPEN_EXTERNALLY hands off to the system browser and consumes; BLOCK consumes without launching.
     */
    public static boolean apply(NavigationPolicy.Decision decision, Context context, String url) {
        switch (decision) {
            case LOAD:
                return false;
            case OPEN_EXTERNALLY:
                // The navigation is consumed even though the hand-off opens another app.
                BrowserKt.openInBrowser(context, url);
                return true;
            case BLOCK:
                return true;
            default:
                // Any value outside the three cases throws.
                throw new kotlin.NoWhenBranchMatchedException();
        }
    }
}
