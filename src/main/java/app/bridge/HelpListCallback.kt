/*
 * Turns a three-argument result callback into work on the activity. Kind 0 forwards sign-in
 * results to LoginRewardTask on the UI thread; any other kind sends a help list to the page or
 * logs the failure.
 */
package app.bridge

import android.util.Log

import com.cyberex.ibestie.MainActivity

import signin.SignInOutcome

class HelpListCallback(val activity: MainActivity, val kind: Int) : Function3<Boolean, String?, Any?, Unit> {
    override fun invoke(isSuccess: Boolean, errorMsg: String?, dataList: Any?) {
        when (kind) {
            0 -> activity.runOnUiThread(LoginRewardTask(isSuccess, dataList as SignInOutcome?, activity, errorMsg))
            else -> {
                val list = dataList as List<*>?
                val text: String
                if (isSuccess && list != null) {
                    // Summaries are joined with "|||", so two posts give "A|||B"; escapeForJs also
                    // escapes backticks and $, so the text fits the script's template literal.
                    text = list.joinToString("|||", transform = { FormatFunction.POST_SUMMARY(it) as String })
                    Log.d("** 디버그 **", "도움말 목록: $text")
                    val script = "gHelpListResult(`${escapeForJs(text)}`);"
                    activity.runScriptOnUiThread(script)
                } else {
                    text = "도움말 목록 조회 실패: $errorMsg"
                    Log.d("** 디버그 **", text)
                }
            }
        }
    }
}
