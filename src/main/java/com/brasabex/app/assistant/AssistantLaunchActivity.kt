/*
 * Forwards to MainActivity once and then closes. onResume starts MainActivity in a new task with
 * ACTION_MAIN and the _brasabex_relaunched extra. It calls finish on every resume.
 */
package com.brasabex.app.assistant

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.brasabex.app.MainActivity

class AssistantLaunchActivity : Activity() {
    /**
     * Set before starting, so a failed start is not retried on later resumes.
     */
    private var forwarded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity has already forwarded to the main screen.
        if (savedInstanceState != null) forwarded = true
    }

    override fun onResume() {
        super.onResume()
        if (!forwarded) {
            forwarded = true
            try {
                val launch = Intent(this, MainActivity::class.java)
                    .setAction(Intent.ACTION_MAIN)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(MainActivity.RELAUNCH_EXTRA, true)
                startActivity(launch)
            } catch (t: Throwable) {
                Log.e(TAG, "assistant launch failed", t)
            }
        }
        // Runs even when nothing was forwarded, so this activity never stays open past its first
        // resume.
        finish()
    }

    private companion object {
        const val TAG = "BrasabexAssistant"
    }
}
