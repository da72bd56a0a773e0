/*
 * A callable that forwards one value to the page as a JavaScript call, with kind fixed at
 * construction. Kind 0 passes text to setMessage and kind 1 passes it to sendMessage, both escaped
 * for a template literal. Any other kind reads the value as a Boolean and sets the mic status.
 */
package app.bridge

import android.util.Log
import com.cyberex.ibestie.MainActivity

class ScriptBridge(private val kind: Int, private val receiver: MainActivity) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            // value must be a String here; a null or any other type throws a ClassCastException.
            0 -> receiver.runScriptOnUiThread("setMessage(`${(value as String).escapeForTemplateLiteral()}`)")
            1 -> receiver.runScriptOnUiThread("sendMessage(`${(value as String).escapeForTemplateLiteral()}`)")
            else -> {
                // true logs the start of recording and sends gSetMicStatus('on'); false logs the
                // stop and sends 'off'.
                val enabled = value as Boolean
                val script = if (enabled) {
                    Log.d("(중요)", "마이크 녹음 시작")
                    "gSetMicStatus('on');"
                } else {
                    Log.d("(중요)", "마이크 녹음 중지")
                    "gSetMicStatus('off');"
                }
                receiver.runScriptOnUiThread(script)
            }
        }
    }
}

// Escapes backslashes, backticks and dollar signs so the text can sit inside a JavaScript template literal.
internal fun String.escapeForTemplateLiteral(): String =
    replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")
