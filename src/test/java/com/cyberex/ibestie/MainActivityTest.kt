package com.cyberex.ibestie

import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.AppHarness.call
import testing.AppHarness.scripts
import testing.RecordingWebView

/** Start, voice and the activity's life. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    /**
     * Each log line under the tag SpeechDebug that contains "[A2]" counts as one start of
     * listening.
     */
    private fun listenStarts() = ShadowLog.getLogsForTag("SpeechDebug").count { it.msg.contains("[A2]") }
    /**
     * This follows the most recently created recognizer, so it picks up a replacement recognizer
     * without any change to the tests.
     */
    private fun recognizer() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * idleFor advances the main looper's clock by millis and runs every task that falls due within
     * that time.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun startWithPermissionLoadsThePageAndOnlySetsTheFlag() {
        val activity = AppHarness.start(granted = true)
        assertEquals("file:///android_asset/www/index.html", shadowOf(activity.webView).lastLoadedUrl)
        assertTrue(activity.micUtils.hasPermission)
        // With the permission already granted, no request is made and listening does not start on
        // its own.
        assertEquals(null, shadowOf(activity).lastRequestedPermission)
        assertEquals(0, listenStarts())
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "")
        // The page finishing its load pushes an empty profile, both fields ''.
        assertEquals("javascript:gUpdateProfile('','');", scripts.last())
    }

    @Test
    fun permissionAnswerSwitchesTheMic() {
        val denied = AppHarness.start(granted = false)
        // Answering "denied" leaves the permission off and tells the page the mic is off.
        AppHarness.answerPermission(denied, false)
        assertFalse(denied.micUtils.hasPermission)
        assertEquals("gSetMicStatus('off');", scripts.last())
        val activity = AppHarness.start(granted = false)
        // Answering "granted" starts listening exactly once and reports the mic as on.
        AppHarness.answerPermission(activity, true)
        assertTrue(activity.micUtils.microphoneIsActive)
        assertEquals(1, listenStarts())
        assertEquals("gSetMicStatus('on');", scripts.last())
    }

    @Test
    fun audioCommandStartsAndStopsListening() {
        val activity = AppHarness.start()
        call(activity, "audio", "on")
        assertTrue(activity.micUtils.microphoneIsActive)
        // A single "on" command sends the on status to the page twice.
        assertEquals(listOf("gSetMicStatus('on');", "gSetMicStatus('on');"), scripts)
        call(activity, "audio", "off")
        assertFalse(activity.micUtils.microphoneIsActive)
        val audio = shadowOf(activity.getSystemService(AudioManager::class.java))
        // Turning audio off gives back the same audio focus request that was taken when listening
        // started.
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        assertEquals("gSetMicStatus('off');", scripts.last())
    }

    @Test
    fun speechReachesThePageAndListeningGoesOn() {
        val activity = AppHarness.start()
        call(activity, "audio", "on")
        recognizer().triggerOnPartialResults(results("hello"))
        recognizer().triggerOnPartialResults(results("hello world"))
        recognizer().triggerOnEndOfSpeech()
        // The partial results are only sent when speech ends and queued tasks run, and the text
        // sent is the latest partial, "hello world".
        idle(0)
        assertEquals("sendMessage(`hello world`)", scripts.last())
        recognizer().triggerOnResults(results("hello world"))
        // Final results restart listening within 50 ms, which makes the second start.
        idle(50)
        assertEquals(2, listenStarts())
    }

    @Test
    fun recognizerErrorsRestartAsTheirKindSays() {
        val activity = AppHarness.start()
        call(activity, "audio", "on")
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // After NO_MATCH, the restart comes at exactly 300 ms: at 299 ms there is still one start,
        // and at 300 ms there are two.
        idle(299); assertEquals(1, listenStarts())
        idle(1); assertEquals(2, listenStarts())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT)
        // After ERROR_CLIENT, the restart waits 1000 ms.
        idle(999); assertEquals(2, listenStarts())
        idle(1); assertEquals(3, listenStarts())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        // ERROR_NETWORK brings no restart within 2 seconds.
        idle(2000); assertEquals(3, listenStarts())
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Audio off cancels the restart that NO_MATCH scheduled, and a later timeout error
        // restarts nothing either.
        call(activity, "audio", "off")
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        idle(2000); assertEquals(3, listenStarts())
    }

    @Test
    fun ttsPausesListeningAndAFreshRecognizerFollows() {
        val activity = AppHarness.start()
        val tts = shadowOf(activity.micUtils.tts)
        // A successful TTS init selects US English and the voice registered by AppHarness.start.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(Locale.US, tts.currentLanguage)
        assertEquals("en-us-x-female", tts.currentVoice.name)
        call(activity, "audio", "on")
        val first = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        tts.utteranceProgressListener.onStart("gptResponse")
        // When the response starts being spoken, the mic turns off and ttsSpeaking is set.
        idle(0)
        assertTrue(activity.micUtils.ttsSpeaking)
        assertFalse(activity.micUtils.microphoneIsActive)
        tts.utteranceProgressListener.onDone("gptResponse")
        idle(0)
        assertTrue(activity.micUtils.microphoneIsActive)
        // When speaking is done, listening resumes on a newly created recognizer rather than the
        // first one.
        assertTrue(first !== ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun pauseStopsTheMic() {
        val activity = AppHarness.start()
        call(activity, "audio", "on")
        AppHarness.controller.pause()
        // settle lets the work queued by pause finish before the checks run.
        AppHarness.settle()
        assertFalse(activity.micUtils.microphoneIsActive)
        assertEquals("gSetMicStatus('off');", scripts.last())
    }

    @Test
    fun backClosesAPopupOrLeavesOnTheSecondPress() {
        val activity = AppHarness.start()
        val web = shadowOf(activity.webView)
        // Each back press first asks the page whether a popup is open; the answer arrives through
        // the evaluate callback.
        activity.onBackPressed()
        assertEquals("javascript:window.gIsPopupShow()", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // The answer "true" only closes the popup.
        assertEquals("javascript:gClosePopup()", web.lastEvaluatedJavascript)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // The first "false" shows the system_3 toast and keeps the activity open.
        assertEquals(activity.getString(R.string.system_3), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // A second press that also gets "false" finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
