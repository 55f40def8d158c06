package app.text

/**
 * Removes the smallest indent shared by all non-blank lines, drops a blank first and last line
 * and joins the remaining lines with "\n".
 */
fun String.trimIndent(): String {
    // A trailing newline produces a final empty line, which the loop below drops.
    val lines = LineIterator(this).asSequence().toList()

    val indents = lines
        .filter { !it.isBlankText() }
        .map { line ->
            var i = 0
            while (i < line.length && line[i].isWhitespace()) {
                i++
            }
            i
        }
    // If every line is blank there are no indents, so nothing is cut.
    val minIndent = indents.minOrNull() ?: 0

    val lastLineIndex = lines.size - 1
    val result = ArrayList<String>()
    for ((index, line) in lines.withIndex()) {
        if ((index == 0 || index == lastLineIndex) && line.isBlankText()) continue
        require(minIndent >= 0) { "Requested character count $minIndent is less than zero." }
        // minOf keeps blank lines shorter than the indent from throwing; they become "".
        result.add(line.substring(minOf(minIndent, line.length)))
    }
    return result.joinTo(StringBuilder(length), "\n").toString()
}
