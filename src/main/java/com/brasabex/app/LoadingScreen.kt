/*
 * The overlay shown over the main WebView while the first page loads: the logo, pulsing, and a
 * progress bar when the loading_progress preference is on. onDomReady (the page's ready signal)
 * or hideNow ends it.
 */
package com.brasabex.app

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar

class LoadingScreen(private val activity: MainActivity) {
    val overlay = FrameLayout(activity)
    private val logo = ImageView(activity)
    private val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
    private var logoAnimator: ObjectAnimator? = null

    init {
        // Swallows touches so the page under the overlay can't be used before it is ready.
        overlay.isClickable = true
        overlay.addView(logo, FrameLayout.LayoutParams(LOGO_SIZE, LOGO_SIZE, Gravity.CENTER))
        progressBar.max = 100
        overlay.addView(progressBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        activity.rootLayout.addView(overlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        updateLogoForTheme()
        syncProgressBar()
    }

    fun updateLogoForTheme() {
        overlay.setBackgroundColor(if (UiKt.isDarkMode(activity)) Color.BLACK else Color.WHITE)
        logo.setImageResource(R.drawable.logo)
    }

    fun startLogoAnimation() {
        if (logoAnimator != null) return
        logoAnimator = ObjectAnimator.ofFloat(logo, View.ALPHA, 1f, 0.4f).apply {
            duration = 700
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    fun stopLogoAnimation() {
        logoAnimator?.cancel()
        logoAnimator = null
        logo.alpha = 1f
    }

    fun syncProgressBar() {
        val show = AppPrefsKt.getAppPrefs(activity).getBoolean("loading_progress", false)
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun onPageProgress(progress: Int) {
        progressBar.progress = progress
    }

    /** The page reported it is ready: the first load is complete. */
    fun onDomReady() {
        activity.initialLoadComplete = true
        hideNow()
    }

    fun hideNow() {
        stopLogoAnimation()
        overlay.visibility = View.GONE
    }

    private companion object {
        const val LOGO_SIZE = 192
    }
}
