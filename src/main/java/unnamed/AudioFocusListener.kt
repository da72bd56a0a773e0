/*
 * Only writes each focus change code to the SpeechDebug log; playback is untouched.
 */
package unnamed

import android.media.AudioManager
import android.util.Log

/** Logs audio focus changes while the recognizer listens. */
internal class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
        Log.d("SpeechDebug", "오디오 포커스 변경: $focusChange")
    }
}
