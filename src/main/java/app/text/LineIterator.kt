/*
 * Splits text into lines lazily, treating \n, a lone \r and \r\n as one break each and returning
 * lines without their break. hasNext scans ahead from index, caches where the line ends and how
 * long its break is, and next consumes that cache and moves index past the break; a line with no
 * break after it ends iteration. Empty text yields one empty line, and text ending in a break
 * yields a final empty line.
 */
package app.text

import java.util.NoSuchElementException

class LineIterator(val text: String) : Iterator<String> {
    var index = 0
    var state = State.Ready
    var nextStep = 0
    var lineEnd = 0

    override fun hasNext(): Boolean {
        if (state != State.Ready) return state == State.ComputedHasNext

        // NONE stored by the previous scan means the last line was already returned.
        if (nextStep < 0) {
            state = State.Done
            return false
        }

        var breakLineEnd = text.length
        var delimiterLength = DelimiterLength.NONE

        for (i in index until text.length) {
            when (text[i]) {
                '\n' -> {
                    delimiterLength = DelimiterLength.ONE
                    breakLineEnd = i
                    break
                }
                '\r' -> {
                    val nextI = i + 1
                    delimiterLength = if (nextI < text.length && text[nextI] == '\n') {
                        DelimiterLength.TWO
                    } else {
                        DelimiterLength.ONE
                    }
                    breakLineEnd = i
                    break
                }
            }
        }

        state = State.ComputedHasNext
        nextStep = delimiterLength
        lineEnd = breakLineEnd
        return true
    }

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        state = State.Ready

        val thisIndex = index
        index = lineEnd + nextStep
        return text.subSequence(thisIndex, lineEnd).toString()
    }

    private object State {
        const val Ready = 0
        const val ComputedHasNext = 1
        const val Done = 2
    }

    private object DelimiterLength {
        // No line break follows: the current line is the last one
        const val NONE = -1
        const val ONE = 1
        const val TWO = 2
    }
}
