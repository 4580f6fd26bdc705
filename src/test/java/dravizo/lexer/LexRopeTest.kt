/*
 * Unit tests for LexRope that build small ropes by hand, apply each edit, and compare the
 * resulting chunk order and summed metrics with values worked out from the fixtures. Edits return
 * new ropes, so some tests also check that the receiver is unchanged.
 */
package dravizo.lexer

import dravizo.rope.Node
import dravizo.rope.Tree
import dravizo.rope.createNode
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

// A chunk of the given char count whose lexemes start at the given offsets, typed "t0", "t1", ...
fun chunk(chars: Int, vararg starts: Int, rs: Int = 0, adj: Int = -1) =
    LexChunk(rs, chars, starts, Array(starts.size) { "t$it" }, adj)

/**
 * Lists the chunks in order by calling chunkAt for each index below chunkCount, so an empty rope
 * gives an empty list.
 */
fun chunks(rope: LexRope<*>) = (0..<rope.metrics.chunkCount).map(rope::chunkAt)

// A rope of one node per group under the root, built as LexRope.trivial builds its one node.
fun rope(vararg groups: List<LexChunk>): LexRope<String> {
    // Each group becomes one node whose metrics array holds each chunk's own metrics. The root
    // then holds these nodes with each group's metrics summed by rf, and the tree's metrics sum
    // those again.
    val nodes = groups.map { g ->
        createNode(LexRope.Ops, g.toTypedArray<Any?>(), g.map(LexRope.Ops::calculateMetrics).toTypedArray())
    }
    val metrics = nodes.map { LexRope.rf(it.metrics.toList()) }
    val root = createNode(LexRope.Ops, nodes.toTypedArray<Any?>(), metrics.toTypedArray())
    return LexRope(Tree(root, LexRope.rf(metrics), LexRope.Ops, LexRope.Ops))
}

class LexRopeTest {
    private val a = chunk(5, 0, 2)
    /**
     * rs = -1 and adj = 0 give b no restartable state but one adjustment, so its metrics are (0,
     * 1, 1, 3, 1).
     */
    private val b = chunk(3, 0, rs = -1, adj = 0)
    private val c = chunk(4, 0, 1, 3, rs = 1, adj = 1)

    @Test
    fun trivialHoldsOneLexemeSpanningAllChars() {
        val rope = LexRope.trivial(7, "ID")
        val only = rope.chunkAt(0)
        assertEquals(listOf(0), only.lexemeStarts.toList())
        assertEquals(listOf<Any?>("ID"), only.lexemes.toList())
        assertEquals(LexMetrics(1, 1, 1, 7, 1), rope.metrics)
    }

    @Test
    fun insertTailAppendsAndLeavesTheReceiverAsItWas() {
        val rope = LexRope.trivial(7, "ID")
        val first = rope.chunkAt(0)
        val longer = rope.insertTail(c)
        assertEquals(listOf(first, c), chunks(longer))
        // The trivial chunk (1, 1, 1, 7, 1) plus c (1, 3, 1, 4, 1) gives (2, 4, 2, 11, 2).
        assertEquals(LexMetrics(2, 4, 2, 11, 2), longer.metrics)
        assertEquals(listOf(first), chunks(rope))
        assertEquals(LexMetrics(1, 1, 1, 7, 1), rope.metrics)
    }

    @Test
    fun insertAtHeadMiddleAndTail() {
        val rope = rope(listOf(a, c))
        assertEquals(listOf(b, c, a, c), chunks(rope.insertAt(listOf(b, c), 0)))
        assertEquals(listOf(a, b, a, c), chunks(rope.insertAt(listOf(b, a), 1)))
        assertEquals(listOf(a, c, b), chunks(rope.insertAt(listOf(b), 2)))
        assertEquals(LexMetrics(2, 6, 3, 12, 2), rope.insertAt(listOf(b), 1).metrics)
    }

    @Test
    fun insertAtGoesIntoTheNodeHoldingTheIndex() {
        // Index 70 falls 6 chunks into the third node (70 - 64), so b must land at that node's
        // child 6 and the node must grow from 32 to 33 children.
        val all = List(96) { chunk(it + 1, 0) }
        val rope = rope(all.subList(0, 32), all.subList(32, 64), all.subList(64, 96))
        val inserted = rope.insertAt(listOf(b), 70)
        assertEquals(all.subList(0, 70) + b + all.subList(70, 96), chunks(inserted))
        val third = inserted.rope.root.children[2] as Node<*>
        assertSame(b, third.children[6])
        assertEquals(33, third.children.size)
        assertEquals(rope.metrics.charCount + 3, inserted.metrics.charCount)
    }

    @Test
    fun deleteHeadAndTail() {
        val rope = rope(listOf(a), listOf(b, c))
        assertEquals(listOf(b, c), chunks(rope.deleteHead()))
        // Removing a leaves its node empty, and that node is expected to be dropped, leaving a
        // single child under the root.
        assertEquals(1, rope.deleteHead().rope.root.children.size)
        assertEquals(listOf(a, b), chunks(rope.deleteTail()))
        assertEquals(LexMetrics(1, 3, 2, 8, 1), rope.deleteTail().metrics)
        // Three deletions empty the rope, and insertTail must still work on the result.
        val empty = rope.deleteHead().deleteHead().deleteTail()
        assertEquals(LexMetrics.empty, empty.metrics)
        assertEquals(listOf(c), chunks(empty.insertTail(c)))
    }

    @Test
    fun replaceAtAndRewriteChunk() {
        val rope = rope(listOf(a), listOf(b, c))
        assertEquals(listOf(a, a, c), chunks(rope.replaceAt(a, 1)))
        // a + a + c sums to (1+1+1, 2+2+3, 3, 5+5+4, 0+0+1).
        assertEquals(LexMetrics(3, 7, 3, 14, 1), rope.replaceAt(a, 1).metrics)
        // The block runs with the old chunk c as receiver, and its result replaces that chunk, so
        // c's 4 chars become 14.
        val rewritten = rope.rewriteChunk(2) { copy(charCount = charCount + 10) }
        assertEquals(14, rewritten.chunkAt(2).charCount)
        assertEquals(rope.metrics.charCount + 10, rewritten.metrics.charCount)
    }

    @Test
    fun chunkAtAcrossNodes() {
        assertEquals(listOf(a, b, c, a), chunks(rope(listOf(a), listOf(b, c), listOf(a))))
    }

    @Test
    fun opsMetrics() {
        assertEquals(LexMetrics(0, 1, 1, 3, 1), LexRope.calculateMetrics(b))
        assertEquals(LexMetrics(1, 2, 1, 5, 0), LexRope.calculateMetrics(a))
        val ma = LexRope.calculateMetrics(a)
        val mc = LexRope.calculateMetrics(c)
        // rf adds the fields pairwise: a (1, 2, 1, 5, 0) plus c (1, 3, 1, 4, 1).
        assertEquals(LexMetrics(2, 5, 2, 9, 1), LexRope.rf(ma, mc))
        assertEquals(LexRope.rf(LexRope.rf(ma, mc), ma), LexRope.rf(listOf(ma, mc, ma)))
        // subtract must undo add when both are told the metrics belong to a single leaf.
        assertEquals(ma, LexRope.subtract(LexRope.add(ma, mc, true), mc, true))
    }

    @Test
    fun lexemeCountIsTheNumberOfStarts() {
        assertEquals(3, lexemeCount(c))
    }
}
