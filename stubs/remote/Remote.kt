// Stand-in for the document store's remote store: streams, their states, online state, reachability.
package remote

import errors.ErrorCode
import rpc.CallStatus

enum class StreamState { Initial, Open, Error }

/** A server stream: started, then closed into a final state. */
open class StreamBase {
    var state = StreamState.Initial
        private set

    fun isStarted() = state == StreamState.Open

    fun start() {
        state = StreamState.Open
    }

    fun stop() {
        if (isStarted()) close(StreamState.Initial, CallStatus(ErrorCode.OK))
    }

    /** Ends the stream in [finalState]; [status] is why, which nothing here reads. */
    fun close(finalState: StreamState, status: CallStatus) {
        state = finalState
    }
}

object StreamHeaders {
    /** Lowercase names of the response headers worth logging. */
    val LOGGED = setOf("date", "server", "x-request-id")
}

enum class Reachability { REACHABLE, UNREACHABLE, UNCHECKED }

enum class OnlineState { UNKNOWN, ONLINE, OFFLINE }

class OnlineTracker {
    var state = OnlineState.UNKNOWN
}

/** The remote store: its streams, online state, and whether the network may be used. */
class RemoteLink(private val streams: List<StreamBase>) {
    val onlineTracker = OnlineTracker()
    var canUseNetwork = true

    /** Stops each stream and starts it again. */
    fun restartStreams() = streams.forEach {
        it.stop()
        it.start()
    }
}
