/*
 * Runs after sign-in. On success it bumps a per-month login counter in shared preferences, then
 * pushes the user's id and name, the HOME mic status and the login-count text to the page. On
 * failure it only shows the message as a toast.
 */
package app.bridge

import android.content.Context
import android.widget.Toast

import com.cyberex.ibestie.MainActivity
import app.MicAction as MicStatus

import signin.SignInOutcome
import signinimpl.SignInOutcomeImpl

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LoginRewardTask(val success: Boolean, val user: SignInOutcome?, val activity: MainActivity, val message: String?) : Runnable {
    override fun run() {
        if (success) {
            val outcome = user as SignInOutcomeImpl?
            val userId = outcome?.account?.userId
            val userName = outcome?.account?.userName
            // Logins are counted per month under the key prefix + "yyyyMM"
            val month = SimpleDateFormat("yyyyMM", Locale.getDefault()).format(Date())
            val sharedPreferences = activity.getSharedPreferences(activity.prefsName, Context.MODE_PRIVATE)
            // The count defaults to 0, so the first login of a month stores 1; apply writes in the
            // background, while the new value is visible in memory at once.
            val monthlyCount = sharedPreferences.getInt(activity.monthlyLoginCountPrefix + month, 0) + 1
            sharedPreferences.edit().putInt(activity.monthlyLoginCountPrefix + month, monthlyCount).apply()
            // A missing account gives a null id and name, which escapeForJs turns into the text
            // null.
            activity.runScriptOnUiThread("gSetLogin('${escapeForJs(userId)}', '${escapeForJs(userName)}')")
            activity.applyMicStatus(MicStatus.HOME)
            activity.runScriptOnUiThread("gRewardListResult('" + escapeForJs(activity.buildLoginCountText(activity)) + "')")
        } else {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
        }
    }
}
