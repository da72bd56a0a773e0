package app.bridge

import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.QuerySnapshot

/**
 * Firebase 작업 결과를 처리하는 함수 클래스
 * - kind 0: 문서 추가 성공 처리
 * - kind 1: 전화번호로 계정(이메일) 찾기 결과 처리
 * - kind 2: 전화번호로 찾은 계정에 비밀번호 재설정 이메일 발송
 * - 그 외: 결과가 없는(Void) 작업의 성공 처리
 */
class AccountLookupFunction(
    private val callback: (Boolean, String?) -> Unit,
    private val kind: Int
) : (Any?) -> Any? {

    /**
     * p1 is cast according to kind without a type check, so a value of another type throws
     * ClassCastException. Results reach the caller only through callback.
     */
    override fun invoke(p1: Any?): Any {
        when (kind) {
            0 -> {
                /**
                 * Firestore 문서 추가 작업이 성공했을 때:
                 * - 추가된 문서 ID를 로그로 남기고 성공 메시지 콜백 호출
                 */
                val result = p1 as DocumentReference
                Log.d("FBUtils", "데이터 추가 성공: ${result.id}")
                // The new document ID goes into the user-facing message as well as the log.
                callback(true, "게시물이 등록되었습니다. (ID: ${result.id})")
            }
            1 -> {
                /**
                 * 전화번호로 계정 찾기 쿼리 완료 시의 처리 로직
                 * 전화번호 기반 사용자 검색이 완료되었을 때:
                 * - 검색 결과가 있으면: 마스킹된 이메일 반환
                 * - 검색 결과가 없으면: 오류 메시지 반환
                 */
                val querySnapshot = p1 as QuerySnapshot
                if (querySnapshot.isEmpty) {
                    // 전화번호에 해당하는 사용자가 없는 경우
                    callback(false, "해당 전화번호로 등록된 계정이 없습니다.")
                } else {
                    // 계정을 찾은 경우 이메일 마스킹 처리 후 반환
                    val document = querySnapshot.firstOrNull()!!
                    // Only the first document in the snapshot is used when several match.
                    val email: String? = document.getString("email")
                    if (email != null) {
                        // "@"로 나뉘지 않는 경우 이메일을 그대로 반환
                        var maskedEmail: String = email
                        val parts: List<String> = email.split("@")
                        // An address with no "@" or with more than one splits into a size other
                        // than 2, and it is returned unmasked.
                        if (parts.size == 2) {
                            /**
                             * 이메일 마스킹 로직 (개인정보 보호를 위해):
                             *
                             * 마스킹 규칙:
                             * - 1-2자: *[마지막 글자]@domain
                             * - 3-4자: [첫 글자]**[마지막 글자]@domain
                             * - 5자 이상: [앞 2글자]*(길이-3개)[마지막 글자]@domain
                             */
                            val localPart = parts[0]
                            val domainPart = parts[1]
                            val maskedLocal: String
                            // Example: "ab" becomes "*b".
                            if (localPart.length <= 2) {
                                // 1-2자인 경우: 마지막 글자만 보여줌
                                maskedLocal = "*" + localPart.last()
                            } else {
                                val prefix: String
                                val mask: String
                                // Lengths 3 and 4 both get exactly two stars, so "abc" becomes
                                // "a**c" and "abcd" becomes "a**d". This hides which of the two
                                // lengths it was.
                                if (localPart.length <= 4) {
                                    // 3-4자인 경우: 첫 글자와 마지막 글자만 보여줌
                                    prefix = localPart.first().toString()
                                    mask = "**"
                                } else {
                                    // 5자 이상인 경우: 앞 2글자와 마지막 글자만 보여줌
                                    prefix = localPart.substring(0, 2)
                                    // length - 3 stars keep the original length. For example,
                                    // "abcdef" becomes "ab" + "***" + "f" = "ab***f".
                                    mask = "*".repeat(localPart.length - 3)
                                }
                                maskedLocal = prefix + mask + localPart.last()
                            }

                            // The domain part is never masked.
                            maskedEmail = maskedLocal + "@" + domainPart
                        }

                        // 마스킹 처리된 이메일로 콜백 호출
                        callback(true, maskedEmail)
                    } else {
                        callback(false, "이메일 정보를 찾을 수 없습니다.")
                    }
                }
            }
            2 -> {
                /**
                 * 비밀번호 재설정을 위한 쿼리 완료 시의 처리 로직
                 * - 전화번호로 비밀번호 재설정을 위한 계정 검색이 완료되었을 때:
                 * - 검색 결과가 있으면: 이메일로 비밀번호 재설정 이메일 발송
                 * - 검색 결과가 없으면: 오류 메시지 반환
                 */
                val querySnapshot = p1 as QuerySnapshot
                if (querySnapshot.isEmpty) {
                    // 전화번호에 해당하는 사용자가 없는 경우
                    callback(false, "해당 전화번호로 등록된 계정이 없습니다.")
                } else {
                    // 계정을 찾은 경우 이메일로 비밀번호 재설정 이메일 발송
                    val document = querySnapshot.firstOrNull()!!
                    val userEmail = document.getString("email")
                    // Only a completion listener is attached, so the reset outcome arrives through
                    // PasswordResetListener.onComplete. The kind 4 matters only to its onFailure.
                    if (userEmail != null) {
                        // 비밀번호 재설정 이메일 발송 작업 생성 및 리스너 연결
                        FirebaseAuth.getInstance().sendPasswordResetEmail(
                            userEmail
                        ).addOnCompleteListener(
                            PasswordResetListener(callback, 4)
                        )
                    } else {
                        callback(false, "사용자 이메일 정보를 찾을 수 없습니다.")
                    }
                }
            }
            else -> {
                /**
                 * 결과가 없는(Void) 작업이 완료되었을 때 항상 성공을 전달합니다.
                 */
                val voidSignal = p1 as Void?

                // 성공 콜백 호출
                callback(true, null)
            }
        }

        // Every branch returns Unit.
        return Unit
    }
}
