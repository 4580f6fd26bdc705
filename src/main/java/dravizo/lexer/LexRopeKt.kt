@file:JvmName("LexRopeKt")

package dravizo.lexer

/**
 * Counts the lexemes in the chunk by the number of recorded start offsets.
 */
fun lexemeCount(chunk: LexChunk): Int = chunk.lexemeStarts.size
