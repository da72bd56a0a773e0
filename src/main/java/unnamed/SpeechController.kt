package unnamed

import audio.AudioFocusRequestBuilder

import android.content.Context
import android.content.Intent
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * 음성 입출력 제어를 담당하는 클래스
 * - 음성 인식 처리
 * - TTS 음성 출력 처리
 * - 오디오 포커스 관리
 */
class SpeechController(
    private val context: Context,
    onPartialResult: (String) -> Unit,
    val onResult: (String) -> Unit,
    val onStatusChanged: (Boolean) -> Unit
) {
    // 음성 인식 관련 변수
    var recognizer: SpeechRecognizer? = null
    /**
     * Must be set by the caller; startRecognizer does nothing while it is false.
     */
    var hasPermission = false
    /**
     * microphoneIsActive means restarts should continue; isListening follows the recognizer
     * session callbacks.
     */
    var microphoneIsActive = false
    var isListening = false

    // TTS 관련 변수
    var ttsSpeaking = false
    /**
     * Initialization is asynchronous; language, voice and utterance listener are set later in
     * TtsInitListener.
     */
    val tts = TextToSpeech(context, TtsInitListener(this))

    // 오디오 관련 변수
    internal val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /** Kept so a restart asks again with the same request and stop or release can give it back. */
    internal var focusRequest: AudioFocusRequest? = null
    /** Restarts after recognizer errors and results are posted here, so stopping can remove them. */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Captured at construction and restored in release, because startListening mutes this stream.
     */
    private val savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM)

    // 인식된 텍스트 저장 변수
    var recognizedText = ""
    
    // 이전 인식 결과 저장
    var pendingText = ""
    
    /**
     * Restores the saved system volume and gives back audio focus, then tears down the recognizer
     * and TTS; tts is unusable afterwards.
     */
    fun release() {
        audioManager.setStreamVolume(
            AudioManager.STREAM_SYSTEM,
            savedVolume,
            0
        )
        focusRequest?.let { audioManager.abandonAudioFocusRequest(it) }

        // 음성 인식기 정리
        recognizer?.apply {
            stopListening()
            cancel()
            destroy()
        }
        recognizer = null

        // TTS 정리
        tts.stop()
        tts.shutdown()
    }
    

    /**
     * Mutes system sounds, requests audio focus and starts the current recognizer, if any.
     * Exceptions are logged, not thrown.
     */
    fun startListening() {
        try {
            Log.d("SpeechDebug", "[A1]startListening 시작")

            // 시스템 볼륨 음소거
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0)

            // 음성 인식 인텐트 설정
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                // 음성 입력 모델 설정
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // 언어 설정
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
                // 부분 결과 활성화
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                // 최대 결과 수 설정
                putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                // 음성 입력 완료까지 대기 시간 (60초)
                putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 60000)
                // 침묵 대기 시간 (60초)
                putExtra("android.speech.extras.SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS", 60000)
                // 최소 발화 시간 설정
                putExtra("android.speech.extras.SPEECH_INPUT_MINIMUM_LENGTH_MILLIS", 600000)
                // 받아쓰기 모드
                putExtra("android.speech.extra.DICTATION_MODE", true)
                // 오프라인 모드 우선
                putExtra("android.speech.extra.PREFER_OFFLINE", true)
                // 비프음 없애기
                putExtra("android.speech.extra.NO_BEEP", true)
            }

            // 오디오 포커스 요청
            val audioFocusRequest = focusRequest ?: AudioFocusRequestBuilder.configure(AudioFocusRequestBuilder.create())
                .setOnAudioFocusChangeListener(AudioFocusListener())
                .build()
            focusRequest = audioFocusRequest
            // A denied focus request is only logged; listening is started regardless.
            val result = audioManager.requestAudioFocus(audioFocusRequest)
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.d("SpeechDebug", "오디오 포커스 획득 성공")
            } else {
                Log.e("SpeechDebug", "오디오 포커스 획득 실패")
            }

            recognizer?.startListening(intent)
            Log.d("SpeechDebug", "[A2]startListening 요청 완료")
        } catch (e: Exception) {
            Log.e("SpeechDebug", "startListening 실패", e)
        }
    }

    /**
     * Refused while TTS speaks or without permission; otherwise replaces any recognizer with a new
     * one and starts listening.
     */
    fun startRecognizer() {
        if (ttsSpeaking) {
            Log.d("SpeechDebug", "TTS가 말하는 중이라 마이크 시작 불가")
            return
        }
        
        Log.d("SpeechDebug", "마이크 시작 시도: 권한=$hasPermission")
        
        if (hasPermission) {
            try {
                if (recognizer != null) {
                    Log.d("SpeechDebug", "이전 인스턴스 정리")
                    // Each start uses a fresh recognizer; the previous instance is destroyed
                    // first.
                    recognizer?.destroy()
                    recognizer = null
                }
                
                if (SpeechRecognizer.isRecognitionAvailable(context)) {
                    recognizer = SpeechRecognizer.createSpeechRecognizer(context)
                    recognizer?.setRecognitionListener(SpeechRecognitionListener(this))
                    Log.d("SpeechDebug", "리스너 설정 완료")
                        
                        microphoneIsActive = true
                        onStatusChanged(true)
                        startListening()
                } else {
                    Log.e("SpeechDebug", "음성 인식을 사용할 수 없음")
                }
            } catch (e: Exception) {
                Log.e("SpeechDebug", "마이크 시작 실패", e)
                // Any failure during setup reports the microphone as off.
                microphoneIsActive = false
                onStatusChanged(false)
            }
        }
    }
    
    /**
     * The stop itself runs later on the main looper; onStatusChanged(false) fires here immediately
     * and again when it runs.
     */
    fun stopListening() {
        Log.d("SpeechStatus", "마이크 중지 시도")
        try {
            Handler(Looper.getMainLooper()).post(SpeechRunnable(this, RUNNABLE_STOP_LISTENING))
        } catch (e: Exception) {
            Log.e("SpeechStatus", "마이크 중지 중 오류", e)
        } finally {
            onStatusChanged(false)
        }
    }

}
