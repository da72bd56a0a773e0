/*
 * Drives the page's account commands through AppHarness.call and checks the stored Firebase data,
 * toasts and the scripts sent back to the page. Each test gets a fresh activity and, where needed,
 * registers one account through signUp. It then inspects scripts.last() or a whole cleared script
 * list. The month string is today formatted as yyyyMM, which the expected reward lines embed.
 */
package app.bridge

import app.MicAction
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.AppHarness.call
import testing.AppHarness.scripts
import testing.RecordingWebView

/** The account commands of the page, against the in-memory Firebase stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AccountJobsTest {
    private val activity = AppHarness.start()
    private val month = SimpleDateFormat("yyyyMM", Locale.getDefault()).format(Date())

    /**
     * The phone number, given without a plus or spaces, becomes the key of the users record.
     */
    private fun signUp() = call(activity, "signUp", "kim@example.com", "secret77", "1012345678", "김민수")

    @Test
    fun signUpStoresTheUserAndTellsThePage() {
        signUp()
        val user = FirebaseDatabase.getInstance().reference.child("users/1012345678").get().result
        // The stored record starts with Credit 0 and keeps the phone number exactly as given.
        assertEquals(mapOf("UserName" to "김민수", "UserId" to "kim@example.com", "Credit" to 0, "phoneNumber" to "1012345678"), user.value)
        assertEquals("gClosePopup();\$('#kidLoginEmail').focus();", scripts.last())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("회원가입을 축하합니다."))
        // Repeating the same sign-up must fail and report through signupError instead of closing
        // the popup.
        signUp()
        assertEquals("signupError('회원가입 실패')", scripts.last())
    }

    @Test
    fun loginGreetsAndCountsTheMonthsLogins() {
        signUp()
        // Clearing here lets the full script sequence of one login be compared exactly.
        scripts.clear()
        call(activity, "login", "kim@example.com", "secret77")
        val reward = "gRewardListResult('<h3>$month</h3><br>$month tag: 1')"
        // A first login greets, asks for consent, sets the login and then lists the reward with a
        // month count of 1.
        assertEquals(listOf("gShowGreeting('kim@example.com')", "gShowConsent()", "gSetLogin('kim@example.com', '김민수')", reward), scripts)
        assertEquals(MicAction.HOME, activity.currentScreenState.value)
        scripts.clear()
        call(activity, "login", "kim@example.com", "secret77")
        // Consent is asked only on the first login; the second login raises the month's count to
        // 2.
        assertFalse("gShowConsent()" in scripts)
        assertEquals(reward.replace("tag: 1", "tag: 2"), scripts.last())
        // The reward command repeats the current count without counting another login.
        call(activity, "reward")
        assertEquals(reward.replace("tag: 1", "tag: 2"), scripts.last())
        // A wrong password ends in loginError rather than the greeting scripts.
        call(activity, "login", "kim@example.com", "wrong-password")
        assertEquals("loginError('로그인 실패')", scripts.last())
    }

    @Test
    fun phoneLookupsFindTheAccount() {
        signUp()
        // The test relies on findID reducing this input to the digits 1012345678, the key signUp
        // stored.
        call(activity, "findID", "+10 1234 5678")
        assertEquals("gFindIDSuccess('kim@example.com')", scripts.last())
        call(activity, "resetPW", "1012345678")
        assertEquals("gFindPWSuccess()", scripts.last())
        // An unknown number gets a different message from findID than from resetPW.
        call(activity, "findID", "1099999999")
        assertEquals("findPwCallback('해당번호로 가입된 아이디가 없습니다..')", scripts.last())
        call(activity, "resetPW", "1099999999")
        assertEquals("findPwCallback('계정정보가 없습니다.')", scripts.last())
    }

    @Test
    fun phoneVerificationChecksTheSentCode() {
        // Checked before sendVeriCode in this test, so no code has been sent for the number yet.
        call(activity, "veriCode", "123456", "1012345678")
        assertEquals("vCodefailCallback('증명 실패')", scripts.last())
        call(activity, "sendVeriCode", "1012345678", "sms")
        assertEquals("gfindIDCallback('전송성공')", scripts.last())
        val code = AppHarness.sentCode()
        // Adding one and wrapping at a million keeps six digits: 123456 becomes 123457, and 999999
        // becomes 000000.
        val wrong = ((code.toInt() + 1) % 1000000).toString().padStart(6, '0')
        call(activity, "veriCode", wrong, "1012345678")
        assertEquals("vCodefailCallback('증명 실패')", scripts.last())
        call(activity, "veriCode", code, "1012345678")
        assertEquals("gResetSucess('1012345678')", scripts.last())
        // A number containing letters fails to send, while an empty number is stopped by a toast.
        call(activity, "sendVeriCode", "12ab", "sms")
        assertEquals("gfindIDCallback('전송실패')", scripts.last())
        call(activity, "sendVeriCode", "", "sms")
        assertEquals("전화번호를 입력해주세요.", ShadowToast.getTextOfLatestToast())
    }
}
