package dravizo.rope

/**
 * Position in a Tree: the element here (leaf data or a Node) with its metrics, the accumulated
 * metrics acc of everything left of it, and the path up. Every move or edit returns a new zipper;
 * a replace is written into the parents by up or root.
 */
class Zipper<M, A, D> internal constructor(
    val acc: A,
    @PublishedApi internal val item: Any?,
    internal val itemMetrics: M,
    internal val parent: Zipper<M, A, D>?,
    internal val index: Int,
    // Whether item differs from the parent's child at index, so up must rebuild the parent.
    internal val changed: Boolean,
    internal val tree: Tree<M, D>,
)

fun <M, A, D> zipper(tree: Tree<M, D>, ops: AccOps<M, A>): Zipper<M, A, D> =
    Zipper(ops.empty(), tree.root, tree.metrics, null, 0, false, tree)

fun <M, A, D> Zipper<M, A, D>.metrics(): M = itemMetrics

@Suppress("UNCHECKED_CAST")
fun <M, A, D> Zipper<M, A, D>.data(): D = item as D

@Suppress("UNCHECKED_CAST")
fun <M, A, D> Zipper<M, A, D>.node(): Node<M> = item as Node<M>

private fun <M, A, D> Zipper<M, A, D>.child(i: Int, acc: A): Zipper<M, A, D> =
    Zipper(acc, node().children[i], node().metrics[i], this, i, false, tree)

@PublishedApi
internal fun <M, A, D> Zipper<M, A, D>.firstChild(): Zipper<M, A, D>? =
    if ((item as? Node<*>)?.children?.isNotEmpty() == true) child(0, acc) else null

fun <M, A, D> Zipper<M, A, D>.downToLeaf(ops: AccOps<M, A>): Zipper<M, A, D> =
    firstChild()?.downToLeaf(ops) ?: this

fun <M, A, D> Zipper<M, A, D>.downToLastLeaf(ops: AccOps<M, A>): Zipper<M, A, D> {
    firstChild() ?: return this
    val n = node()
    var a = acc
    // The last child's acc adds every earlier sibling, e.g. a and b for children [a, b, c].
    for (i in 0..<n.children.lastIndex) a = ops.add(a, n.metrics[i], n.children[i] !is Node<*>)
    return child(n.children.lastIndex, a).downToLastLeaf(ops)
}

// A copy of this array with element i replaced by items; copyOf keeps the runtime element type.
private fun <T> Array<T>.spliced(i: Int, items: List<T>): Array<T> {
    // copyOf sets the new size, padding with nulls or dropping the end. The tail after i is copied
    // from the original, not from out. E.g. size 4, i 1, two items: new size 5, and old 2..3 move
    // to 3..4.
    @Suppress("UNCHECKED_CAST")
    val out = copyOf(size - 1 + items.size) as Array<T>
    copyInto(out, i + items.size, i + 1)
    items.forEachIndexed { j, x -> out[i + j] = x }
    return out
}

// The parent position with the element here replaced by items.
private fun <M, A, D> Zipper<M, A, D>.splice(items: List<Any?>, metrics: List<M>, ops: MetricsOps<M, D>): Zipper<M, A, D> {
    val p = parent!!
    val n = Node(p.node().children.spliced(index, items), p.node().metrics.spliced(index, metrics))
    // The parent's metrics are refolded from all children. acc stays p.acc since nothing left of
    // the parent changed. changed is set so the grandparent is rebuilt too.
    return Zipper(p.acc, n, n.metrics.fold(ops.emptyMetrics(), ops::rf), p.parent, p.index, true, tree)
}

fun <M, A, D> Zipper<M, A, D>.up(ops: MetricsOps<M, D>): Zipper<M, A, D>? =
    parent?.let { if (changed) splice(listOf(item), listOf(itemMetrics), ops) else it }

fun <M, A, D> Zipper<M, A, D>.root(ops: MetricsOps<M, D>): Tree<M, D> {
    val top = generateSequence(this) { it.up(ops) }.last()
    // Ops come from the tree, not from the argument.
    return Tree(top.node(), top.itemMetrics, tree.metricsOps, tree.splitOps)
}

@Suppress("UNUSED_PARAMETER")
fun <M, A, D> Zipper<M, A, D>.replace(item: Any?, metrics: M, ops: MetricsOps<M, D>): Zipper<M, A, D> =
    Zipper(acc, item, metrics, parent, index, true, tree)

fun <M, A, D> Zipper<M, A, D>.replaceWithMany(items: List<Any?>, metrics: List<M>, ops: MetricsOps<M, D>): Zipper<M, A, D> =
    splice(items, metrics, ops).let { if (items.isEmpty()) it else it.child(index, acc) }

/**
 * Removes the element here and returns the position of the node it was removed from; a parent
 * left empty is removed in turn, but the root stays, possibly as an empty node.
 */
fun <M, A, D> Zipper<M, A, D>.remove(ops: MetricsOps<M, D>): Zipper<M, A, D> {
    val p = splice(emptyList(), emptyList(), ops)
    return if (p.parent != null && p.node().children.isEmpty()) p.remove(ops) else p
}

/** The element right after this one, climbing up past the ends of nodes; null at the end. */
@PublishedApi
internal fun <M, A, D, O> Zipper<M, A, D>.skip(ops: O): Zipper<M, A, D>?
        where O : MetricsOps<M, D>, O : AccOps<M, A> {
    val p = up(ops) ?: return null
    // up runs first so any pending change is written into the parent; the sibling's acc adds this
    // element's metrics.
    return if (index < p.node().children.lastIndex) p.child(index + 1, ops.add(acc, itemMetrics, item !is Node<*>))
    else p.skip(ops)
}

fun <M, A, D, O> Zipper<M, A, D>.nextLeaf(ops: O): Zipper<M, A, D>
        where O : MetricsOps<M, D>, O : AccOps<M, A> =
    (skip(ops) ?: throw NoSuchElementException()).downToLeaf(ops)

fun Zipper<*, *, *>.isRightmost(): Boolean =
    parent.let { it == null || index == (it.item as Node<*>).children.lastIndex && it.isRightmost() }

// Only the root can be an empty node, so every element to the right holds a leaf.
fun Zipper<*, *, *>.hasNext(): Boolean = !isRightmost()

fun <M, A, D, O> Zipper<M, A, D>.rightmostLeaf(ops: O): Zipper<M, A, D>
        where O : MetricsOps<M, D>, O : AccOps<M, A> =
    generateSequence(this) { it.up(ops) }.last().downToLastLeaf(ops)

/**
 * From this position rightwards, the first leaf for which pred holds, descending only into nodes
 * for which it holds; null when there is none.
 */
inline fun <M, A, D, O> scanRight(zipper: Zipper<M, A, D>, ops: O, pred: (Zipper<M, A, D>) -> Boolean): Zipper<M, A, D>?
        where O : MetricsOps<M, D>, O : AccOps<M, A> {
    var z = zipper
    while (true) {
        val down = if (pred(z)) {
            if (z.item !is Node<*>) return z
            z.firstChild()
        } else null
        // A failed pred skips the whole subtree, adding its metrics to acc.
        z = down ?: z.skip(ops) ?: return null
    }
}
