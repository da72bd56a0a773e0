/*
 * Prefixes the user's words with a fixed instruction and sends them to GPT through
 * RequestGptReply. The answer's JSON object then becomes an InfoResponse of text fields. callGPT
 * suspends, so it must be called from a coroutine.
 */
package app.bridge

import org.json.JSONObject

/** Asks GPT what the user's words mean, as JSON with an intent, a reply to speak and a confirmation flag. */
object GPTHelper {
    /** Built by MainActivity from the same string resources GptChatFlow uses. */
    var apiKey = ""

    private const val INSTRUCTION = "You are a voice assistant for older people. Answer only with one JSON object " +
        "with the keys detect_intents (one of MedicationManagement, ScheduleManagement, EmergencyHelp, " +
        "RecommendMusic, General), speech (a short reply to speak in the user's language) and " +
        "needs_confirmation (\"true\" when the user must confirm an action, else \"false\").\nUser: "

    suspend fun callGPT(text: String): String = RequestGptReply(INSTRUCTION + text, apiKey).run()

    /** Reads the JSON object in the answer, also when it is wrapped in other text. */
    fun parseJson(answer: String): InfoResponse {
        // The slice runs from the first '{' to the last '}'. Without both braces, substring or
        // JSONObject throws.
        val json = JSONObject(answer.substring(answer.indexOf('{'), answer.lastIndexOf('}') + 1))
        // Each value is read with optString, so numbers and booleans become their text form, e.g.
        // true gives "true".
        return InfoResponse(json.keys().asSequence().associateWith { json.optString(it) })
    }
}
