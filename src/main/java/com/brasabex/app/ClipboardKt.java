/*
 * Puts text on the system clipboard and, for shares, tells the user it was copied.
 * copyShareToClipboard builds on copyText and confirms only when copyText reports success.
 */
package com.brasabex.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

/**
 * Copy text to the system clipboard, returning true if it actually landed.
 *
 * Returns false if there is no ClipboardManager or if any exception
 * surfaces; the failure is logged under the BrasabexApp tag.
 */
public final class ClipboardKt {
	private static final String TAG = "BrasabexApp";

	public static final boolean copyText(Context context, String text) {
		Intrinsics.checkNotNullParameter(context, "<this>");
		Intrinsics.checkNotNullParameter(text, "text");
		boolean copied = false;
		try {
			// "clipboard" is the Context.CLIPBOARD_SERVICE name; a missing or different service
			// skips the copy, so the result stays false.
			Object systemService = context.getSystemService("clipboard");
			if (systemService instanceof ClipboardManager clipboardManager) {
				// The clip is labelled with the app name. copied is set only after this call
				// returns, so a throw here leaves it false.
				clipboardManager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
				copied = true;
			}
		} catch (Exception e) {
			Log.e("BrasabexApp", "copyText failed", e);
		}
		return copied;
	}

	public static final void copyShareToClipboard(Context context, String text) {
		Intrinsics.checkNotNullParameter(context, "<this>");
		Intrinsics.checkNotNullParameter(text, "text");
		if (!copyText(context, text)) {
			return;
		}
		Log.i("BrasabexApp", "Text copied to clipboard");
		// Android 13+ shows its own clipboard confirmation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			// Reached only after a successful copy, because a failure returned above; the message
			// names the app to paste into.
			Toast.makeText(context, "Text copied — paste it into " + context.getString(R.string.app_name), Toast.LENGTH_LONG).show();
		}
	}
}
