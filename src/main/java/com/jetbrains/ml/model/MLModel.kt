package com.jetbrains.ml.model

import com.jetbrains.ml.Feature
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap

interface MLModel<P> {
  val knownFeatures: Map<MLUnit<*>, Set<String>>

  /**
   * [upperUnits] and [upperNodesContext] are those of the nodes above the leaf; [featuresPerLevel] holds the
   * features of every level's units.
   */
  fun predict(
    upperUnits: List<MLUnitsMap>,
    upperNodesContext: List<Any?>,
    featuresPerLevel: Map<MLUnit<*>, List<Feature>>,
  ): P
}
