/*
 * Shows a full-window still image of the activity over its own content and hides it again after a
 * delay. attachTo adds a hidden, full-size ImageView to the decor view. capture renders the window
 * into a new bitmap and shows it in that overlay. scheduleFadeOut posts clear on the main-thread
 * handler, and clear hides the overlay and recycles the bitmap.
 */
package com.brasabex.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.RequiresApi

class ResumeSnapshot private constructor(
    private val activity: Activity,
    private val view: ImageView,
) {
    private val handler = Handler(Looper.getMainLooper())
    private val fadeOut = Runnable { clear() }
    /**
     * The bitmap now in the overlay. This class owns it, and every replacement recycles the
     * previous one.
     */
    private var bitmap: Bitmap? = null

    fun capture() {
        val window = activity.window ?: return
        val decorView = window.decorView ?: return
        val width = decorView.width
        val height = decorView.height
        // Before layout the decor view has zero size, and a 0-sized bitmap cannot be created, so
        // capture does nothing.
        if (width <= 0 || height <= 0) return

        // A fade still pending from an earlier snapshot would otherwise clear the new one as soon
        // as it was shown.
        handler.removeCallbacks(fadeOut)
        // Failure paths restore this prior visibility.
        val visibility = view.visibility
        view.visibility = View.GONE
        try {
            // ARGB_8888 uses 4 bytes per pixel, so a 1080x2400 window needs about 10.4 MB.
            val bmp = android.graphics.Bitmap.createBitmap(
                width,
                height,
                android.graphics.Bitmap.Config.ARGB_8888,
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                copyWithPixelCopy(bmp, visibility)
            } else {
                decorView.draw(Canvas(bmp))
                show(bmp)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "snapshot capture failed", t)
            view.visibility = visibility
        }
    }

    fun scheduleFadeOut(delayMillis: Long) {
        // Removing the callback before posting keeps only one fade pending. Calls at 0 ms and 200
        // ms with a 300 ms delay hide the overlay at 500 ms.
        if (view.visibility != View.VISIBLE) return
        handler.removeCallbacks(fadeOut)
        handler.postDelayed(fadeOut, delayMillis)
    }

    private fun clear() {
        if (view.visibility != View.VISIBLE) return
        view.visibility = View.GONE
        releaseBitmap()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun copyWithPixelCopy(bmp: Bitmap, visibility: Int) {
        PixelCopy.request(
            activity.window,
            bmp,
            PixelCopyListener(this, bmp, visibility),
            handler,
        )
    }

    private fun show(bmp: Bitmap) {
        releaseBitmap()
        bitmap = bmp
        view.setImageBitmap(bmp)
        view.visibility = View.VISIBLE
    }

    private fun releaseBitmap() {
        // The view lets go of the bitmap before it is recycled, so the view never draws a recycled
        // bitmap.
        view.setImageBitmap(null)
        bitmap?.recycle()
        bitmap = null
    }

    companion object {
        private const val TAG = "BrasabexApp"
        const val FADE_OUT_DELAY_MS = 300L

        /** The PixelCopy callback: [visibility] is the overlay's visibility before capture. */
        @JvmStatic
        fun onPixelCopyDone(resume: ResumeSnapshot, bmp: Bitmap, visibility: Int, res: Int) = with(resume) {
            if (res == PixelCopy.SUCCESS && !activity.isDestroyed) {
                show(bmp)
                // Without window focus, no fade is scheduled here, and the overlay stays until
                // scheduleFadeOut is called.
                if (activity.hasWindowFocus()) scheduleFadeOut(FADE_OUT_DELAY_MS)
            } else {
                Log.w(TAG, "snapshot PixelCopy failed, code=$res")
                bmp.recycle()
                view.visibility = visibility
            }
        }

        fun attachTo(activity: Activity): ResumeSnapshot? {
            return try {
                val view = ImageView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                    )
                    visibility = View.GONE
                }
                (activity.window.decorView as ViewGroup).addView(view)
                ResumeSnapshot(activity, view)
            } catch (t: Throwable) {
                Log.e(TAG, "snapshot overlay attach failed", t)
                null
            }
        }
    }
}
