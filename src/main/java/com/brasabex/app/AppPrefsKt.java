/*
 * Opens the app's single named preferences file, "brasabex_prefs", from any Context, so every
 * caller reading or writing settings uses the same store.
 */
package com.brasabex.app;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class AppPrefsKt {
    public static final SharedPreferences getAppPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");
        SharedPreferences sharedPreferences = context.getSharedPreferences("brasabex_prefs", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        return sharedPreferences;
    }
}
