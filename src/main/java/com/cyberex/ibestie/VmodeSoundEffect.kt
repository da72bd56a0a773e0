/*
 * Plays a 200 ms tone on the music stream at volume 80 of 100, chosen by effect number. Each
 * instance owns its own ToneGenerator, and every play logs the number first.
 */
package com.cyberex.ibestie

import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/** Short sound effects of the voice mode, one tone per effect number. */
class VmodeSoundEffect {
    private val tones = ToneGenerator(AudioManager.STREAM_MUSIC, 80)

    /** 1 beeps, 2 confirms, 3 signals an error; any other number beeps. */
    fun play(effect: Int) {
        val tone = when (effect) {
            2 -> ToneGenerator.TONE_PROP_ACK
            3 -> ToneGenerator.TONE_PROP_NACK
            else -> ToneGenerator.TONE_PROP_BEEP
        }
        Log.d("SoundEffect", "효과음 $effect")
        tones.startTone(tone, 200)
    }
}
