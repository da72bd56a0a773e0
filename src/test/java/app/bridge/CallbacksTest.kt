package app.bridge

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.AppHarness.scripts
import testing.RecordingWebView

/** The callback classes the bridge offers to its callers. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CallbacksTest {
    private val activity = AppHarness.start()
    private val results = mutableListOf<Pair<Boolean, String?>>()
    private val record: (Boolean, String?) -> Unit = { ok, message -> results += ok to message }

    private fun users(vararg emails: String): QuerySnapshot {
        val users = FirebaseFirestore.getInstance().collection("users")
        emails.forEach { users.add(mapOf("email" to it)) }
        return users.get().result
    }

    @Test
    fun accountLookupMasksTheFoundEmail() {
        val lookup = AccountLookupFunction(record, 1)
        listOf("ab@x.com", "abcd@x.com", "abcdef@x.com", "no-at-sign").forEach {
            FirebaseFirestore.reset()
            lookup(users(it))
        }
        FirebaseFirestore.reset()
        lookup(users())
        assertEquals(listOf(true to "*b@x.com", true to "a**d@x.com", true to "ab***f@x.com", true to "no-at-sign",
            false to "해당 전화번호로 등록된 계정이 없습니다."), results)
    }

    @Test
    fun accountLookupSendsTheResetMailToTheFoundAccount() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.com", "secret77")
        AccountLookupFunction(record, 2)(users("kim@example.com"))
        AppHarness.settle()
        assertEquals(listOf(true to "비밀번호 재설정 이메일이 전송되었습니다."), results)
        FirebaseFirestore.reset()
        AccountLookupFunction(record, 2)(users("lee@example.com"))
        AppHarness.settle()
        assertTrue(results.last().second!!.startsWith("비밀번호 재설정에 실패했습니다: "))
        AccountLookupFunction(record, 0)(FirebaseFirestore.getInstance().collection("b").add(mapOf("a" to 1)).result)
        assertTrue(results.last().second!!.startsWith("게시물이 등록되었습니다. (ID: "))
        AccountLookupFunction(record, 3)(null)
        assertEquals(true to null, results.last())
        (0..3).forEach { PasswordResetListener(record, it).onFailure(Exception("down")) }
        assertEquals(listOf("이메일 찾기 실패: down", "추가 정보 저장 실패: down", "게시물 등록 실패: down", "비밀번호 재설정 실패: down"),
            results.takeLast(4).map { it.second })
    }

    @Test
    fun resultCallbacksTellThePage() {
        ResultCallback(activity, 0)(true, "kim'@example.com")
        assertEquals("gSetElemHtml('kidFindIDEmailValue','kim\\'@example.com')", scripts.last())
        ResultCallback(activity, 1)(false, null)
        AppHarness.settle()
        assertEquals("비밀번호 변경에 실패했습니다.", ShadowToast.getTextOfLatestToast())
        ResultCallback(activity, 1)(true, null)
        AppHarness.settle()
        assertEquals("gClosePopup();\$('#kidLoginEmail').focus();", scripts.last())
        ResultCallback(activity, 2)(false, "taken")
        assertEquals("taken", ShadowToast.getTextOfLatestToast())
        assertEquals("a\\\\b\\n\\\$\\`\\\"", escapeForJs("a\\b\n\$`\""))
    }

    @Test
    fun formatAndTaskListenersPassResultsOn() {
        assertEquals("t@@@c", FormatFunction.POST_SUMMARY(Post(title = "t", content = "c")))
        assertEquals("k:3", FormatFunction.ENTRY_SUMMARY_ALT(mapOf("k" to 3).entries.first()))
        val passed = mutableListOf<Any?>()
        val listener = TaskCallbackListener<String>({ passed += it }, 0)
        listener.onSuccess("value")
        listener.onComplete(Tasks.forException(FirebaseAuthInvalidCredentialsException("bad code")))
        assertEquals(listOf("value", false), passed)
    }

    @Test
    fun phoneVerificationCallbacksReportEachOutcome() {
        val errors = mutableListOf<String>()
        var sent = 0
        val callbacks = PhoneVerificationCallbacks(activity, { errors += it }, { sent++ })
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber("+821012345678").setCallbacks(callbacks).build())
        AppHarness.settle()
        assertEquals(1, sent)
        val code = AppHarness.sentCode()
        callbacks.onVerificationCompleted(PhoneAuthProvider.getCredential(AppSession.verificationId, code))
        AppHarness.settle()
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        callbacks.onVerificationFailed(FirebaseAuthInvalidCredentialsException("bad"))
        callbacks.onVerificationFailed(FirebaseTooManyRequestsException("slow down"))
        assertEquals(listOf("잘못된 전화번호 형식입니다.", "너무 많은 인증 시도가 있었습니다. 나중에 다시 시도해주세요."), errors)
    }
}
