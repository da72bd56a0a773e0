package app.bridge

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException

/**
 * TaskCallbackListener
 * - `OnSuccessListener`/`OnCompleteListener`의 결과를 콜백을 이용하여 전달하기 위해 사용되는 클래스입니다.
 * - `callback`은 작업 결과를 전달받을 함수를 저장합니다.
 */
class TaskCallbackListener<T>(
    private val callback: (Any?) -> Any?, // 콜백 함수를 저장하는 프로퍼티입니다.
    val kind: Int // 리스너 구분 값 (동작에는 영향 없음)
) : OnSuccessListener<T>, OnCompleteListener<T> {  // OnSuccessListener와 OnCompleteListener를 구현합니다.

    /**
     * 작업이 성공했을 때 호출됩니다.
     * @param result 작업 결과 값으로, 그대로 콜백 함수에 전달됩니다.
     */
    override fun onSuccess(result: T) {
        // onSuccess passes the raw task result, but onComplete passes only a Boolean.
        // FormatFunction.LOGIN_STATUS casts to Boolean, so it works only when this listener is
        // attached through addOnCompleteListener.
        callback(result) // 결과를 콜백 함수에 전달합니다.
    }

    /**
     * 작업이 완료되었을 때 호출됩니다.
     * @param task 완료된 작업(Task 객체)
     */
    override fun onComplete(task: Task<T>) {
        // 성공여부를 저장합니다.
        val isSuccess = task.isSuccessful

        // 작업이 성공하지 않은 경우의 처리를 담당하는 분기문입니다.
        if (!isSuccess) {
            // 작업이 실패한 경우, 실패 원인을 확인합니다.
            when (val exception = task.exception) {
                // 유효하지 않은 인증 코드로 인해 실패하였을 경우를 처리합니다.
                is FirebaseAuthInvalidCredentialsException -> {
                    // Invalid request
                    println("잘못된 인증 코드입니다.")
                }
            }
        }

        // 작업 성공 여부(isSuccess)를 콜백 함수에 전달합니다.
        callback(isSuccess)
    }
}
