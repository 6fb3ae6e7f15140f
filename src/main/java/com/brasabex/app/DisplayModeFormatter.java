package com.brasabex.app;

import android.view.Display;

import kotlin.jvm.functions.Function1;

/**
 * Adapts MainActivity.formatDisplayMode to a Function1 on Display.Mode values.
 */
public final class DisplayModeFormatter implements Function1<Display.Mode, CharSequence> {
    @Override
    public final CharSequence invoke(Display.Mode mode) {
        return MainActivity.formatDisplayMode(mode);
    }
}
