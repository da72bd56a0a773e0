// Stand-in for a callback that receives a text result.
package receivers

fun interface TextReceiver {
    fun receive(text: String)
}
