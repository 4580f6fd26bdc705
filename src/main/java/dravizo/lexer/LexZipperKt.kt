package dravizo.lexer

internal fun <T> LexZipper<T>.tokenTypeAt(lexIndex: Int): T {
    val chunk = lexChunk()
    val startLex = startLexIndex()
    // Only lexemes in this chunk can be read; indexes in other chunks need a scan first.
    if (lexIndex in startLex until acc.lexCount + lexemeCount(chunk)) {
        val relIndex = lexIndex - startLex
        @Suppress("UNCHECKED_CAST")
        return chunk.lexemes[relIndex] as T
    } else {
        throw IndexOutOfBoundsException(lexIndex.toString())
    }
}

internal fun LexZipper<*>.startCharAt(lexIndex: Int): Int {
    val chunk = lexChunk()
    val startLex = startLexIndex()
    if (lexIndex in startLex until acc.lexCount + lexemeCount(chunk)) {
        val chunkStartChar = startCharIndex()
        val relIndex = lexIndex - startLex
        // Starts are stored relative to the chunk, e.g. chunk at char 100 with relative start 7
        // gives 107.
        return chunkStartChar + chunk.lexemeStarts[relIndex]
    } else {
        throw IndexOutOfBoundsException(lexIndex.toString())
    }
}

internal fun LexZipper<*>.endCharAt(lexIndex: Int): Int {
    val chunk = lexChunk()
    val startLex = startLexIndex()
    val chunkLexemeCount = lexemeCount(chunk)
    if (lexIndex in startLex until acc.lexCount + chunkLexemeCount) {
        val chunkStartChar = startCharIndex()
        val relIndex = lexIndex - startLex
        // The last lexeme in the chunk ends at the chunk's char count; others end where the next
        // one starts.
        val nextRelLexemeStart = if (relIndex < chunkLexemeCount - 1) chunk.lexemeStarts[relIndex + 1] else chunk.charCount
        val endChar = chunkStartChar + nextRelLexemeStart
        return endChar
    } else {
        throw IndexOutOfBoundsException(lexIndex.toString())
    }
}
