/*
 * Stand-in for Material's MaterialSwitch, whose resources Debian's aapt can't link here: a plain
 * android.widget.Switch.
 */
package com.google.android.material.materialswitch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

public class MaterialSwitch extends Switch {
    public MaterialSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
