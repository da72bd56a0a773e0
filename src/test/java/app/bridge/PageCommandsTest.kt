/*
 * Checks the profile, help board, share, copy and alert page commands through AppHarness. Results
 * are read from recorded page scripts, in-memory Firestore, the clipboard, toasts and started
 * intents. Help posts need a signed-in user, so that test signs up between two identical calls.
 */
package app.bridge

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import testing.AppHarness
import testing.AppHarness.call
import testing.AppHarness.scripts
import testing.RecordingWebView

/** Profile, help board and the small page commands. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageCommandsTest {
    private val activity = AppHarness.start()
    /**
     * Reads the collection named by FirestoreProvider.HELP_BOARD directly, bypassing the page.
     */
    private fun board() = FirebaseFirestore.getInstance().collection("iBestie_Help").get().result

    @Test
    fun savedProfileReachesThePageOnLoad() {
        call(activity, "Profile", "name", "김민수")
        call(activity, "Profile", "image", "data:image/png;base64,AAAA")
        // Calling onPageFinished directly simulates a finished load. The saved name and image
        // arrive as a javascript: URL.
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, "")
        assertEquals("javascript:gUpdateProfile('김민수','data:image/png;base64,AAAA');", scripts.last())
    }

    @Test
    fun helpPostsAreWrittenOnlyForASignedInUserAndListedNewestFirst() {
        // With no signed-in user, test_add_help writes nothing.
        call(activity, "test_add_help")
        assertTrue(board().isEmpty)
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("kim@example.com", "secret77")
        // Once signed in, the same command writes six sample posts.
        call(activity, "test_add_help")
        assertEquals(6, board().documents.size)
        call(activity, "HelpList")
        // The list reaches the page as one template literal. Posts are separated by "|||", and
        // each title is joined to its content by "@@@".
        val posts = scripts.last().removePrefix("gHelpListResult(`").removeSuffix("`);").split("|||")
        assertEquals(6, posts.size)
        // The expected first and last titles pin down the newest-first order of the six samples.
        assertTrue(posts.first().startsWith("앱 최신 버전으로 업데이트하기@@@"))
        assertTrue(posts.last().startsWith("앱 사용이 처음이신가요?@@@"))
    }

    @Test
    fun shareSendsTheImageThroughAChooser() {
        // The image is offered as a content URI under shared_images inside an ACTION_CHOOSER
        // wrapping the send intent.
        call(activity, "share", "iVBORw0KGgo=")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.cyberex.ibestie.provider/shared_images/share_image.png", uri.toString())
        // Text that is not valid base64 ends in the failure toast.
        call(activity, "share", "not base64 ***")
        assertEquals("이미지 공유에 실패했습니다", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyAndAlertReachClipboardAndToast() {
        call(activity, "copy", "복사할 글")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("복사할 글", clipboard.primaryClip!!.getItemAt(0).text)
        call(activity, "alert", "안녕하세요")
        assertEquals("안녕하세요", ShadowToast.getTextOfLatestToast())
        // An empty alert shows no toast, so the count stays at 1.
        call(activity, "alert", "")
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
