package unnamed

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log

import util.SpeechTextUtils.logText
import util.SpeechTextUtils.mergeText

/**
 * 음성 인식 리스너 구현 클래스
 * SpeechController의 내부 상태에 접근하는 음성 인식 콜백을 구현합니다.
 */
internal class SpeechRecognitionListener(
    private val owner: SpeechController
) : RecognitionListener {

    /**
     * Both ready and speech-start set the flag, so either callback alone marks listening.
     */
    override fun onReadyForSpeech(params: Bundle?) {
        Log.d("SpeechDebug", "[C]음성 인식 준비 완료 - isListening: ${owner.isListening}, microphoneIsActive: ${owner.microphoneIsActive}")
        owner.isListening = true
    }

    override fun onBeginningOfSpeech() {
        Log.d("SpeechDebug", "[D]음성 인식 시작됨 - isListening: ${owner.isListening}, microphoneIsActive: ${owner.microphoneIsActive}")
        owner.isListening = true
    }

    override fun onRmsChanged(rmsdB: Float) {}

    override fun onBufferReceived(buffer: ByteArray?) {}

    /**
     * The only place recognized text is delivered to onResult.
     */
    override fun onEndOfSpeech() {
        Log.d("SpeechDebug", "[F]음성 입력 종료됨 - isListening: ${owner.isListening}")
        
        logText("[A최종직전-가공전] ${owner.recognizedText}")
        // Combines the last partial text with the previously kept text before delivery.
        owner.recognizedText = mergeText(owner.recognizedText, owner.pendingText)
        logText("[A최종] ${owner.recognizedText}")
        
        // Keeps the merged text so the next utterance merges onto it; onResults clears it.
        owner.pendingText = owner.recognizedText

        // 인식된 텍스트 전달 (인식기 재시작 없음)
        owner.onResult(owner.recognizedText)

        // 텍스트 초기화
        owner.recognizedText = ""

        owner.isListening = false
    }

    override fun onError(error: Int) {
        val errorMessage = when (error) {
            SpeechRecognizer.ERROR_AUDIO -> "오디오 에러"
            SpeechRecognizer.ERROR_CLIENT -> "클라이언트 에러"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "권한 없음"
            SpeechRecognizer.ERROR_NETWORK -> "네트워크 에러"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "네트워크 타임아웃"
            SpeechRecognizer.ERROR_NO_MATCH -> "인식 결과 없음"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "인식기 사용 중"
            SpeechRecognizer.ERROR_SERVER -> "서버 에러"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "음성 입력 시간 초과"
            else -> "알 수 없는 에러"
        }
        Log.e("SpeechDebug", "음성 인식 에러 발생: $errorMessage ($error)")

        // 상태 초기화
        owner.isListening = false

        // 에러 유형별 재시작
        when (error) {
            // Retries after 1 s; the runnable rechecks microphone and TTS state when it runs.
            SpeechRecognizer.ERROR_CLIENT -> {
                // 클라이언트 에러 - 음성 재개
                owner.handler.postDelayed(
                    SpeechRunnable(owner, RUNNABLE_ERROR_RESTART), 1000
                )
            }
            // Retries after 300 ms, only if the microphone is active and TTS is idle at this
            // moment; the runnable rechecks both when it runs.
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH -> {
                // 타임아웃이나 매칭 없음 - 계속 청취 (지속 모드)
                if (owner.microphoneIsActive && !owner.ttsSpeaking) {
                    owner.handler.postDelayed(
                        SpeechRunnable(owner, RUNNABLE_TIMEOUT_RESTART), 300
                    )
                }
            }
            // 기타 에러는 별도 복구 시도 없음
        }
    }

    /**
     * The results bundle is not read; the merged text is dropped and pending text cleared, so the
     * next utterance starts fresh.
     */
    override fun onResults(results: Bundle?) {
        Log.d("SpeechDebug", "[G]결과 완료")
        logText("[B최종직전-가공전] ${owner.recognizedText}")
        owner.recognizedText = mergeText(owner.recognizedText, owner.pendingText)
        logText("[B최종] ${owner.recognizedText}")
        owner.pendingText = ""
        owner.recognizedText = ""
        owner.isListening = false
        
        // 결과 수신 후 다시 청취 시작
        if (owner.microphoneIsActive && !owner.ttsSpeaking) {
            // Restarts after 50 ms; the runnable rechecks microphone and TTS state before
            // starting.
            owner.handler.postDelayed(
                SpeechRunnable(owner, RUNNABLE_RESUME_LISTENING), 50
            )
        }
    }

    /**
     * Keeps only the first match, replacing rather than appending to the previous partial.
     */
    override fun onPartialResults(partialResults: Bundle?) {
        val matches =
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
        if (!matches.isNullOrEmpty()) {
            // 부분 결과 저장
            owner.recognizedText = matches[0]
            Log.d("SpeechDebug", "[E]부분 인식 결과: ${owner.recognizedText}")
            // onResult는 호출하지 않음
        }
    }

    override fun onEvent(eventType: Int, params: Bundle?) {
        Log.d("SpeechDebug", "onEvent: type=$eventType, params=$params")
    }
}
