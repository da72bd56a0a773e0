package app.bridge

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task

/**
 * PasswordResetListener
 * - Firebase 작업의 완료/실패 결과를 콜백을 통해 전달하는 리스너 클래스입니다.
 * - `kind`에 따라 실패 시 전달되는 메시지가 달라집니다.
 */
class PasswordResetListener(
    private val callback: (Boolean, String?) -> Unit,
    val kind: Int
) : OnCompleteListener<Void?>, OnFailureListener {

    /**
     * 비밀번호 재설정 요청 작업이 완료되었을 때 호출됩니다.
     * @param task 비밀번호 재설정 요청 작업 결과를 담고 있는 Task 객체
     */
    override fun onComplete(task: Task<Void?>) {
        // 작업 성공 여부에 따라 콜백 호출
        if (task.isSuccessful()) {
            callback(true, "비밀번호 재설정 이메일이 전송되었습니다.")
        } else {
            // If the task has no exception, the safe call yields null and the message ends with
            // the text "null".
            callback(false, "비밀번호 재설정에 실패했습니다: ${task.getException()?.message}")
        }
    }

    /**
     * 작업 중 실패가 발생했을 때 호출됩니다.
     * @param e 발생한 예외
     */
    override fun onFailure(e: Exception) {
        // 작업 종류에 따른 실패 메시지로 콜백 호출
        when (kind) {
            // kind only picks the failure message here. onComplete ignores it, and only kind 2
            // also logs the exception.
            0 -> callback(false, "이메일 찾기 실패: ${e.message}")
            1 -> callback(false, "추가 정보 저장 실패: ${e.message}")
            2 -> {
                Log.e("FBUtils", "데이터 추가 실패", e)
                callback(false, "게시물 등록 실패: ${e.message}")
            }
            else -> callback(false, "비밀번호 재설정 실패: ${e.message}")
        }
    }
}
