/*
 * Reports a permission as granted only when ContextCompat.checkSelfPermission returns 0 for it.
 */
package com.brasabex.app;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Whether the given [permission] is currently granted. */
public final class PermissionsKt {
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
