/*
 * Logs speech text and merges consecutive recognizer results so shared words are not repeated.
 */
package util

import android.util.Log

object SpeechTextUtils {
    fun logText(text: String) {
        Log.d("SpeechDebug", text)
    }

    /**
     * Joins the kept text and the newest recognized text, word by word, dropping the words at the
     * start of [recognized] that already end [pending]: "a b c" and "b c d" give "a b c d".
     */
    fun mergeText(recognized: String, pending: String): String {
        // Splitting on runs of whitespace and dropping empties means blank input gives no words.
        val newWords = recognized.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val keptWords = pending.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Tries the longest overlap first and steps down to 0, which always matches, so first
        // never throws. For kept "a b c" and new "b c d", k=3 fails and k=2 matches.
        val overlap = (minOf(newWords.size, keptWords.size) downTo 0).first { k ->
            keptWords.takeLast(k) == newWords.take(k)
        }
        return (keptWords + newWords.drop(overlap)).joinToString(" ")
    }
}
