package testing

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Looper
import android.speech.RecognitionService
import android.speech.tts.Voice
import android.webkit.ValueCallback
import android.webkit.WebView
import app.bridge.WebMenuBridge
import com.cyberex.ibestie.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWebView
import java.util.Locale

/** Keeps every script the app runs on the page, not only the last one. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // The script is recorded before the base shadow handles it, so lastEvaluatedJavascript and
        // its callback still work.
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * The list is shared by every WebView, so it holds scripts across a recreate; only start
         * clears it.
         */
        val scripts = mutableListOf<String>()
    }
}

/** Plays the host's part: starts the app from the manifest, hands page calls to its bridge. */
object AppHarness {
    val scripts get() = RecordingWebView.scripts
    lateinit var controller: ActivityController<MainActivity>

    /** Starts MainActivity on a device with a speech recognizer and US English TTS, the mic permission granted or not. */
    fun start(granted: Boolean = true): MainActivity {
        FirebaseAuth.reset(); FirebaseDatabase.reset(); FirebaseFirestore.reset()
        scripts.clear()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Without granted, the app has to ask for the permission, and answerPermission supplies
        // the answer.
        if (granted) app.grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognizer = ComponentName("com.example.speech", "com.example.speech.Recognizer")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addServiceIfNotPresent(recognizer)
        // A service is registered for the recognition interface so that the app can create a
        // speech recognizer.
        packages.addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        ShadowTextToSpeech.addVoice(Voice("en-us-x-female", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, setOf()))
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        return activity
    }

    /** Answers the app's pending permission request, as the system's permission dialog does. */
    fun answerPermission(activity: MainActivity, granted: Boolean) {
        // This takes the permission request the activity started. The permission is granted before
        // the result is delivered, so that permission checks made while handling it see the new
        // state.
        val request = shadowOf(activity).nextStartedActivityForResult
        if (granted) shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.RECORD_AUDIO))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
        settle()
    }

    /** The page calling Android.callNativeWebMenu(menu, value1, value2, value3, value4). */
    fun call(activity: MainActivity, menu: String, vararg values: String) {
        // Pads the values to four with "", e.g. ("on") gives ["on", "", "", ""]. More than four
        // values give a negative size, which throws.
        val v = values.toList() + List(4 - values.size) { "" }
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as WebMenuBridge
        bridge.callNativeWebMenu(menu, v[0], v[1], v[2], v[3])
        settle()
    }

    /** The last phone verification code, which the Auth stand-in logs instead of sending it. */
    fun sentCode() = ShadowLog.getLogsForTag("PhoneAuth").last().msg.takeLast(6)

    /** Lets the main looper and background work come to rest. */
    fun settle(quietMillis: Long = 300) {
        // Runs the main looper every 20 ms until quietMillis of wall-clock time pass with no new
        // script; each new script restarts the wait. With the default 300, a script at 100 ms ends
        // it no sooner than 400 ms.
        var quietSince = System.currentTimeMillis()
        var seen = scripts.size
        while (System.currentTimeMillis() - quietSince < quietMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            if (scripts.size != seen) {
                seen = scripts.size
                quietSince = System.currentTimeMillis()
            }
            Thread.sleep(20)
        }
    }
}
