package com.brasabex.app;

import android.app.Activity;
import android.content.DialogInterface;

import com.brasabex.app.webview.WelcomeDialog;

/**
 * Routes a dialog button press to the offline dialog or the welcome dialog handler. The pressed
 * button index passes through unchanged, so each handler decides what to do by button.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int mode;

    /** @param mode 0 = offline dialog, otherwise welcome dialog */
    public DialogClickListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        // owner must be a WebClients in mode 0 and an Activity otherwise; a mismatch throws
        // ClassCastException on click.
        Object owner = this.owner;
        switch (mode) {
            case 0:
                WebClients.exitAppFromOfflineDialog((WebClients) owner, dialogInterface, which);
                return;
            default:
                WelcomeDialog.onButtonClick((Activity) owner, dialogInterface, which);
        }
    }
}
