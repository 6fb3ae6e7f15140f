/*
 * Reports a permission as granted only when b_2.t returns 0 for it.
 */
package com.brasabex.app;

import android.content.Context;

import j2.b_2;

/** Whether the given [permission] is currently granted. */
public final class PermissionsKt {
    public static boolean hasPermission(Context context, String permission) {
        return b_2.t(context, permission) == 0;
    }
}
