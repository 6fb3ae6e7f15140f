/*
 * Relaunches the app from scratch. It starts the package's launch intent when one exists, closes
 * this task's activities, and then kills the current process.
 */
package com.brasabex.app;

import android.app.Activity;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class AppRestartKt {
    public static final void restartApp(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "<this>");
        Intent launchIntentForPackage = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(launchIntentForPackage);
        }
        // This runs even when no launch intent was found, so in that case the app just closes.
        activity.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
