/*
 * Two small UI helpers: a night-mode check on the current configuration, and a long-duration
 * toast.
 */
package com.brasabex.app;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

public final class UiKt {
    public static final boolean isDarkMode(Context context) {
        // Masking uiMode down to its night bits keeps other flags in uiMode, such as the UI type,
        // from affecting the comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    public static final void longToast(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
