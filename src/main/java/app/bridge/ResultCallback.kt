/*
 * Holds the string escaper shared by the bridge classes and a two-argument callback that reports
 * email lookup, password change, sign-up or help upload results, chosen by kind. Kinds 0 and 2
 * show a toast and may run a script, and kind 1 hands off to PasswordChangedNotifier on the UI
 * thread. Any other kind expects context to be a file name and only prints.
 */
package app.bridge

import android.util.Log
import android.widget.Toast

import com.cyberex.ibestie.MainActivity

/** Escapes a value for use inside a quoted JavaScript string literal. */
internal fun escapeForJs(value: String?): String {
    // A null value becomes the text null rather than an empty string.
    val text = value.toString()
    val out = StringBuilder(text.length)
    // Each input character is handled once, so a backslash added by one rule is never escaped
    // again; for example, a'b becomes a\'b.
    for (ch in text) {
        when (ch) {
            '\\' -> out.append("\\\\")
            '\'' -> out.append("\\'")
            '"' -> out.append("\\\"")
            '`' -> out.append("\\`")
            '$' -> out.append("\\\$")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            else -> out.append(ch)
        }
    }
    return out.toString()
}

class ResultCallback(val context: Any, val kind: Int) : Function2<Boolean, String?, Unit> {
    override fun invoke(success: Boolean, message: String?) {
        when (kind) {
            0 -> {
                val activity = context as MainActivity
                if (success) {
                    Toast.makeText(activity, "이메일을 찾았습니다!", Toast.LENGTH_SHORT).show()
                    Log.d("** 디버그 **", message.toString())
                    val script = "gSetElemHtml('kidFindIDEmailValue','" + escapeForJs(message) + "')"
                    activity.runScriptOnUiThread(script)
                } else {
                    Toast.makeText(activity, message ?: "이메일 찾기에 실패했습니다.", Toast.LENGTH_SHORT).show()
                }
            }
            1 -> {
                val activity = context as MainActivity
                activity.runOnUiThread(PasswordChangedNotifier(success, activity, message))
            }
            2 -> {
                val activity = context as MainActivity
                if (success) {
                    Toast.makeText(activity, "회원가입을 축하합니다.\n로그인으로 이동합니다.", Toast.LENGTH_SHORT).show()
                    activity.runScriptOnUiThread("gClosePopup();\$('#kidLoginEmail').focus();")
                } else {
                    Toast.makeText(activity, message.toString(), Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // For this kind the context is the uploaded file name, not an activity.
                val filename = context as String
                val text = if (success) "도움말 등록 성공: $filename" else "도움말 등록 실패: $filename - $message"
                println(text)
            }
        }
    }
}
