package dravizo.rope

/**
 * Computes the metrics M of leaf data D and combines the metrics of siblings.
 */
interface MetricsOps<M, D> {
    fun calculateMetrics(data: D): M
    /**
     * Start value of the fold over a node's child metrics with rf.
     */
    fun emptyMetrics(): M
    /**
     * Combines two sibling metrics; for LexRope each count is summed.
     */
    fun rf(m1: M, m2: M): M
    val supportsSubtraction: Boolean
}

/**
 * Accumulates the metrics M of the elements left of a zipper position into A; isLeaf is true
 * when m is one leaf's metrics and false when it is a whole subtree's.
 */
interface AccOps<M, A> {
    fun empty(): A
    fun add(acc: A, m: M, isLeaf: Boolean): A
    /**
     * Inverse of add for the same m and isLeaf, so a zipper can step back.
     */
    fun subtract(acc: A, m: M, isLeaf: Boolean): A
    fun copy(acc: A): A
}

/**
 * Tells when leaves of data D should be split or merged.
 */
interface SplitOps<D> {
    fun splitThreshold(): Int
    fun isLeafOverflown(leafData: D): Boolean
    fun isLeafUnderflown(leafData: D): Boolean
    fun mergeLeaves(leafData1: D, leafData2: D): D
    fun splitLeaf(leaf: D): List<D>
}

/**
 * Inner node: each child is leaf data or a Node, and metrics[i] holds the metrics of children[i].
 * Never written into once built.
 */
class Node<M>(val children: Array<Any?>, val metrics: Array<M>)

// The ops argument only fixes M for the caller.
@Suppress("UNUSED_PARAMETER")
fun <M, D> createNode(ops: MetricsOps<M, D>, children: Array<Any?>, metrics: Array<M>): Node<M> =
    Node(children, metrics)

/**
 * Persistent tree whose root is a Node; it keeps its ops so a zipper can give back a tree with
 * the same ops.
 */
class Tree<M, D>(val root: Node<M>, val metrics: M, val metricsOps: MetricsOps<M, D>, val splitOps: SplitOps<D>)
