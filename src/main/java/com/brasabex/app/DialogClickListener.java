package com.brasabex.app;

import android.app.Activity;
import android.content.DialogInterface;

import com.brasabex.app.webview.WelcomeDialog;

/**
 * Routes a dialog button press to the welcome dialog handler. The pressed
 * button index passes through unchanged, so each handler decides what to do by button.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object owner;
    public final int mode;

    /** @param mode 1 = welcome dialog */
    public DialogClickListener(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int mode = this.mode;
        // owner must be an Activity; a mismatch throws ClassCastException on click.
        Object owner = this.owner;
        switch (mode) {
            default:
                WelcomeDialog.onButtonClick((Activity) owner, dialogInterface, which);
        }
    }
}
