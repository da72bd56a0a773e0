package app.bridge

import android.app.Activity
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

/**
 * 전화번호 인증과 관련된 콜백 메소드들을 제공하는 클래스
 */
class PhoneVerificationCallbacks(
    private val activity: Activity,
    private val errorCallback: (String) -> Unit,
    private val codeSentCallback: () -> Unit
) : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

    /**
     * 인증 코드가 전송되었을 때 호출됩니다.
     * @param verificationId 인증 ID
     * @param token 인증에 사용되는 토큰 객체(강제 재전송 등에서 사용)
     */
    override fun onCodeSent(
        verificationId: String, token: PhoneAuthProvider.ForceResendingToken
    ) {
        // 인증 ID 저장 및 콜백 호출
        AppSession.verificationId = verificationId
        println("인증번호가 전송되었습니다!")
        // verificationId is stored in AppSession before codeSentCallback runs, so the callback can
        // read it.
        codeSentCallback()
    }

    /**
     * 자동 인증이 완료되었을 때 호출됩니다.
     * @param credential 완료된 인증 정보
     */
    override fun onVerificationCompleted(credential: PhoneAuthCredential) {
        println("자동 인증 완료!")
        // LOGIN_STATUS casts its argument to Boolean, which matches the isSuccessful value that
        // TaskCallbackListener.onComplete passes. The kind 3 has no effect on behavior.
        // Registering with activity ties the listener to the activity lifecycle, and the Task API
        // removes it when the activity stops.
        FirebaseAuth
            .getInstance()
            .signInWithCredential(credential)
            .addOnCompleteListener(
                activity,
                TaskCallbackListener(FormatFunction.LOGIN_STATUS, 3)
            )
    }

    /**
     * 인증이 실패했을 때 호출됩니다.
     * @param e 인증 실패 시 발생한 예외
     */
    override fun onVerificationFailed(e: FirebaseException) {
        // 인증 실패 원인에 따른 오류 메시지 생성
        val errorStatusMsg: String = when (e) {
            is FirebaseAuthInvalidCredentialsException -> "잘못된 전화번호 형식입니다."
            is FirebaseTooManyRequestsException -> "너무 많은 인증 시도가 있었습니다. 나중에 다시 시도해주세요."
            else -> "인증번호 전송에 실패했습니다: ${e.message}"
        }
        // Only the mapped message is forwarded. The exception object itself is not passed on.
        errorCallback(errorStatusMsg)
    }

}
