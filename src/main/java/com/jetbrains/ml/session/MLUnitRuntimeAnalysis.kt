/*
 * Collects analysis-field producers for one ML unit and applies them once to a model tree. Callers
 * register producers through writeAnalysis until finalizeRuntimeAnalysis runs. That method walks
 * the tree, calls every producer at each branch's top-most node holding the unit, then validates
 * each such node's fields against the declarators and marks the session stopped. One lock guards
 * the producer list and the stopped flag.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.tree.MLTree
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class MLUnitRuntimeAnalysis<I : Any>(
  internal val unit: MLUnit<I>,
  private val declarators: Collection<EventFieldsDeclarator>
) {
  private val lock = ReentrantLock()
  private var stopped = false
  /**
   * Maps each declared field to its declarator; if two declarators declare the same field, toMap
   * keeps the later one.
   */
  private val declaratorOfField: Map<EventField<*>, EventFieldsDeclarator> =
    declarators.flatMap { declarator -> declarator.declaration.map { field -> field to declarator } }.toMap()

  private val fieldsProducers = mutableListOf<
    (
    treePathToRoot: List<MLTree<*, *>>,
    instance: I
    ) -> List<EventPair<*>>
    >()

  fun writeAnalysis(
    produceFields: (
      treePathToRoot: List<MLTree<*, *>>,
      instance: I
    ) -> List<EventPair<*>>,
  ): Boolean =
    lock.withLock {
      // Registering after a successful finalization throws IllegalArgumentException.
      require(!stopped) { "ML session has already been finished, unable to write any analysis" }
      fieldsProducers.add(produceFields)
    }

  fun <M : MLModel<P>, P> finalizeRuntimeAnalysis(tree: MLTree.ATopNode<M, P>): Map<MLTree<M, P>, List<EventPair<*>>> = lock.withLock {
    val analysis = mutableMapOf<MLTree<*, *>, List<EventPair<*>>>()

    tree.accept(object : MLTree.Visitor {
      // nodes from the top node down to the currently visited one
      val nodesOnPathToRoot = mutableListOf<MLTree<*, *>>()

      // The node is pushed before the action and popped in finally, so the path passed to
      // producers ends with the current node and stays balanced even if a producer throws.
      private fun <R> withPathToRoot(node: MLTree<*, *>, action: () -> R): R {
        nodesOnPathToRoot += node
        try {
          return action()
        }
        finally {
          nodesOnPathToRoot.removeLast()
        }
      }

      fun checkNode(node: MLTree<*, *>): Boolean {
        if (unit !in node.units) return false
        val instance = node.units[unit]
        val instanceFeedback = feedbackForInstance(nodesOnPathToRoot, instance)
        // Nodes whose producers yield nothing get no map entry.
        if (instanceFeedback.isNotEmpty())
          analysis[node] = instanceFeedback
        return true
      }

      override fun acceptMiddle(middle: MLTree.Middle<*, *>): Unit =
        withPathToRoot(middle) {
          // Children are visited only when this node lacks the unit, so producers never run for
          // descendants of a node that holds it.
          if (!checkNode(middle)) {
            for (child in middle.children) {
              child.accept(this)
            }
          }
        }

      override fun acceptLeaf(leaf: MLTree.Leaf<*, *>): Unit = withPathToRoot(leaf) { checkNode(leaf) }

      override fun acceptRoot(root: MLTree.Root<*, *>): Unit =
        withPathToRoot(root) {
          if (!checkNode(root)) {
            for (child in root.children) {
              child.accept(this)
            }
          }
        }

      override fun acceptSolitaryNode(solitaryNode: MLTree.SolitaryNode<*, *>): Unit =
        withPathToRoot(solitaryNode) { checkNode(solitaryNode) }
    })


    tree.accept(object : MLTree.VisitorRecursive<M, P> {
      override fun acceptNode(node: MLTree<M, P>): Boolean {
        // Nodes holding the unit are validated even without stored analysis, so an empty field
        // list still goes through each declarator's check.
        if (unit !in node.units) return true
        val nodeAnalysis = analysis[node].orEmpty()
        val nodeAnalysisFieldPerDeclarator = nodeAnalysis.groupBy { declaratorOfField[it.field] }
        // Fields with no declarator are grouped under the null key. Throwing here leaves stopped
        // false, so writes stay allowed.
        if (!nodeAnalysisFieldPerDeclarator[null].isNullOrEmpty()) {
          throw IllegalArgumentException(
            """
            There are analysis fields in the ML tree that were not declared: ${nodeAnalysisFieldPerDeclarator[null]?.map { it.field.name }}
          """.trimIndent())
        }
        for (declarator in declarators) {
          val declaratorFields = nodeAnalysisFieldPerDeclarator[declarator].orEmpty()
          EventFieldsDeclarator.validateEventFields(declarator, declaratorFields)
        }
        return false
      }
    })

    stopped = true
    // The cast holds because every key was taken from a node of this tree.
    @Suppress("UNCHECKED_CAST")
    analysis as Map<MLTree<M, P>, List<EventPair<*>>>
  }

  /**
   * Producers run in registration order, and their pairs are concatenated in that order.
   */
  private fun feedbackForInstance(
    pathToRoot: List<MLTree<*, *>>,
    instance: I
  ): List<EventPair<*>> =
    buildList { fieldsProducers.forEach { producer -> addAll(producer(pathToRoot, instance)) } }
}
