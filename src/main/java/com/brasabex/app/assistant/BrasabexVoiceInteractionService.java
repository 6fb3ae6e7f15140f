/*
 * A voice interaction service that keeps every platform default unchanged.
 */
package com.brasabex.app.assistant;

import android.service.voice.VoiceInteractionService;

public final class BrasabexVoiceInteractionService extends VoiceInteractionService {
}
