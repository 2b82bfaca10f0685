package com.jetbrains.ml.session

import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.tree.MLTree

/**
 * [unitsSights]: the units whose instances a unit's feature providers get, itself only if listed.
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
   * Set by the tree builders: a Root, or a SolitaryNode on a one-level task; null until the first
   * node is built.
   */
  var tree: MLTree.ATopNode<M, @UnsafeVariance P>? = null
    internal set
}
