/*
 * Replays a file of scripted host events against a real MainActivity and prints everything the app
 * did after each one. The app is started through AppHarness, the page is reported loaded, and then
 * each line is sent either to a helper or, as a plain page call, to AppHarness.call. After every
 * line, settle waits for the app to go quiet and report prints only what is new since the last
 * report: log lines, page scripts, toasts, started intents and clipboard changes. The printed
 * counters and the clipboard copy are kept on the instance, so successive reports never print the
 * same item twice.
 */
package launcher

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import com.cyberex.ibestie.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.RecordingWebView

/**
 * Starts the app as Android does and plays the host's part for a file of calls, one a line:
 *   menu|value1|value2|value3|value4   a call of the page to Android.callNativeWebMenu
 *                                     ({sms} stands for the last phone code that the Auth stand-in logged)
 *   !permission grant|deny            answers the app's permission request
 *   !restart                          the app is closed and started again
 *   !pageloaded                       the WebView reports that the page has (re)loaded
 *   !say text                         a person speaks the text to the current recognizer
 *   !recognizer-error code            the recognizer reports error code (SpeechRecognizer.ERROR_*)
 *   !tts ready|start|done             the TTS engine is ready / starts / finishes an utterance
 *   !wait millis                      time passes
 *   !back [popup]                     the back key is pressed; the page answers whether a popup is open
 *   !state                            prints the screen state
 * Run: mvn test -Dtest=AppLauncher -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppLauncher {
    /**
     * These count the scripts, toasts and log lines already printed. report prints only the
     * entries past them and then moves them up.
     */
    private var printedScripts = 0
    private var printedToasts = 0
    private var printedLogs = 0
    /**
     * The clipboard text as last printed, so that only changes get printed.
     */
    private var clip = ""

    @Test
    fun run() {
        // The microphone permission is granted only when the system property granted is "true".
        var activity = AppHarness.start(granted = System.getProperty("granted") == "true")
        println("loaded URL: ${shadowOf(activity.webView).lastLoadedUrl}")
        // The initial page load is reported with the URL that was actually loaded.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, shadowOf(activity.webView).lastLoadedUrl)
        println("=== start")
        report(activity)
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("=== $line")
            // Appending "" gives a line with no space an empty rest, e.g. "!restart" gives
            // ("!restart", "").
            val (word, rest) = (line.split(" ", limit = 2) + "").let { it[0] to it[1] }
            when (word) {
                "!permission" -> AppHarness.answerPermission(activity, rest == "grant")
                "!restart" -> activity = AppHarness.controller.recreate().get()
                "!pageloaded" -> shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "")
                "!say" -> say(rest)
                "!recognizer-error" -> recognizer()?.triggerOnError(rest.toInt())
                "!tts" -> tts(activity, rest)
                "!wait" -> ShadowLooper.idleMainLooper(rest.toLong(), java.util.concurrent.TimeUnit.MILLISECONDS)
                "!back" -> back(activity, rest == "popup")
                "!state" -> println("screen state: ${activity.currentScreenState.value}")
                else -> (if ("{sms}" in line) line.replace("{sms}", AppHarness.sentCode()) else line).split("|").let { AppHarness.call(activity, it[0], *it.drop(1).toTypedArray()) }
            }
            // Waits until 1500 ms pass with no new page script, so that delayed or background work
            // lands before the report.
            AppHarness.settle(1500)
            report(activity)
        }
    }

    /** Presses back and answers the page's popup question through the callback that the app gave. */
    private fun back(activity: MainActivity, popup: Boolean) {
        activity.onBackPressed()
        // The callback is null when the app evaluated no script, and then nothing is answered.
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback?.onReceiveValue(popup.toString())
        report(activity)
        println("  activity finishing: ${activity.isFinishing}")
    }

    private fun recognizer() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }

    private fun say(text: String) {
        // The message is printed, and the line does nothing, when no recognizer exists.
        val shadow = recognizer() ?: return println("(no recognizer is listening)")
        shadow.triggerOnReadyForSpeech(Bundle())
        val words = text.split(" ")
        // Partial results grow a word at a time, e.g. "hi there" gives "hi" and then "hi there",
        // before end of speech and the final result.
        for (n in 1..words.size) {
            val partial = Bundle()
            partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(words.take(n).joinToString(" ")))
            shadow.triggerOnPartialResults(partial)
        }
        shadow.triggerOnEndOfSpeech()
        val results = Bundle()
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        shadow.triggerOnResults(results)
    }

    private fun tts(activity: MainActivity, event: String) {
        val shadow = shadowOf(activity.micUtils.tts)
        when (event) {
            "ready" -> shadow.onInitListener.onInit(TextToSpeech.SUCCESS)
            "start" -> shadow.utteranceProgressListener.onStart("gptResponse")
            else -> shadow.utteranceProgressListener.onDone("gptResponse")
        }
    }

    private fun report(activity: MainActivity) {
        val logs = ShadowLog.getLogs()
        logs.drop(printedLogs).forEach { println("  log ${it.tag}: ${it.msg}") }
        printedLogs = logs.size
        AppHarness.scripts.drop(printedScripts).forEach { println("  page <- $it") }
        printedScripts = AppHarness.scripts.size
        val toasts = ShadowToast.shownToastCount()
        if (toasts > printedToasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        printedToasts = toasts
        // Started intents are drained until none are left, and each is printed with its extras.
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  intent: $it ${it.extras?.keySet()?.associateWith { k -> it.extras?.get(k) }}") }
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty or missing clip counts as "".
        val text = clipboard.primaryClip?.getItemAt(0)?.text?.toString() ?: ""
        if (text != clip) println("  clipboard: $text")
        clip = text
    }
}
