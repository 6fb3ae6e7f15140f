/*
 * Stand-in for Material's MaterialAlertDialogBuilder, whose resources Debian's aapt can't link
 * here: keeps what the app sets and builds a plain AlertDialog from it. Only the members the app
 * calls.
 */
package com.google.android.material.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class MaterialAlertDialogBuilder {
    private final Context context;
    private CharSequence title;
    private CharSequence message;
    private View view;
    private boolean cancelable = true;
    private CharSequence positiveText;
    private CharSequence negativeText;
    private DialogInterface.OnClickListener positive;
    private DialogInterface.OnClickListener negative;

    public MaterialAlertDialogBuilder(Context context) {
        this.context = context;
    }

    public MaterialAlertDialogBuilder setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public MaterialAlertDialogBuilder setTitle(int titleId) {
        return setTitle(context.getText(titleId));
    }

    public MaterialAlertDialogBuilder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    public MaterialAlertDialogBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public MaterialAlertDialogBuilder setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MaterialAlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positive = listener;
        return this;
    }

    public MaterialAlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negative = listener;
        return this;
    }

    /**
     * The dialog is built with the context's own theme and no Material styling, unlike Material's
     * builder, which wraps the context in its dialog theme overlay before building.
     */
    public AlertDialog create() {
        AlertDialog dialog = new AlertDialog(context);
        if (title != null) dialog.setTitle(title);
        if (message != null) dialog.setMessage(message);
        if (view != null) dialog.setView(view);
        dialog.setCancelable(cancelable);
        if (positiveText != null) dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positive);
        if (negativeText != null) dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negative);
        return dialog;
    }

    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }
}
