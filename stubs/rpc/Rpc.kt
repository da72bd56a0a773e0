// Stand-in for the RPC library: CallStatus, and headers (HeaderBag, HeaderKey, KeyChars, ASCII marshalling).
package rpc

import errors.ErrorCode
import java.util.BitSet

/** How a call ended. */
class CallStatus(val code: ErrorCode, val description: String? = null) {
    fun isOk() = code == ErrorCode.OK

    override fun toString() = "CallStatus{code=$code, description=$description}"
}

/** Turns header values into bytes and back. */
interface Marshaller {
    fun toBytes(value: String): ByteArray
    fun parse(bytes: ByteArray): String
}

object KeyChars {
    /** Characters allowed in header names. */
    val VALID = BitSet().apply {
        set('0'.code, '9'.code + 1)
        set('a'.code, 'z'.code + 1)
        set('A'.code, 'Z'.code + 1)
        "-_.".forEach { set(it.code) }
    }
}

/** A header name, made of [KeyChars.VALID], and the [marshaller] of its values. */
class HeaderKey(val name: String, val marshaller: Marshaller) {
    init {
        // Keeps the name's case, while gRPC's Metadata.Key lowercases it first, so "X-Id" and
        // "x-id" are one header there but two here.
        require(name.isNotEmpty() && name.all { KeyChars.VALID[it.code] }) { "Invalid header name: $name" }
    }
}

/** Headers as received: key bytes and value bytes, in order. */
class HeaderBag {
    private val keys = ArrayList<ByteArray>()
    private val values = ArrayList<ByteArray>()
    val keyCount get() = keys.size

    fun keyBytes(i: Int) = keys[i]

    fun put(key: HeaderKey, value: String) {
        keys.add(key.name.toByteArray(Charsets.US_ASCII))
        values.add(key.marshaller.toBytes(value))
    }

    /** The last value under [key], or null. */
    fun valueOf(key: HeaderKey): String? {
        val name = key.name.toByteArray(Charsets.US_ASCII)
        val i = keys.indexOfLast { it.contentEquals(name) }
        return if (i < 0) null else key.marshaller.parse(values[i])
    }

    companion object {
        val ASCII_MARSHALLER = object : Marshaller {
            override fun toBytes(value: String) = value.toByteArray(Charsets.US_ASCII)
            override fun parse(bytes: ByteArray) = String(bytes, Charsets.US_ASCII)
        }
    }
}
