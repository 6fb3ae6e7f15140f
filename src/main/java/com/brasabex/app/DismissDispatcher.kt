/*
 * Routes a dialog dismissal by kind: 0 goes to the MainActivity picker handler, any other value to
 * the SettingsActivity handler, so activity must be of the matching type.
 */
package com.brasabex.app

import android.app.Activity
import android.content.DialogInterface
import kotlin.jvm.internal.Ref

class DismissDispatcher(
    val callback: Ref.ObjectRef<*>,
    val activity: Activity,
    val kind: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        when (kind) {
            0 -> MainActivity.onWebViewPickerDismissed(callback, activity as MainActivity, dialog)
            else -> SettingsActivity.onWebViewManagerDismissed(callback, activity as SettingsActivity, dialog)
        }
    }
}
