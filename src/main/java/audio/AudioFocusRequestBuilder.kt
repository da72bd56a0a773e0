/*
 * Makes a focus request builder and tags it as assistant speech. The caller still calls build()
 * and requests focus.
 */
package audio

import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Builds the audio focus request taken while the recognizer listens. */
object AudioFocusRequestBuilder {
    /**
     * Exclusive transient gain asks other audio to stop entirely, not just lower its volume, until
     * focus is abandoned.
     */
    fun create(): AudioFocusRequest.Builder =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)

    /** Sets the builder up for speech input. */
    fun configure(builder: AudioFocusRequest.Builder): AudioFocusRequest.Builder =
        builder.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
        )
}
