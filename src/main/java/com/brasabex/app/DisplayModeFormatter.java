package com.brasabex.app;

import android.view.Display;

import p2.l_2;

/**
 * Adapts MainActivity.formatDisplayMode to the one-argument method a for Display.Mode values.
 */
public final class DisplayModeFormatter implements l_2 {
    @Override
    public final Object a(Object mode) {
        return MainActivity.formatDisplayMode((Display.Mode) mode);
    }
}
