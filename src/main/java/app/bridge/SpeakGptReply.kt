/*
 * Delivers a chat reply. A blank reply is rejected with an IOException. Otherwise listening stops,
 * the reply is read aloud, and the same text is appended to the page.
 */
package app.bridge

import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import com.cyberex.ibestie.MainActivity
import java.io.IOException

class SpeakGptReply(
    private val text: String,
    private val activity: MainActivity
) {
    fun run() {
        // The thrown IOException is caught by GptChatFlow and shown through ReportGptError.
        if (text.isNullOrBlank()) throw IOException("빈 응답이 반환되었습니다")
        Log.d("** 디버그 **", "GPT 응답 길이: ${text.length}")
        Log.d("** 디버그 **", "GPT 응답 미리보기: ${text.take(100)}...")
        activity.micUtils.let { mic ->
            if(text.length > 0){
                mic.stopListening()
                val speakParams = Bundle()
                speakParams.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "gptResponse")
                // QUEUE_FLUSH drops any speech still queued, and the "gptResponse" utterance id
                // lets progress callbacks recognize this utterance.
                mic.tts.speak(text, TextToSpeech.QUEUE_FLUSH, speakParams, "gptResponse")
            }
        }
        activity.runScriptOnUiThread("appendMessage(`${text.escapeForTemplateLiteral()}`);")
    }
}
