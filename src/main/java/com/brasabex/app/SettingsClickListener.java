package com.brasabex.app;

import android.view.View;

/**
 * A single click listener for four SettingsActivity buttons, with mode choosing the action and the
 * clicked view passed along.
 */
public final class SettingsClickListener implements View.OnClickListener {
    public final SettingsActivity settings;
    public final int mode;

    public SettingsClickListener(SettingsActivity settingsActivity, int mode) {
        this.mode = mode;
        settings = settingsActivity;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 opens the assistant settings, 1 shows the WebView manager and 2 checks for
        // updates. Every other value restarts the app.
        switch (mode) {
            case 0:
                SettingsActivity.invokeOpenAssistantSettings(settings, view);
                return;
            case 1:
                SettingsActivity.invokeShowWebViewManager(settings, view);
                return;
            case 2:
                SettingsActivity.invokeCheckForUpdates(settings, view);
                return;
            default:
                SettingsActivity.invokeRestartApp(settings, view);
        }
    }
}
