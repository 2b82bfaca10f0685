/*
 * Models a session's finished tree as a sealed hierarchy: a top node is either a Root with
 * children or a SolitaryNode with a prediction, and lower nodes are either a Middle with children
 * or a Leaf with an optional prediction. Every node keeps its unit instances, context, per-unit
 * feature partition and per-unit analysis pairs. Visitor dispatches on one node's kind, while
 * VisitorRecursive walks a whole subtree.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel

sealed class MLTree<M : MLModel<out P>, out P>(
  val units: MLUnitsMap,
  val context: Any?,
  val features: Map<MLUnit<*>, FeaturesPartition>,
  val analysis: Map<MLUnit<*>, List<EventPair<*>>>,
) {
  /**
   * Each node's accept calls the one method for its own kind and does not descend into children.
   */
  interface Visitor {
    fun acceptRoot(root: Root<*, *>)

    fun acceptSolitaryNode(solitaryNode: SolitaryNode<*, *>)

    fun acceptMiddle(middle: Middle<*, *>)

    fun acceptLeaf(leaf: Leaf<*, *>)
  }

  interface VisitorRecursive<M : MLModel<out P>, P> {
    // Returns whether the visit goes on into the children of [node].
    fun acceptNode(node: MLTree<M, P>): Boolean
  }

  abstract fun accept(visitor: Visitor)

  /**
   * Depth first and pre-order: a node comes before its children, which are visited in list order;
   * a false answer skips that node's subtree but not its siblings.
   */
  fun accept(visitor: VisitorRecursive<M, @UnsafeVariance P>) {
    if (!visitor.acceptNode(this)) return
    // The when is exhaustive over the sealed subclasses, so a new node kind will not compile until
    // it is handled here.
    val children = when (this) {
      is Root -> children
      is Middle -> children
      is SolitaryNode, is Leaf -> listOf()
    }
    for (child in children) {
      child.accept(visitor)
    }
  }

  /**
   * The common type of the two top-node kinds, and the type that MLSession.tree holds.
   */
  sealed class ATopNode<M : MLModel<out P>, out P>(
    units: MLUnitsMap,
    context: Any?,
    features: Map<MLUnit<*>, FeaturesPartition>,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : MLTree<M, P>(units, context, features, analysis)

  class Root<M : MLModel<out P>, out P>(
    units: MLUnitsMap,
    context: Any?,
    features: Map<MLUnit<*>, FeaturesPartition>,
    val children: List<MLTree<M, P>>,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : ATopNode<M, P>(units, context, features, analysis) {
    override fun accept(visitor: Visitor): Unit = visitor.acceptRoot(this)
  }

  class SolitaryNode<M : MLModel<out P>, out P>(
    units: MLUnitsMap,
    context: Any?,
    features: Map<MLUnit<*>, FeaturesPartition>,
    val prediction: P?,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : ATopNode<M, P>(units, context, features, analysis) {
    override fun accept(visitor: Visitor): Unit = visitor.acceptSolitaryNode(this)
  }

  class Middle<M : MLModel<out P>, out P>(
    units: MLUnitsMap,
    context: Any?,
    features: Map<MLUnit<*>, FeaturesPartition>,
    val children: List<MLTree<M, P>>,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : MLTree<M, P>(units, context, features, analysis) {
    override fun accept(visitor: Visitor): Unit = visitor.acceptMiddle(this)
  }

  class Leaf<M : MLModel<out P>, out P>(
    units: MLUnitsMap,
    context: Any?,
    features: Map<MLUnit<*>, FeaturesPartition>,
    val prediction: P?,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : MLTree<M, P>(units, context, features, analysis) {
    override fun accept(visitor: Visitor): Unit = visitor.acceptLeaf(this)
  }
}
