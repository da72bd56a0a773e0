/*
 * Runs one SpeechController action, chosen by an integer code, when posted to a main-thread
 * Handler, so stops and delayed restarts happen there. Stopping clears the microphone flag, halts
 * the recognizer, gives back audio focus and drops every pending handler callback. Restart actions
 * check ttsSpeaking, and most also check microphoneIsActive, when they run rather than when they
 * are posted.
 */
package unnamed

import android.util.Log

/**
 * Any code outside 0 to 5, including 6, takes the else branch and resumes listening.
 */
internal const val RUNNABLE_STOP_LISTENING = 0
internal const val RUNNABLE_RESTART_LISTENING = 1
internal const val RUNNABLE_START_SPEAKING = 2
internal const val RUNNABLE_STOP_SPEAKING = 3
internal const val RUNNABLE_ERROR_RESTART = 4
internal const val RUNNABLE_TIMEOUT_RESTART = 5
internal const val RUNNABLE_RESUME_LISTENING = 6

/**
 * Runnable 구현 클래스: 정수 타입으로 동작 식별
 */
internal class SpeechRunnable(
    private val owner: SpeechController,
    private val actionType: Int
) : Runnable {

    override fun run() {
        when (actionType) {
            RUNNABLE_STOP_LISTENING -> {
                // 리스너 중지
                try {
                    // Cleared before stopping so queued restarts, which test this flag, skip
                    // restarting.
                    owner.microphoneIsActive = false
                    owner.recognizer?.apply {
                        stopListening()
                        cancel()
                    }
                    owner.focusRequest?.let { owner.audioManager.abandonAudioFocusRequest(it) }

                    // 핸들러 정리
                    owner.handler.removeCallbacksAndMessages(null)

                    owner.isListening = false
                    // SpeechController.stopListening also reports false, so observers may see it
                    // twice.
                    owner.onStatusChanged(false)
                } catch (e: Exception) {
                    Log.e("SpeechStatus", "마이크 중지 중 오류", e)
                }
            }
            RUNNABLE_RESTART_LISTENING -> {
                // 인식기 재시작
                if (!owner.ttsSpeaking) {
                    // startRecognizer sets microphoneIsActive itself and needs hasPermission, so
                    // only ttsSpeaking is tested here.
                    owner.startRecognizer()
                }
            }
            // Posts a further stop runnable through stopListening instead of stopping directly.
            RUNNABLE_START_SPEAKING -> {
                // 음성 입력 중지
                owner.stopListening()
            }
            RUNNABLE_STOP_SPEAKING -> {
                // 음성 입력 재개
                if (!owner.ttsSpeaking) {
                    owner.startRecognizer()
                }
            }
            RUNNABLE_ERROR_RESTART -> {
                // 에러 발생 후 재시작
                if (owner.microphoneIsActive && !owner.ttsSpeaking) {
                    Log.d("SpeechDebug", "클라이언트 에러 후 일반 재시작")
                    // Reuses the existing recognizer and focus request.
                    owner.startListening()
                }
            }
            RUNNABLE_TIMEOUT_RESTART -> {
                // 타임아웃/노매치 에러 후 재시작
                if (owner.microphoneIsActive && !owner.ttsSpeaking) {
                    Log.d("SpeechDebug", "타임아웃/노매치 후 재시작")
                    owner.startListening()
                }
            }
            else -> {
                // 결과 처리 후 재시작
                if (owner.microphoneIsActive && !owner.ttsSpeaking) {
                    owner.startListening()
                }
            }
        }
    }
}
