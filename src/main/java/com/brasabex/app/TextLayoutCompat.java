/*
 * Thin static wrappers over framework calls for StaticLayout building, LayerDrawable layer
 * placement and InputMethodManager lookup. Each call used here first appeared in API 23, so
 * callers must only reach these helpers on that level or later.
 */
package com.brasabex.app;

import android.graphics.drawable.LayerDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;

/**
 * Abstract and holding only static methods, so it is never instantiated.
 */
public abstract class TextLayoutCompat {

  /**
   * The start index is fixed at 0, so end is also the number of characters laid out and must not
   * exceed text.length().
   */
  public static StaticLayout.Builder obtainStaticLayoutBuilder(CharSequence text, int end,
      TextPaint paint, int width) {
    return StaticLayout.Builder.obtain(text, 0, end, paint, width);
  }

  public static Object getInputMethodManager(MainActivity activity) {
    // Looks the service up by class rather than by name string, so no cast is needed at the call
    // site; the result is returned as Object.
    return activity.getSystemService(InputMethodManager.class);
  }

  public static void centerLayer(LayerDrawable layerDrawable) {
    // Index 1 is the second layer, so the drawable must have at least two layers or the call
    // fails.
    layerDrawable.setLayerGravity(1, Gravity.CENTER);
  }

  public static void setLayerSize(LayerDrawable layerDrawable, int width, int height) {
    // Sizes the same second layer that centerLayer positions; width and height are in pixels.
    layerDrawable.setLayerSize(1, width, height);
  }

  public static void setBuilderAlignment(StaticLayout.Builder builder, Layout.Alignment alignment) {
    builder.setAlignment(alignment);
  }

  public static void setBuilderTextDirection(StaticLayout.Builder builder, TextDirectionHeuristic textDirectionHeuristic) {
    builder.setTextDirection(textDirectionHeuristic);
  }

  public static void setBuilderEllipsize(StaticLayout.Builder builder, TextUtils.TruncateAt truncateAt) {
    builder.setEllipsize(truncateAt);
  }

  public static void setBuilderIncludePad(StaticLayout.Builder builder, boolean includePad) {
    builder.setIncludePad(includePad);
  }
}
