/*
 * Sends one prompt to a chat completions endpoint and returns the text of the first choice. It
 * serializes a ChatRequest with Moshi, posts it with OkHttp using a bearer key, and parses the
 * body back into a ChatResponse. Every failure, including a non-2xx status, ends as a single
 * IOException.
 */
package app.bridge

import com.cyberex.ibestie.GPTUtils.ChatRequest
import com.cyberex.ibestie.GPTUtils.ChatResponse
import com.cyberex.ibestie.GPTUtils.Message
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class RequestGptReply(
    private val prompt: String,
    private val apiKey: String
) {
    suspend fun run(): String {
            val client = OkHttpClient()
            val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()

            // 요청 본문 설정
            val requestBody = ChatRequest(
                model = "gpt-3.5-turbo",
                messages = listOf(Message("user", prompt)),
                temperature = 0.7
            )

            // The Kotlin reflection factory added above lets this adapter read and write Kotlin
            // data classes; the request sends the prompt as one user message with no earlier
            // history.
            val requestAdapter = moshi.adapter(ChatRequest::class.java)
            val jsonBody = requestAdapter.toJson(requestBody)
                .toRequestBody("application/json".toMediaType())

            // Setting the gpt.url system property redirects the endpoint; otherwise the public
            // OpenAI URL is used.
            val request = Request.Builder()
                .url(System.getProperty("gpt.url") ?: "https://api.openai.com/v1/chat/completions")
                .post(jsonBody)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $apiKey")
                .build()

            // Any failure of the call itself is logged and ends up as a null reply
            val content = try {
                // execute is a blocking call, so the calling thread waits for the whole response.
                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    response.close()
                    // This throw is caught just below, so a 401, for example, surfaces only in the
                    // printed stack trace and then as the generic null-reply IOException.
                    throw IOException("Error: ${response.code} - ${response.message}")
                }

                // string() reads the whole body and closes it.
                val responseBody = response.body?.string()
                val responseAdapter = moshi.adapter(ChatResponse::class.java)
                val chatResponse = responseBody?.let { responseAdapter.fromJson(it) }

                // Only the first choice is used; a missing body, an empty choices list or a null
                // anywhere in this chain yields null.
                chatResponse?.choices?.firstOrNull()?.message?.content

            } catch (e: Exception) {
                e.printStackTrace()
                null
            }

            // A null from any of the cases above becomes an IOException, which ReportGptError
            // labels as a network error.
            return content ?: throw IOException("API 응답이 null입니다")
    }
}
