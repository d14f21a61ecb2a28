/*
 * Implements every RecognitionListener callback by writing one info line under the "tester" tag to
 * the log.
 */
package com.ixranix.android.reco99fm.auto

import android.os.Bundle
import android.speech.RecognitionListener
import android.util.Log

/**
 * No callback keeps state or reads its arguments, so it only traces the order in which speech
 * recognition events arrive.
 */
class MusicServiceRecognitionListener : RecognitionListener {

    override fun onReadyForSpeech(params: Bundle) {
        Log.i("tester", "on onReadyForSpeech")
    }

    override fun onBeginningOfSpeech() {
        Log.i("tester", "on onBeginningOfSpeech")
    }

    override fun onRmsChanged(rmsDB: Float) {
        Log.i("tester", "on onRmsChanged")
    }

    override fun onBufferReceived(buffer: ByteArray) {
        Log.i("tester", "on onBufferReceived")
    }

    override fun onEndOfSpeech() {
        Log.i("tester", "on onEndOfSpeech")
    }

    /**
     * The error code is not logged, so every error produces the same line.
     */
    override fun onError(error: Int) {
        Log.i("tester", "on error")
    }

    override fun onResults(results: Bundle) {
        Log.i("tester", "on results called")
    }

    override fun onPartialResults(partialResults: Bundle) {
        Log.i("tester", "on partial results")
    }
    override fun onEvent(eventType: Int, params: Bundle) {
        Log.i("tester", "on event")
    }
}
