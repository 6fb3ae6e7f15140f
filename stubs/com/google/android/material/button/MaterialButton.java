/*
 * Stand-in for Material's MaterialButton, whose resources Debian's aapt can't link here: a plain
 * android.widget.Button.
 */
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {
    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
