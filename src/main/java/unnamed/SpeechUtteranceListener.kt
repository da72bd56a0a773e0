/*
 * Mirrors text-to-speech progress into the owner's ttsSpeaking flag. For each change it posts a
 * SpeechRunnable to the main looper, so the owner's reaction runs on the main thread.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.speech.tts.UtteranceProgressListener

/** Stops listening while an utterance plays and starts a fresh recognizer when it ends. */
internal class SpeechUtteranceListener(
    private val owner: SpeechController
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {
        owner.ttsSpeaking = true
        Handler(Looper.getMainLooper()).post(SpeechRunnable(owner, RUNNABLE_START_SPEAKING))
    }

    override fun onDone(utteranceId: String?) {
        stopSpeaking()
    }

    /**
     * A failed utterance ends speaking exactly like a finished one, so listening is restarted
     * either way.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        stopSpeaking()
    }

    private fun stopSpeaking() {
        owner.ttsSpeaking = false
        Handler(Looper.getMainLooper()).post(SpeechRunnable(owner, RUNNABLE_STOP_SPEAKING))
    }
}
