/*
 * Wraps a rope zipper over lexeme chunks so that lexer code can move and edit by lexeme, char,
 * chunk, adjustment or restartable-state index. Each scan moves right to the leaf whose range
 * holds the wanted index. It compares the metrics summed over everything before the cursor (acc)
 * with that leaf's own metrics. Lookups then subtract acc to get chunk-relative positions. Edits
 * return a new zipper, and root() rebuilds the rope from it.
 */
package dravizo.lexer

import dravizo.rope.Zipper
import dravizo.rope.data
import dravizo.rope.downToLeaf
import dravizo.rope.hasNext
import dravizo.rope.isRightmost
import dravizo.rope.metrics
import dravizo.rope.nextLeaf
import dravizo.rope.remove
import dravizo.rope.replace
import dravizo.rope.replaceWithMany
import dravizo.rope.rightmostLeaf
import dravizo.rope.root
import dravizo.rope.scanRight

@JvmInline
internal value class LexZipper<T>(val zip: Zipper<LexMetrics, LexMetrics, LexChunk>) {

    /**
     * Summed metrics of all leaves before the current one, so acc.lexCount and acc.charCount are
     * the global indexes where this chunk starts.
     */
    val acc: LexMetrics get() = zip.acc

    /**
     * Tests the half-open range [start, start + size); for example, start 10 and 5 lexemes accept
     * 10 through 14.
     */
    fun containsLexemeIndex(lexemeIndex: Int): Boolean =
        lexemeCount(lexChunk()).let { size ->
            startLexIndex().let { start ->
                (start <= lexemeIndex && lexemeIndex < start + size)
            }
        }


    /**
     * Moves right until the predicate holds for the metrics before a node and that node's metrics,
     * or returns null if no node matches.
     */
    private inline fun scan(pred: (LexMetrics, LexMetrics) -> Boolean): LexZipper<T>? =
        scanRight(zip, LexRope.Ops) { pred(it.acc, it.metrics()) }?.let { LexZipper(it) }

    /**
     * For example, with 8 lexemes before a node holding 4, indexes 8 to 11 stop there.
     */
    fun scanToLexemeIndex(lexemeIndex: Int): LexZipper<T>? =
        scan { acc, next -> lexemeIndex >= acc.lexCount && lexemeIndex < acc.lexCount + next.lexCount }

    fun scanToCharIndex(charIndex: Int): LexZipper<T>? =
        scan { acc, next -> charIndex >= acc.charCount && charIndex < acc.charCount + next.charCount }

    fun scanToChunkIndex(chunkIndex: Int): LexZipper<T>? =
        scan { acc, next -> chunkIndex >= acc.chunkCount && chunkIndex < acc.chunkCount + next.chunkCount }

    fun scanToAdjustmentIndex(adjustmentIndex: Int): LexZipper<T>? =
        scan { acc, next -> adjustmentIndex >= acc.adjustmentsCount && adjustmentIndex < acc.adjustmentsCount + next.adjustmentsCount }

    fun scanToRestartableStateIndex(restartableStateIndex: Int): LexZipper<T>? =
        scan { acc, next -> restartableStateIndex >= acc.restartableStatesCount && restartableStateIndex < acc.restartableStatesCount + next.restartableStatesCount }

    fun root(): LexRope<T> = LexRope(zip.root(LexRope.Ops))

    fun replaceWithMany(nodes: List<Any>, metrics: List<LexMetrics>): LexZipper<T> =
        LexZipper(zip.replaceWithMany(nodes, metrics, LexRope.Ops))

    fun replaceChunk(newChunk: LexChunk): LexZipper<T> =
        LexZipper(zip.replace(newChunk, LexRope.Ops.calculateMetrics(newChunk), LexRope.Ops))

    fun nextLeaf(): LexZipper<T> = LexZipper(zip.nextLeaf(LexRope.Ops))

    fun hasNext(): Boolean = zip.hasNext()

    fun rightmostLeaf(): LexZipper<T> = LexZipper(zip.rightmostLeaf(LexRope.Ops))

    /**
     * Maps a global char index to a global lexeme index by finding the first lexeme whose end
     * passes the chunk-relative offset. With starts [0,3,7], charCount 10, acc.charCount 20 and
     * acc.lexCount 5, char 24 gives offset 4, which is below 7, so the result is 6.
     */
    fun lexemeIndexByChar(charIndex: Int): Int {
        val relCharIndex = charIndex - acc.charCount
        val lexChunk = lexChunk()
        // At the very end of the text the offset equals charCount, so the last lexeme is chosen
        // instead of throwing.
        if (zip.isRightmost() && relCharIndex == lexChunk.charCount) {
            return lexChunk.lexemeStarts.size - 1 + acc.lexCount
        }
        for (i in lexChunk.lexemeStarts.indices) {
            val nextLexStart = if (i == lexChunk.lexemeStarts.size-1) lexChunk.charCount else lexChunk.lexemeStarts[i + 1]
            if (relCharIndex < nextLexStart) {
                return i + acc.lexCount
            }
        }
        // charIndex is not inside this chunk
        throw IllegalArgumentException()
    }

    fun startLexIndex(): Int = acc.lexCount
    fun startCharIndex(): Int = acc.charCount
    fun lexChunk(): LexChunk = zip.data()

    fun remove(): LexZipper<T> = LexZipper(zip.remove(LexRope.Ops))

    fun downToLeaf(): LexZipper<T> = LexZipper(zip.downToLeaf(LexRope.Ops))

}

internal fun <T> LexZipper<T>.tokenTypeAt(lexIndex: Int): T {
    val chunk = lexChunk()
    val startLex = startLexIndex()
    // The lexemes list is read as token types through an unchecked cast to T.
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
        // A lexeme ends where the next one starts; the chunk's last lexeme ends at the chunk's
        // charCount.
        val nextRelLexemeStart = if (relIndex < chunkLexemeCount - 1) chunk.lexemeStarts[relIndex + 1] else chunk.charCount
        return chunkStartChar + nextRelLexemeStart
    } else {
        throw IndexOutOfBoundsException(lexIndex.toString())
    }
}
