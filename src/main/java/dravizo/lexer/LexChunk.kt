package dravizo.lexer

/**
 * One leaf of a LexRope: lexemeStarts are relative to the chunk and lexemes holds each one's token
 * type; a negative restartableStateIndex or adjustedIndex means the chunk has none.
 */
data class LexChunk(
    val restartableStateIndex: Int,
    val charCount: Int,
    val lexemeStarts: IntArray,
    val lexemes: Array<Any?>,
    val adjustedIndex: Int,
)
