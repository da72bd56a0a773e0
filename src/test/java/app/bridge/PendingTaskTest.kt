/*
 * Checks four uses of PendingTask, which is built from a target, a payload, a third argument and
 * an integer selecting the case (1 to 4), and run synchronously. Case 1 loads an emoji font
 * through the installed content provider and reports the bytes or an error to a callback. Case 2
 * delivers a value to a listener. Case 3 turns a mutation list into one stored batch. Case 4
 * registers a query target in a store. Each test builds its objects fresh, so no state carries
 * from one test to the next.
 */
package app.bridge

import android.content.ComponentName
import android.content.IntentFilter
import android.net.Uri
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PendingTaskTest {
    @Test
    fun fontLoadsFromTheInstalledProviderOrTheFailureIsReported() {
        // Font bytes are stored as a List so that assertEquals compares their contents; a
        // ByteArray compares by identity.
        val outcomes = ArrayList<Any>()
        val callback = object : q2.H_2() {
            override fun a(font: ByteArray) {
                outcomes.add(font.toList())
            }
            override fun H(error: Throwable) {
                outcomes += error
            }
        }
        val app = RuntimeEnvironment.getApplication()
        // Each load gets its own single-thread executor. awaitTermination returns true only once
        // the executor has been shut down, so the assertion fails if the load path leaves it
        // running for more than 5 seconds.
        val load = {
            ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, LinkedBlockingQueue()).also {
                PendingTask(q0.i_2(app), callback, it, 1).run()
                assertTrue(it.awaitTermination(5, TimeUnit.SECONDS))
            }
        }
        load()
        // No provider is installed yet, so the first load reports exactly one RuntimeException.
        assertTrue(outcomes.single() is RuntimeException)
        val provider = ComponentName("com.example.fonts", "com.example.fonts.EmojiProvider")
        val packages = shadowOf(app.packageManager)
        // The provider is registered under authority com.example.fonts and answers the emoji font
        // action, and its content URI serves the two bytes 7 and 8.
        packages.addOrUpdateProvider(packages.addProviderIfNotPresent(provider).apply { authority = "com.example.fonts" })
        packages.addIntentFilterForProvider(provider, IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        shadowOf(app.contentResolver).registerInputStream(Uri.parse("content://com.example.fonts"), ByteArrayInputStream(byteArrayOf(7, 8)))
        load()
        // The second load appends after the earlier error, so the new outcome is checked with
        // last().
        assertEquals(listOf<Byte>(7, 8), outcomes.last())
    }

    @Test
    fun mutedListenerGetsNothing() {
        val got = ArrayList<Any?>()
        val listener = s1.d { value, _ -> got += value }
        PendingTask(listener, "a", null, 2).run()
        // Once c is true, the second run adds nothing, so got still holds only "a".
        listener.c = true
        PendingTask(listener, "b", null, 2).run()
        assertEquals(listOf("a"), got)
    }

    @Test
    fun writeMutationsMakesOneBatchAndStoresTaskUnderItsId() {
        val changed = ArrayList<Set<String>>()
        val engine = s1.SyncEngine(u1.k_2(), "user") { changed += it }
        val mutations = listOf(w1.h_2("a/1", 1), w1.h_2("a/1", 2), w1.h_2("b/2", 3))
        val task = TaskCompletionSource<Void>()
        PendingTask(s1.p_2(engine), mutations, task, 3).run()
        val batch = engine.a.batches.values.single()
        assertEquals(mutations, batch.mutations)
        assertSame(task, engine.n["user"]!![batch.batchId])
        // Three mutations touch two keys and give a single change set: the duplicate a/1 appears
        // in it once.
        assertEquals(listOf(setOf("a/1", "b/2")), changed)
        // The batch is handed on exactly once.
        assertEquals(listOf(batch), engine.b.sent)
    }

    @Test
    fun targetIdsAdvanceByTwo() {
        val store = u1.k_2()
        val ids = List(2) {
            // Each run uses a fresh u1.o_2 and the query "rooms" against the same store. The ids
            // read back are 2, then 4.
            u1.o_2().also { PendingTask(store, it, s1.C("rooms"), 4).run() }.a
        }
        assertEquals(listOf(2, 4), ids)
        assertEquals(setOf(2, 4), store.i.targets.keys)
    }
}
