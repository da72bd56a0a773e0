/*
 * Data classes shaped like the chat-completions request and response bodies; reply text sits in
 * each choice's message content.
 */
package com.cyberex.ibestie

/** The chat-completions JSON that RequestGptReply sends and reads, as Moshi maps it. */
object GPTUtils {
    data class Message(val role: String, val content: String)

    data class ChatRequest(val model: String, val messages: List<Message>, val temperature: Double)

    data class Choice(val message: Message)

    data class ChatResponse(val choices: List<Choice>)
}
