package dravizo.lexer

/**
 * Lexeme with start and end char indexes in text, its type and lexer state
 */
data class Token<T>(val start: Int, val end: Int, val type: T, val state: Int)
