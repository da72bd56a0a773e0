package app.bridge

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
        val activity = activity
        if (success) {
            val outcome = user as SignInOutcomeImpl?
            val str = outcome?.let { it.account.userId }
            val str2 = outcome?.let { it.account.userName }
            // Logins are counted per month under the key prefix + "yyyyMM"
            val format = SimpleDateFormat("yyyyMM", Locale.getDefault()).format(Date())
            val sharedPreferences = activity.getSharedPreferences(activity.prefsName, 0)
            // A missing month key counts as 0, so the first login of a month stores 1.
            val monthlyCount = sharedPreferences.getInt(activity.monthlyLoginCountPrefix + format, 0) + 1
            activity.getSharedPreferences(activity.prefsName, 0).edit().putInt(activity.monthlyLoginCountPrefix + format, monthlyCount).apply()
            activity.runScriptOnUiThread("gSetLogin('${escapeForJs(str)}', '${escapeForJs(str2)}')")
            // The login state is pushed to the page before the reward count script runs.
            activity.applyMicStatus(MicStatus.HOME)
            activity.runScriptOnUiThread("gRewardListResult('" + escapeForJs(activity.buildLoginCountText(activity)) + "')")
        } else {
            Toast.makeText(activity, message, 0).show()
        }
    }
}
