/*
 * Shows a password-change result: success closes the popup and focuses the login email field
 * through a script, and failure shows the given message or a fixed fallback.
 */
package app.bridge

import android.widget.Toast

import com.cyberex.ibestie.MainActivity

class PasswordChangedNotifier(val success: Boolean, val activity: MainActivity, val message: String?) : Runnable {
    override fun run() {
        if (success) {
            Toast.makeText(activity, "비밀번호가 변경되었습니다.\n로그인으로 이동합니다.", Toast.LENGTH_SHORT).show()
            activity.runScriptOnUiThread("gClosePopup();\$('#kidLoginEmail').focus();")
        } else {
            Toast.makeText(activity, message ?: "비밀번호 변경에 실패했습니다.", Toast.LENGTH_SHORT).show()
        }
    }
}
