package dravizo.lexer

/**
 * Counts summed over the chunks of a LexRope subtree.
 */
data class LexMetrics(
    val restartableStatesCount: Int,
    val lexCount: Int,
    val chunkCount: Int,
    val charCount: Int,
    val adjustmentsCount: Int,
) {
    companion object {
        /**
         * All-zero counts, as reported for a rope with no chunks.
         */
        val empty = LexMetrics(0, 0, 0, 0, 0)
    }
}
