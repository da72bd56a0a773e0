// Stand-in for the remote store's stream listener: the stream that the RPC calls report to.
package listeners

import remote.StreamBase

class StreamCallbacks(val stream: StreamBase)
