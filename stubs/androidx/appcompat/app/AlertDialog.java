/*
 * Stand-in for appcompat's AlertDialog, whose resources Debian's aapt can't link here: a plain
 * android.app.AlertDialog that MaterialAlertDialogBuilder (also a stand-in) builds.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog extends android.app.AlertDialog {
    public AlertDialog(Context context) {
        super(context);
    }
}
