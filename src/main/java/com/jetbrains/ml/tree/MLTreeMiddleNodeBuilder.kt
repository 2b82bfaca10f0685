/*
 * Base of the builders that step down the tree one level at a time: each public entry first
 * computes a node's features from its units, then hands them to the subclass's buildChildren,
 * predict or onlyLog.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession

/**
 * Builds the nodes of the level below [upperNodes], computing each node's features.
 */
abstract class MLTreeMiddleNodeBuilder<M : MLModel<out P>, out P : Any>(
  session: MLSession<M, P>,
  upperNodes: List<MLTree<M, P>>,
  val mlModel: M,
) : MLTreeBuilder<M, P>(upperNodes, session) {
  abstract fun buildChildren(nodeFeatures: MLTreeNodeFeatures, nodeContext: Any?): MLTreeMiddleNodeBuilder<M, P>

  abstract fun predict(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): P

  abstract fun onlyLog(leafFeatures: MLTreeNodeFeatures, leafContext: Any?)

  /**
   * Features are computed before the subclass runs, so providers are called even when the subclass
   * then refuses the call.
   */
  fun buildChild(units: MLUnitsMap, context: Any?): MLTreeMiddleNodeBuilder<M, P> =
    buildChildren(computeNodeFeatures(units), context)

  fun predict(units: MLUnitsMap, context: Any?): P = predict(computeNodeFeatures(units), context)

  fun onlyLog(units: MLUnitsMap, context: Any?): Unit = onlyLog(computeNodeFeatures(units), context)

  /**
   * Throws IllegalStateException unless exactly one level remains; subclasses call it before they
   * predict or log.
   */
  protected fun requireLowestLevel() {
    check(nLowerLevels == 1) {
      "Only the lowest level of your ML task can be predicted or logged, the node's depth is ${prevNodeDepth + 1} " +
      "out of ${session.info.mlTask.levels.size}: call 'buildChild' first"
    }
  }

  // Each provider of a next-level unit computes its features from the instances in that unit's sight.
  private fun computeNodeFeatures(units: MLUnitsMap): MLTreeNodeFeatures {
    val unitsSights = getNextLevelUnitsSights(units)
    // Providers whose unit is not in the next level are skipped, so a provider runs only on its
    // own level; associateWith keeps platform order.
    val featuresByProvider = session.info.platform.featureProviders
      .filter { it.unit in unitsSights }
      .associateWith { it.computeFeatures(unitsSights.getValue(it.unit)) }
    return MLTreeNodeFeatures(units, featuresByProvider)
  }
}
