/*
 * A model names the features it knows per unit and predicts from units, contexts and per-unit
 * features.
 */
package com.jetbrains.ml.model

import com.jetbrains.ml.Feature
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap

interface MLModel<P> {
  val knownFeatures: Map<MLUnit<*>, Set<String>>

  fun predict(
    upperUnits: List<MLUnitsMap>,
    upperNodesContext: List<Any?>,
    featuresPerLevel: Map<MLUnit<*>, List<Feature>>,
  ): P
}
