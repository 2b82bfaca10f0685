/*
 * Collects, for a model, the features it can use from a chain of tree levels. Each level's
 * partition is filtered to the units the model knows, and the per-level results are merged, which
 * fails if a unit appears on more than one level.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.Feature
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.model.MLModel

interface MLTreeBottomNodeBuilder<M : MLModel<out P>, out P : Any> {
  fun extractFeaturesForModel(
    mlModel: M,
    featuresPerLevel: Iterable<Map<MLUnit<*>, FeaturesPartition>>,
  ): Map<MLUnit<*>, List<Feature>> {
    return featuresPerLevel.map { extractFeaturesForModel(mlModel, it) }.joinByUniqueUnit()
  }

  private fun extractFeaturesForModel(
    mlModel: M,
    features: Map<MLUnit<*>, FeaturesPartition>,
  ): Map<MLUnit<*>, List<Feature>> {
    return features.keys
      .filter { mlModel.knownFeatures.containsKey(it) }
      .associateWith {
        val unitFeaturesPartition = features.getValue(it)
        unitFeaturesPartition.declaredUsed + unitFeaturesPartition.nonDeclaredUsed
      }
  }
}
