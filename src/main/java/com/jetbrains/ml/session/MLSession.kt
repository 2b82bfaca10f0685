package com.jetbrains.ml.session

import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.tree.MLTree

/**
 * The units of a task by level, from the top one down; which units each unit sees when its features are
 * computed (a unit that should see itself lists itself); and the features that no model gets.
 */
class MLTask(
  val levels: List<Set<MLUnit<*>>>,
  val unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>>,
  val ignoredFeatures: Map<MLUnit<*>, Set<String>> = mapOf(),
)

class MLPlatform(val featureProviders: List<FeatureProvider>)

class MLSessionInfo(val platform: MLPlatform, val mlTask: MLTask)

class MLSession<M : MLModel<out P>, out P>(val id: Long, val info: MLSessionInfo) {
  /**
   * The top node of the tree, set by the top builder once it has made that node.
   */
  var tree: MLTree.ATopNode<M, @UnsafeVariance P>? = null
    internal set
}
