/*
 * Pairs a node's unit instances with the features each provider computed for them.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnitsMap

class MLTreeNodeFeatures(
  val units: MLUnitsMap,
  val featuresByProvider: Map<FeatureProvider, List<Feature>>,
)
