// Stand-in for the protocol buffers library's immutable byte string (obfuscated name kept).
package com.google.protobuf

/** Immutable bytes, equal by content. */
class l_2(bytes: ByteArray) {
    private val bytes = bytes.copyOf()

    override fun equals(other: Any?) = other is l_2 && other.bytes.contentEquals(bytes)

    override fun hashCode() = bytes.contentHashCode()
}
