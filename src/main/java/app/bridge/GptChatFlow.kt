/*
 * Runs one chat round trip. It assembles the API key, then asks RequestGptReply for a reply under
 * a 30-second timeout. On the main dispatcher it then either speaks and shows the reply through
 * SpeakGptReply or, if any step throws, hands the exception to ReportGptError, so failures never
 * escape run.
 */
package app.bridge

import android.util.Log
import com.cyberex.ibestie.MainActivity
import com.cyberex.ibestie.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class GptChatFlow(
    private val prompt: String,
    private val activity: MainActivity
){
    suspend fun run() {
        try {
            // The key is built from two string resources plus a literal suffix.
            val apiKey = activity.getString(R.string.BuildConfig_api_key_second_part) + activity.getString(R.string.BuildConfig_api_key_first_part) + "YOUR_API_KEY_SUFFIX"

            // A key under 20 characters is rejected with an IllegalStateException, which the catch
            // below reports like any other failure.
            if (apiKey.length < 20) {
                throw IllegalStateException("API 키가 올바르지 않습니다: 길이 ${apiKey.length}")
            }

            Log.d("** 디버그 **", "API 키 길이: ${apiKey.length}")
            Log.d("** 디버그 **", "요청 프롬프트: $prompt")

            // withTimeout cancels the request after 30000 ms and throws, which also lands in the
            // catch below.
            val response = withTimeout(30000L) {
                RequestGptReply(prompt, apiKey).run()
            }
            withContext(Dispatchers.Main) {
                // SpeakGptReply throws on a blank reply, and because it runs inside the try, that
                // error also ends up in ReportGptError.
                SpeakGptReply(response, activity).run()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                ReportGptError(e, activity).run()
            }
        }
    }
}
