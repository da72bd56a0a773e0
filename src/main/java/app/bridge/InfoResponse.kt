/*
 * Holds the parsed answer fields; a missing key reads as empty text.
 */
package app.bridge

/** The fields of a GPT answer; get(key) is the field as text, empty when it is absent. */
class InfoResponse(private val fields: Map<String, String>) {
    fun get(key: String): String = fields[key] ?: ""
}
