/*
 * A Runnable that carries one deferred job chosen by kind, with owner, first and second cast to
 * whatever that job needs. Kind 0 pushes a saved name and image into the web page through the
 * activity's WebView. Kind 1 hands an executor and callback to code reached through config.b. Kind
 * 2 forwards a value and error to a listener, kind 3 writes a list of mutations locally and keeps
 * a completion source for it, and any other kind hands out a new target id. Arguments that do not
 * match the kind fail at the first cast with a ClassCastException.
 */
package app.bridge

import android.content.Context
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.Timestamp
import com.cyberex.ibestie.MainActivity
import java.util.Date
import java.util.HashMap
import java.util.concurrent.ThreadPoolExecutor

class PendingTask(private val owner: Any?, private val first: Any?, private val second: Any?, private val kind: Int) :
    Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val activity = owner as MainActivity
                val savedName = first as String
                val savedImage = second as String
                // Both values are escaped so that a quote in the name or image text cannot end the
                // JavaScript string early.
                activity.webView.evaluateJavascript("javascript:gUpdateProfile('${savedName.escapeForSingleQuotes()}','${savedImage.escapeForSingleQuotes()}');", null)
            }

            1 -> {
                val loader = owner as q0.i_2
                val callback = first as q2.H_2
                val executor = second as ThreadPoolExecutor
                try {
                    // A null config becomes a RuntimeException that the catch below handles like
                    // any other failure.
                    val config = I1.u_2.f(loader.a as Context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val metadataLoader = config.b as Q.r_2
                    // The executor is assigned while holding the lock on metadataLoader.d_2,
                    // matching any other code that synchronizes on that object.
                    synchronized(metadataLoader.d_2) {
                        metadataLoader.f = executor
                    }
                    (config.b as Q.j_2).G(Q.m_2(callback, executor))
                } catch (e: Throwable) {
                    // On any Throwable the callback receives the error and the executor is shut
                    // down, so it accepts no further work.
                    callback.H(e)
                    executor.shutdown()
                }
            }

            2 -> {
                val listener = owner as s1.d
                // The value and error are delivered only while listener.c is false; otherwise the
                // call is silently dropped.
                val value = first
                val error = second as q1.l_2?
                if (!listener.c) listener.b.a(value, error)
            }

            3 -> {
                val syncEngine = (owner as s1.p_2).e
                syncEngine.a("writeMutations")
                val localStore = syncEngine.a
                // The current time becomes the Firebase Timestamp attached to this write.
                val date = Date()
                val timestamp = Timestamp(date)
                val mutations = first as List<w1.h_2>
                // Keys are gathered into a HashSet, so several mutations on the same key yield a
                // single entry.
                val keys = mutations.mapTo(HashSet()) { it.a }
                val writeTransaction = q1.t_2(localStore, keys, mutations, timestamp)
                val result = localStore.a.F("Locally write mutations", writeTransaction) as u1.f
                val batchId = result.a
                val callbacksByUser = syncEngine.n as HashMap<Any?, Any?>
                // The inner map for syncEngine.q is created on first use, and the completion
                // source is then stored in it under result.a.
                var userTasks = callbacksByUser[syncEngine.q] as MutableMap<Any?, Any?>?
                if (userTasks == null) {
                    userTasks = HashMap()
                    callbacksByUser[syncEngine.q] = userTasks
                }
                userTasks[batchId] = second as TaskCompletionSource<*>
                syncEngine.b(result.b, null)
                syncEngine.b.b()
            }

            else -> {
                val localStore = owner as u1.k_2
                val idGenerator = localStore.l
                val targetId = idGenerator.a
                // Ids advance by two: if idGenerator.a is 4, this call takes 4 and leaves 6 for
                // the next one.
                idGenerator.a = targetId + 2
                val allocated = first as u1.o_2
                allocated.a = targetId
                val sequenceNumber = localStore.a.w().B()
                val purpose = u1.y_2.LISTEN
                val target = second as s1.C
                val targetData = u1.U_2(target, targetId, sequenceNumber, purpose)
                allocated.b = targetData
                localStore.i.b(targetData)
            }
        }
    }
}

// Escapes backslashes and single quotes so the text can sit inside a single-quoted JavaScript string.
private fun String.escapeForSingleQuotes(): String =
    replace("\\", "\\\\").replace("'", "\\'")
