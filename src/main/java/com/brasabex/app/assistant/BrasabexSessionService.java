/*
 * Gives the system a new BrasabexSession for each session request and ignores the args bundle.
 */
package com.brasabex.app.assistant;

import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

public final class BrasabexSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new BrasabexSession(this);
    }
}
