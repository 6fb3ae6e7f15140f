/*
 * Voice interaction session that, when shown, starts AssistantLaunchActivity in a new task and
 * then hides itself without showing its own UI.
 */
package com.brasabex.app.assistant

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.voice.VoiceInteractionSession
import android.util.Log

class BrasabexSession(service: BrasabexSessionService) : VoiceInteractionSession(service) {
    override fun onShow(args: Bundle?, showFlags: Int) {
        super.onShow(args, showFlags)
        try {
            val intent = Intent(context, AssistantLaunchActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startAssistantActivity exists only from API 23; older versions start the activity
            // through the session's context instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startAssistantActivity(intent)
            } else {
                context.startActivity(intent)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "assistant launch failed", t)
        }
        // hide runs whether or not the launch threw, since the catch takes every Throwable.
        hide()
    }

    private companion object {
        const val TAG = "BrasabexAssistant"
    }
}
