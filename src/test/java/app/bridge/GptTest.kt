/*
 * Exercises the GPT paths of the activity against a local MockWebServer whose URL is passed
 * through the gpt.url system property. Each test queues chat-completions bodies with reply. It
 * then either calls the page's callGPT command and waits for the resulting script, or runs
 * GptChatFlow on an IO coroutine while the main looper is pumped. Assertions cover the screen set
 * from the detected intent, page scripts, played tones, spoken text and the server's request
 * count.
 */
package app.bridge

import android.media.ToneGenerator
import app.MicAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import android.content.res.Resources
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.util.ReflectionHelpers
import testing.AppHarness
import testing.AppHarness.call
import testing.AppHarness.scripts
import testing.RecordingWebView

/** Screens, callGPT and GptChatFlow against a mock chat-completions server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class GptTest {
    /**
     * Declared before activity, so the server runs and gpt.url is set before the activity starts.
     */
    private val server = MockWebServer().also {
        it.start()
        System.setProperty("gpt.url", it.url("/v1/chat/completions").toString())
    }
    private val activity = AppHarness.start()

    /**
     * Every test instance owns a server, so the property and server are torn down after each test.
     */
    @After
    fun stop() {
        System.clearProperty("gpt.url")
        server.shutdown()
    }

    private fun reply(content: String) {
        // Wraps the content as the assistant message of a single choice, the shape
        // GPTUtils.ChatResponse maps.
        val message = JSONObject().put("role", "assistant").put("content", content)
        val choice = JSONObject().put("message", message)
        server.enqueue(MockResponse().setBody(JSONObject().put("choices", JSONArray().put(choice)).toString()))
    }

    /** GptChatFlow switches to the main thread, so it runs in the background while the looper turns. */
    private fun runFlow() {
        val job = CoroutineScope(Dispatchers.IO).launch { GptChatFlow("hi", activity).run() }
        // Pumps the main looper in 50 ms steps until the coroutine finishes, letting the flow's
        // main-thread work run. Blocking the test thread on the job would stall it.
        while (!job.isCompleted) AppHarness.settle(50)
    }

    /** callGPT answers from a background thread: waits for the page script it ends in. */
    private fun ask(text: String) {
        val before = scripts.size
        call(activity, "callGPT", text)
        // Allows up to 200 steps of 50 ms, about 10 s of looper time. Steps after the first new
        // script do nothing.
        repeat(200) { if (scripts.size == before) AppHarness.settle(50) }
    }

    private fun lastTone() = ShadowToneGenerator.getPlayedTones().last().type()

    @Test
    fun callGptSetsTheScreenAndShowsTheSpeech() {
        reply("""{"detect_intents": "MedicationManagement", "speech": "It's time\nfor your pills", "needs_confirmation": "false"}""")
        ask("약 먹을 시간이야")
        // The body carries the instruction's closing "User: " directly followed by the spoken
        // text.
        assertTrue(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!.body.readUtf8().contains("User: 약 먹을 시간이야"))
        assertEquals(MicAction.MEDICATION, activity.currentScreenState.value)
        // The apostrophe and the newline reach the page escaped for a single-quoted JavaScript
        // string.
        assertEquals("gappendBubble('system', 'It\\'s time\\nfor your pills');", scripts.last())
        reply("""{"detect_intents": "General"}""")
        ask("hello")
        // A General intent without speech returns to MAIN and sends the activity's default script.
        assertEquals(MicAction.MAIN, activity.currentScreenState.value)
        assertEquals(com.cyberex.ibestie.MainActivity.DEFAULT_SCRIPT, scripts.last())
        call(activity, "logout")
        assertEquals(MicAction.LOGIN, activity.currentScreenState.value)
    }

    @Test
    fun callGptConfirmationAndErrorsPlayTheirSounds() {
        reply("""{"detect_intents": "ScheduleManagement", "speech": "Add it?", "needs_confirmation": "true"}""")
        ask("add my appointment")
        assertEquals(MicAction.SCHEDULE, activity.currentScreenState.value)
        // needs_confirmation "true" also stops the typing animation and plays the confirm tone.
        assertEquals("gappendBubble('system', 'Add it?');gstopTypingAnimation();", scripts.last())
        assertEquals(ToneGenerator.TONE_PROP_ACK, lastTone())
        // An HTTP 500 ends in the fixed apology bubble and the error tone.
        server.enqueue(MockResponse().setResponseCode(500))
        ask("hello")
        assertEquals("gappendBubble('system','죄송합니다. 다시 한번 말씀해주시겠어요?');", scripts.last())
        assertEquals(ToneGenerator.TONE_PROP_NACK, lastTone())
    }

    @Test
    fun gptChatFlowSpeaksTheReplyOrReportsTheError() {
        // Backticks check escaping for the template literal that appendMessage receives.
        reply("Hello `there`")
        runFlow()
        assertEquals("Hello `there`", shadowOf(activity.micUtils.tts).lastSpokenText)
        assertTrue("appendMessage(`Hello \\`there\\``);" in scripts)
        // A blank reply counts as an empty response and is reported as an error.
        reply(" ")
        runFlow()
        assertEquals("appendMessage(`죄송합니다. 응답을 받아오는 중 문제가 발생했습니다.\n빈 응답이 반환되었습니다`);", scripts.last())
        // Key parts left empty: the key is the 19-character suffix alone.
        val resources = activity.resources
        // Swapping the activity's resources makes every string whose entry name starts with
        // BuildConfig_api_key read as empty, so only the key check changes.
        ReflectionHelpers.setField(activity, "mResources", object : Resources(resources.assets, resources.displayMetrics, resources.configuration) {
            override fun getString(id: Int) = if (getResourceEntryName(id).startsWith("BuildConfig_api_key")) "" else super.getString(id)
        })
        runFlow()
        assertEquals("appendMessage(`죄송합니다. 응답을 받아오는 중 문제가 발생했습니다.\nAPI 키가 올바르지 않습니다: 길이 19`);", scripts.last())
        // Only the first two flows reached the server; the third stopped at the key length check.
        assertEquals(2, server.requestCount)
    }
}
