/*
 * Small string helpers: case-insensitive search tries every start position with regionMatches, and
 * substringAfter and substringAfterLastDot return the whole string when the delimiter is absent,
 * so "a.b.c" gives "c" and "abc" gives "abc".
 */
package app.text

fun CharSequence.lastIndex(): Int = length - 1

fun String.startsWithText(prefix: String): Boolean = startsWith(prefix)

fun String.indexOfString(string: String, startIndex: Int, ignoreCase: Boolean = false): Int {
    if (!ignoreCase) {
        return indexOf(string, startIndex)
    }
    val start = if (startIndex < 0) 0 else startIndex
    // The range includes length so an empty search string matches at the end position.
    for (i in start..length) {
        if (string.regionMatches(0, this, i, string.length, ignoreCase)) {
            return i
        }
    }
    return -1
}

fun CharSequence.isBlankText(): Boolean {
    for (i in 0 until length) {
        if (!this[i].isWhitespace()) {
            return false
        }
    }
    return true
}

fun String.substringAfter(delimiter: String): String {
    val index = indexOfString(delimiter, 0, false)
    if (index == -1) {
        return this
    }
    return substring(index + delimiter.length, length)
}

fun String.substringAfterLastDot(): String {
    val index = lastIndexOf('.', lastIndex())
    if (index == -1) {
        return this
    }
    return substring(index + 1, length)
}
