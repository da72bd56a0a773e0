/*
 * Finishes text-to-speech setup once the engine reports its init status. On success it sets US
 * English, picks a voice and attaches the utterance listener; on failure it only logs.
 */
package unnamed

import android.speech.tts.TextToSpeech
import android.util.Log

import java.util.Locale

/**
 * TTS 초기화 콜백 구현
 */
internal class TtsInitListener(
    private val owner: SpeechController
) : TextToSpeech.OnInitListener {

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // 지원되는 언어 확인 및 설정
            val result = owner.tts.setLanguage(Locale.US)
            // A missing or unsupported language is only logged; voice selection and listener setup
            // still run.
            if (result == TextToSpeech.LANG_MISSING_DATA ||
                result == TextToSpeech.LANG_NOT_SUPPORTED
            ) {
                Log.e("TTS", "영어가 지원되지 않습니다.")
            }

            // 가용한 음성 설정 (여성 음성 선택 시도)
            val voices = owner.tts.voices
            if (voices != null) {
                val usVoices = voices.filter { it.locale == Locale.US }
                val female = usVoices.firstOrNull { it.name.contains("female", ignoreCase = true) }
                // Prefers a US voice whose name contains "female" in any case, else the first US
                // voice; with none, the voice is left as it was.
                val selectedVoice = female ?: usVoices.firstOrNull()

                if (selectedVoice != null) {
                    owner.tts.voice = selectedVoice
                    Log.d("TTS", "음성 설정됨: ${selectedVoice.name}")
                }
            }

            // 발화 진행 리스너 설정
            owner.tts.setOnUtteranceProgressListener(SpeechUtteranceListener(owner))
        } else {
            Log.e("TTS", "TTS 초기화 실패")
        }
    }
}
