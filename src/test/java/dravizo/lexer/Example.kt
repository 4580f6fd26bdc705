package dravizo.lexer

/**
 * Example: lexes a few lines into a LexRope, one chunk a line, edits the rope and finds the
 * lexeme under a char offset with the zipper.
 */

// Lexemes are runs of word chars, runs of blanks, or single other chars.
fun lexLine(line: String, restartableStateIndex: Int): LexChunk {
    // Alternatives are tried in order and together match every char of these lines; a newline
    // falls under \s+, so it is typed SPACE.
    val found = Regex("""\w+|\s+|.""").findAll(line).toList()
    val types = found.map { m ->
        when {
            m.value.isBlank() -> "SPACE"
            m.value[0].isLetterOrDigit() -> "WORD"
            else -> "PUNCT"
        }
    }
    return LexChunk(restartableStateIndex, line.length, found.map { it.range.first }.toIntArray(), types.toTypedArray(), -1)
}

fun main() {
    val lines = listOf("val x = 1\n", "val y = x + 2\n", "print(y)\n")
    var rope = LexRope.trivial(lines[0].length, "LINE")
    println("trivial: ${rope.metrics}")
    rope = rope.rewriteChunk(0) { lexLine(lines[0], 0) }
        .insertTail(lexLine(lines[2], 2))
        .insertAt(listOf(lexLine(lines[1], 1)), 1)
    for (i in 0..<rope.metrics.chunkCount) {
        val chunk = rope.chunkAt(i)
        println("chunk $i: ${chunk.charCount} chars, starts ${chunk.lexemeStarts.toList()}, types ${chunk.lexemes.toList()}")
    }
    println("metrics: ${rope.metrics}")

    val text = lines.joinToString("")
    val offset = text.indexOf("x +")
    val zipper = rope.zipper().scanToCharIndex(offset)!!
    val lexeme = zipper.lexemeIndexByChar(offset)
    val start = zipper.startCharAt(lexeme)
    val end = zipper.endCharAt(lexeme)
    println("char $offset: lexeme $lexeme, ${zipper.tokenTypeAt(lexeme)} [$start, $end) \"${text.substring(start, end)}\"")

    rope = rope.deleteHead().deleteTail()
    println("after deleteHead and deleteTail: ${rope.metrics}")
}
