/*
 * A speech recognition service that never recognizes speech: each start request is answered at
 * once with a client error, and stop or cancel requests are accepted without doing anything.
 */
package com.brasabex.app.assistant;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

public final class BrasabexRecognitionService extends RecognitionService {
    @Override
    public void onStartListening(Intent recognizerIntent, Callback listener) {
        if (listener != null) {
            // The error is sent across process boundaries, so a RemoteException is dropped because
            // there is nothing further to report to.
            try {
                listener.error(SpeechRecognizer.ERROR_CLIENT);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Override
    public void onStopListening(Callback listener) {
    }

    @Override
    public void onCancel(Callback listener) {
    }
}
