/*
 * Keeps lexer output as a tree of LexChunk leaves whose nodes carry summed LexMetrics, so each
 * subtree knows its counts of chunks, lexemes, characters, restartable states and adjustments. The
 * Ops companion tells the generic tree code how to derive a leaf's metrics and how to add and
 * subtract them, and it keeps leaves from ever being split or merged. Every edit opens a zipper,
 * moves to a leaf or its parent, swaps in a rebuilt node and returns the rope built from the
 * zipper's root. Inserts place whole chunks as siblings inside one parent node, while index-based
 * access goes through the zipper's scan by chunk index.
 */
package dravizo.lexer

import dravizo.rope.AccOps
import dravizo.rope.MetricsOps
import dravizo.rope.SplitOps
import dravizo.rope.Tree
import dravizo.rope.createNode
import dravizo.rope.downToLastLeaf
import dravizo.rope.downToLeaf
import dravizo.rope.node
import dravizo.rope.remove
import dravizo.rope.replace
import dravizo.rope.up
import dravizo.rope.zipper

data class LexRope<T>(val rope: Tree<LexMetrics, LexChunk>) {

    /**
     * These are the root metrics, summed over every chunk; insertAt compares chunkCount against
     * them to detect an append.
     */
    val metrics get() = rope.metrics

    internal fun zipper(): LexZipper<T> =
        LexZipper(zipper(rope, Ops))

    companion object Ops : SplitOps<LexChunk>, MetricsOps<LexMetrics, LexChunk>, AccOps<LexMetrics, LexMetrics> {
        override fun empty(): LexMetrics = emptyMetrics()

        // Each leaf counts as one chunk, and a negative restartableStateIndex or adjustedIndex
        // adds nothing to its count, so chunks with indexes 3 and -1 sum to restartableStatesCount
        // 1.
        override fun calculateMetrics(data: LexChunk): LexMetrics =
            LexMetrics(
                if (data.restartableStateIndex >= 0) 1 else 0,
                data.lexemes.size,
                chunkCount = 1,
                charCount = data.charCount,
                adjustmentsCount = if (data.adjustedIndex >= 0) 1 else 0,
            )

        override val supportsSubtraction: Boolean get() = true

        override fun rf(m1: LexMetrics, m2: LexMetrics): LexMetrics = LexMetrics(
            m1.restartableStatesCount + m2.restartableStatesCount,
            m1.lexCount + m2.lexCount,
            m1.chunkCount + m2.chunkCount,
            m1.charCount + m2.charCount,
            m1.adjustmentsCount + m2.adjustmentsCount,
        )

        override fun add(acc: LexMetrics, m: LexMetrics, isLeaf: Boolean) = rf(acc, m)
        // Subtraction undoes rf field by field, so rf(a, b) minus b gives back a, which is what
        // supportsSubtraction promises.
        override fun subtract(acc: LexMetrics, m: LexMetrics, isLeaf: Boolean) = LexMetrics(
            acc.restartableStatesCount - m.restartableStatesCount,
            acc.lexCount - m.lexCount,
            acc.chunkCount - m.chunkCount,
            acc.charCount - m.charCount,
            acc.adjustmentsCount - m.adjustmentsCount,
        )

        override fun copy(acc: LexMetrics) = acc.copy()

        override fun emptyMetrics(): LexMetrics = LexMetrics.empty
        // The tree code receives NodeSize as its split threshold for nodes, while leaves are kept
        // whole by the overrides below.
        override fun splitThreshold(): Int = NodeSize

        // Leaves are never split or merged
        override fun isLeafOverflown(leafData: LexChunk): Boolean = false
        override fun isLeafUnderflown(leafData: LexChunk): Boolean = false
        override fun mergeLeaves(leafData1: LexChunk, leafData2: LexChunk): LexChunk = throw UnsupportedOperationException()
        override fun splitLeaf(leaf: LexChunk): List<LexChunk> = throw UnsupportedOperationException()

        // Builds a one-leaf rope from charCount and type, and the leaf's own metrics become the
        // root metrics, so chunkCount is 1.
        fun <T> trivial(charCount: Int, type: T) = run {
            val leaf = LexChunk(0, charCount, intArrayOf(0), arrayOf(type), 0)
            val metrics = calculateMetrics(leaf)
            val trivialRope = Tree(createNode(Ops, arrayOf(leaf), arrayOf(metrics)), metrics, Ops, Ops)
            LexRope<T>(trivialRope)
        }

        // This is the list form of rf used after rebuilding a node, and it yields the metrics
        // passed to replace; for example, children with charCount 10, 20 and 5 give 35.
        fun rf(metrics: List<LexMetrics>): LexMetrics {
            var restartableStatesCount = 0
            var lexCount = 0
            var chunkCount = 0
            var charCount = 0
            var adjustmentsCount = 0
            for (m in metrics) {
                restartableStatesCount += m.restartableStatesCount
                lexCount += m.lexCount
                chunkCount += m.chunkCount
                charCount += m.charCount
                adjustmentsCount += m.adjustmentsCount
            }
            return LexMetrics(
                restartableStatesCount,
                lexCount,
                chunkCount,
                charCount,
                adjustmentsCount,
            )
        }

        const val LeafSize = 128
        private const val NodeSize = 32
    }

    fun insertTail(chunk: LexChunk): LexRope<T> = insertTail(listOf(chunk))

    /**
     * Appends by rebuilding the last leaf's parent with the new chunks after its existing
     * children, keeping the metrics array in the same order as the children; when the root is
     * itself a leaf, up returns null and that leaf is used.
     */
    private fun insertTail(chunk: List<LexChunk>): LexRope<T> {
        val lastLeaf = zipper().zip.downToLastLeaf(Ops)
        val parent = lastLeaf.up(Ops) ?: lastLeaf
        val chunkMetrics= chunk.map(Ops::calculateMetrics)
        val newNode = createNode(
            Ops,
            arrayOf(*parent.node().children, *chunk.toTypedArray()),
            parent.node().metrics + chunkMetrics.toTypedArray(),
        )

        return LexZipper<T>(
            parent.replace(
                newNode,
                Ops.rf(newNode.metrics.toList()),
                Ops
            )
        ).root()
    }

    /**
     * Index 0 and an index equal to chunkCount go to insertHead and insertTail, because a scan to
     * chunkCount would find no chunk; any other index must name an existing chunk or the !!
     * throws.
     */
    fun insertAt(chunk: List<LexChunk>, chunkIndex: Int): LexRope<T> {
        if (chunkIndex == 0) return insertHead(chunk)
        if (chunkIndex == metrics.chunkCount) return insertTail(chunk)

        val parent = zipper().scanToChunkIndex(chunkIndex)!!.zip.run { up(Ops) ?: this }

        val chunkMetrics = chunk.map(Ops::calculateMetrics)
        val children = parent.node().children
        val childrenMetrics = parent.node().metrics
        val newNode = if (children.isEmpty()) {
            createNode(
                Ops,
                arrayOf(chunk.toTypedArray()),
                chunkMetrics.toTypedArray(),
            )
        } else {
            // Indexing children with this value needs acc.chunkCount to count the chunks before
            // the parent's first child; with 64 and chunkIndex 66, the new chunks land after the
            // parent's first two children.
            val relIndex = chunkIndex - parent.acc.chunkCount
            val leftPart = 0..<relIndex
            val rightPart = relIndex..<children.size
            createNode(
                Ops,
                arrayOf(*children.sliceArray(leftPart), *chunk.toTypedArray(), *children.sliceArray(rightPart)),
                childrenMetrics.sliceArray(leftPart) + chunkMetrics.toTypedArray() + childrenMetrics.sliceArray(
                    rightPart
                )
            )
        }

        return LexZipper<T>(
            parent.replace(
                newNode,
                Ops.rf(newNode.metrics.toList()),
                Ops
            )
        ).root()
    }

    /**
     * Mirrors insertTail at the front, putting the new chunks and their metrics before the first
     * leaf's siblings.
     */
    private fun insertHead(chunk: List<LexChunk>): LexRope<T> {
        val firstLeaf = zipper().zip.downToLeaf(Ops)
        val parent = firstLeaf.up(Ops) ?: firstLeaf
        val chunkMetrics= chunk.map(Ops::calculateMetrics)
        val newNode = createNode(
            Ops,
            arrayOf(*chunk.toTypedArray(), *parent.node().children),
            chunkMetrics.toTypedArray() + parent.node().metrics,
        )

        return LexZipper<T>(
            parent.replace(
                newNode,
                Ops.rf(newNode.metrics.toList()),
                Ops
            )
        ).root()
    }

    /**
     * Removes the leftmost leaf, so the rebuilt rope's chunkCount drops by one and its other
     * counts drop by that chunk's share.
     */
    fun deleteHead(): LexRope<T> {
        return LexZipper<T>(
            zipper().zip.downToLeaf(Ops).remove(Ops)
        ).root()
    }

    fun deleteTail(): LexRope<T> {
        return LexZipper<T>(zipper().zip.downToLastLeaf(Ops).remove(Ops)).root()
    }

    fun replaceAt(chunk: LexChunk, chunkIndex: Int): LexRope<T> {
        return zipper().scanToChunkIndex(chunkIndex)!!.replaceChunk(chunk).root()
    }

    fun chunkAt(chunkIndex: Int): LexChunk {
        return zipper().scanToChunkIndex(chunkIndex)!!.lexChunk()
    }

    /**
     * Reads and replaces in two separate scans to the same index, storing whatever operation
     * returns for the current chunk.
     */
    fun rewriteChunk(chunkIndex: Int, operation: LexChunk.() -> LexChunk): LexRope<T> {
        return replaceAt(chunkAt(chunkIndex).operation(), chunkIndex)
    }
}

/**
 * Counts the lexemes in the chunk by the number of recorded start offsets.
 */
fun lexemeCount(chunk: LexChunk): Int = chunk.lexemeStarts.size
