/*
 * Turns an exception from the chat flow into log output and a chat message. The exception type
 * selects a log label: network, configuration, timeout or unknown. The full stack trace is logged,
 * and an apology carrying the exception's message is appended to the page.
 */
package app.bridge

import android.util.Log
import com.cyberex.ibestie.MainActivity
import java.io.PrintWriter
import java.io.IOException
import java.io.StringWriter
import java.util.concurrent.TimeoutException

class ReportGptError(
    private val error: Exception,
    private val activity: MainActivity
) {
    fun run() {
        val errorMsg = when (error) {
            is IOException -> "네트워크 오류: ${error.message}"
            is IllegalStateException -> "설정 오류: ${error.message}"
            is TimeoutException -> "요청 시간 초과"
            else -> "알 수 없는 오류: ${error.message}"
        }
        Log.d("** 디버그 **", "GPT API 오류 발생: $errorMsg")
        val stackTrace = StringWriter()
        val printWriter = PrintWriter(stackTrace)
        error.printStackTrace(printWriter)
        // Flushing before reading ensures the whole trace is in the StringWriter.
        printWriter.flush()
        Log.d("** 디버그 **", "상세 오류: $stackTrace")
        // errorMsg only goes to the log; the user sees the raw error.message, which reads "null"
        // when the exception has none.
        val reply = "죄송합니다. 응답을 받아오는 중 문제가 발생했습니다.\n${error.message}"
        activity.runScriptOnUiThread("appendMessage(`${reply.escapeForTemplateLiteral()}`);")
    }
}
