/*
 * Checks the app.text helpers: line splitting over \r\n, \r and \n, indent trimming, and the
 * bounds of the search helpers.
 */
package app

import app.text.LineIterator
import app.text.indexOfString
import app.text.isBlankText
import app.text.startsWithText
import app.text.substringAfter
import app.text.substringAfterLastDot
import app.text.trimIndent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TextTest {
    @Test
    fun linesSplitOnEachKindOfBreak() {
        // Six lines result, the last empty because of the trailing \n; empty input still yields
        // one empty line.
        assertEquals(listOf("a", "b", "c", "", "d", ""), LineIterator("a\r\nb\rc\n\nd\n").asSequence().toList())
        assertEquals(listOf(""), LineIterator("").asSequence().toList())
        val lines = LineIterator("x")
        assertEquals("x", lines.next())
        assertThrows(NoSuchElementException::class.java) { lines.next() }
    }

    @Test
    fun trimIndentCutsTheSharedIndent() {
        // Blank first and last lines are dropped and blank lines do not count toward the indent: a
        // and b share 4 spaces, the middle "  " loses them all and becomes empty.
        assertEquals("a\n  b\n", "\n    a\n      b\n  \n".trimIndent())
        // With no non-blank line the indent is 0, so " " survives whole.
        assertEquals(" ", "  \n \n".trimIndent())
    }

    @Test
    fun searchHelpers() {
        assertEquals(2, "HeLLo".indexOfString("ll", 0, true))
        assertEquals(-1, "HeLLo".indexOfString("ll", 0))
        // An empty needle clamps the start: -5 gives 0, and 3, the length, gives 3.
        assertEquals(0, "abc".indexOfString("", -5, true))
        assertEquals(3, "abc".indexOfString("", 3, true))
        assertEquals(-1, "abc".indexOfString("bc", 2, true))
        assertTrue("abc".startsWithText("ab") && !"abc".startsWithText("b"))
        assertTrue(" \t\n".isBlankText() && "".isBlankText())
        assertFalse(" a ".isBlankText())
        assertEquals("v=w", "k=v=w".substringAfter("="))
        assertEquals("kv", "kv".substringAfter("="))
        assertEquals("c", "a.b.c".substringAfterLastDot())
        assertEquals("abc", "abc".substringAfterLastDot())
        assertEquals("", "".substringAfterLastDot())
    }
}
