/*
 * The first-run dialog: shown once, its OK button closes it and its Settings button opens the
 * settings screen. Either button marks it as seen.
 */
package com.brasabex.app.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brasabex.app.AppPrefsKt;
import com.brasabex.app.DialogClickListener;
import com.brasabex.app.R;
import com.brasabex.app.SettingsActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class WelcomeDialog {
    /**
     * Preference flag that either button sets; while it is true the dialog is not shown.
     */
    private static final String KEY_SHOWN = "welcome_shown";

    private WelcomeDialog() {}

    public static void showIfFirstRun(Activity activity) {
        // A missing flag reads as false, so a fresh install shows the dialog.
        if (AppPrefsKt.getAppPrefs(activity).getBoolean(KEY_SHOWN, false)) return;
        // Not cancelable: back and outside taps don't close it, which leaves the buttons that
        // write the flag.
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.welcome_title)
                .setMessage(activity.getString(R.string.welcome_message))
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), new DialogClickListener(1, activity))
                .setNegativeButton(activity.getString(R.string.settings), new DialogClickListener(1, activity))
                .show();
    }

    /**
     * Both buttons share one listener; which tells them apart.
     */
    public static void onButtonClick(Activity activity, DialogInterface dialog, int which) {
        // apply stores the flag without blocking the click.
        AppPrefsKt.getAppPrefs(activity).edit().putBoolean(KEY_SHOWN, true).apply();
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Settings is the negative button, so only it opens SettingsActivity; the dialog
            // closes for either button.
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }
}
