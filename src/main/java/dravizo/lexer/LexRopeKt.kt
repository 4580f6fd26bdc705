@file:JvmName("LexRopeKt")

package dravizo.lexer

/**
 * Counts the lexemes in this chunk by the number of recorded start offsets.
 */
fun LexChunk.lexemeCount(): Int = lexemeStarts.size
