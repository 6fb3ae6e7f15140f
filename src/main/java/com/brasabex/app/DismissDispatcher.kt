/*
 * Routes a dialog dismissal to the MainActivity picker handler, so activity must be a
 * MainActivity.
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
            else -> MainActivity.onWebViewPickerDismissed(callback, activity as MainActivity, dialog)
        }
    }
}
