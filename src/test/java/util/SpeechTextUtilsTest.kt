/*
 * Checks that SpeechTextUtils.mergeText puts its second argument first and that the overlap with
 * the first argument appears only once.
 */
package util

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechTextUtilsTest {
    @Test
    fun mergeTextJoinsWithoutRepeatingTheOverlap() {
        assertEquals("call my son now", SpeechTextUtils.mergeText("my son now", "call my son"))
        assertEquals("call my son", SpeechTextUtils.mergeText("call my son", "call"))
        assertEquals("call my son", SpeechTextUtils.mergeText("", "call my son"))
        // When nothing overlaps, the two texts are joined with a single space.
        assertEquals("hello there", SpeechTextUtils.mergeText("there", "hello"))
    }
}
