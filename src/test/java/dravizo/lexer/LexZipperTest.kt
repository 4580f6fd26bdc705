/*
 * Tests LexZipper over a fixed three-chunk rope. It covers scans by chunk, lexeme, char,
 * adjustment and restartable-state index, lexeme lookups inside one chunk, leaf-by-leaf walking,
 * and edits written back through root. Expected values are global indices derived from the chunk
 * layout described below, and the last test checks that the rope itself stays unchanged.
 */
package dravizo.lexer

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class LexZipperTest {
    // Chars 0..4 (lexemes 0, 1), 5..7 (lexeme 2), 8..11 (lexemes 3, 4, 5); rs and adj as named.
    private val a = chunk(5, 0, 2)
    private val b = chunk(3, 0, rs = -1, adj = 0)
    private val c = chunk(4, 0, 1, 3, rs = 1, adj = 1)
    /**
     * a sits alone in the first node while b and c share the second, so scans and walks must cross
     * a node boundary.
     */
    private val rope = rope(listOf(a), listOf(b, c))
    private val z = rope.zipper()

    @Test
    fun scansFindTheChunkHoldingTheIndex() {
        assertSame(c, z.scanToChunkIndex(2)!!.lexChunk())
        assertSame(b, z.scanToLexemeIndex(2)!!.lexChunk())
        assertSame(b, z.scanToCharIndex(5)!!.lexChunk())
        // At b only a lies to the left, so the accumulated metrics equal a's metrics.
        assertEquals(LexMetrics(1, 2, 1, 5, 0), z.scanToCharIndex(7)!!.acc)
        // a holds no adjustment and b no restartable state, so both are skipped.
        assertSame(b, z.scanToAdjustmentIndex(0)!!.lexChunk())
        assertSame(c, z.scanToRestartableStateIndex(1)!!.lexChunk())
        // The rope holds 3 chunks, 6 lexemes, 12 chars, 2 adjustments and 2 restartable states, so
        // each first out-of-range index finds nothing.
        assertNull(z.scanToChunkIndex(3))
        assertNull(z.scanToLexemeIndex(6))
        assertNull(z.scanToCharIndex(12))
        assertNull(z.scanToAdjustmentIndex(2))
        assertNull(z.scanToRestartableStateIndex(2))
    }

    @Test
    fun lexemeIndexByChar() {
        assertEquals(1, z.scanToCharIndex(4)!!.lexemeIndexByChar(4))
        // Char 10 is local char 2 in c (10 - 8). Starts 0, 1, 3 put it in local lexeme 1, which is
        // global lexeme 3 + 1 = 4.
        assertEquals(4, z.scanToCharIndex(9)!!.lexemeIndexByChar(10))
        // The end of the text maps to the last lexeme, but only in the last chunk.
        assertEquals(5, z.scanToChunkIndex(2)!!.lexemeIndexByChar(12))
        // Char 5 lies past a's 5 chars, so the lookup on a's zipper is rejected.
        assertFailsWith<IllegalArgumentException> { z.scanToChunkIndex(0)!!.lexemeIndexByChar(5) }
    }

    @Test
    fun lexemeLookups() {
        val inC = z.scanToChunkIndex(2)!!
        assertTrue(inC.containsLexemeIndex(3))
        assertTrue(inC.containsLexemeIndex(5))
        assertFalse(inC.containsLexemeIndex(2))
        assertFalse(inC.containsLexemeIndex(6))
        assertEquals("t1", inC.tokenTypeAt(4))
        // Lexeme 4 is c's local lexeme 1. It starts at 8 + 1 and ends at c's next start, 8 + 3,
        // while the last lexeme ends at the chunk end, 12.
        assertEquals(9, inC.startCharAt(4))
        assertEquals(11, inC.endCharAt(4))
        assertEquals(12, inC.endCharAt(5))
        assertFailsWith<IndexOutOfBoundsException> { inC.tokenTypeAt(2) }
        assertFailsWith<IndexOutOfBoundsException> { inC.startCharAt(6) }
        assertFailsWith<IndexOutOfBoundsException> { inC.endCharAt(6) }
    }

    @Test
    fun walkingVisitsEveryChunkInOrder() {
        var leaf = z.downToLeaf()
        val seen = mutableListOf(leaf.lexChunk() to leaf.startCharIndex())
        while (leaf.hasNext()) {
            leaf = leaf.nextLeaf()
            seen += leaf.lexChunk() to leaf.startCharIndex()
        }
        assertEquals(listOf(a to 0, b to 5, c to 8), seen)
        assertSame(c, z.downToLeaf().rightmostLeaf().lexChunk())
        assertEquals(8, z.downToLeaf().rightmostLeaf().startCharIndex())
    }

    @Test
    fun editsGiveTheExpectedRope() {
        val replaced = z.scanToChunkIndex(1)!!.replaceChunk(a).root()
        assertEquals(listOf(a, a, c), chunks(replaced))
        assertEquals(LexMetrics(3, 7, 3, 14, 1), replaced.metrics)
        assertEquals(listOf(a, c), chunks(z.scanToChunkIndex(1)!!.remove().root()))
        // Chunk 0 is replaced by c and b with their own metrics, and the returned zipper points at
        // the first new chunk.
        val many = z.scanToChunkIndex(0)!!.replaceWithMany(listOf(c, b), listOf(c, b).map(LexRope.Ops::calculateMetrics))
        assertSame(c, many.lexChunk())
        assertEquals(listOf(c, b, b, c), chunks(many.root()))
        assertEquals(LexMetrics(2, 8, 4, 14, 4), many.root().metrics)
        assertEquals(listOf(a, b, c), chunks(rope))
    }
}
