package com.brasabex.app;

import android.content.DialogInterface;

/**
 * Routes a dialog button press to either the settings download page or the offline-dialog retry.
 * The owner and payload types depend on mode.
 */
public final class SettingsDialogListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int mode;
    public final Object payload;

    /** @param mode 0 = open the download page from settings, otherwise retry from the offline dialog */
    public SettingsDialogListener(Object owner, int mode, Object payload) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        Object payload = this.payload;
        // Mode 0 needs a SettingsActivity owner and a String payload. Any other value needs
        // WebClients and LoadingScreen.
        Object owner = this.owner;
        switch (mode) {
            case 0:
                SettingsActivity.openDownloadPage((SettingsActivity) owner, (String) payload, dialogInterface, which);
                return;
            default:
                WebClients.retryFromOfflineDialog((WebClients) owner, (LoadingScreen) payload, dialogInterface, which);
        }
    }
}
