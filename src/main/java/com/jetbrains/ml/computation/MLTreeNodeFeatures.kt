package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnitsMap

/**
 * One node's units and the features that the providers of its units computed.
 */
class MLTreeNodeFeatures(
  val units: MLUnitsMap,
  val featuresByProvider: Map<FeatureProvider, List<Feature>>,
)
