package com.jetbrains.ml.tree

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.session.MLPlatform

/**
 * The features of one unit that reach the model, split by whether their provider declared them.
 */
class FeaturesPartition(val declaredUsed: List<Feature>, val nonDeclaredUsed: List<Feature>)

class FeaturePartitioner(
  private val platform: MLPlatform,
  private val knownFeatures: Map<MLUnit<*>, Set<String>>,
  private val ignoredFeatures: Map<MLUnit<*>, Set<String>>,
) {
  /**
   * Keeps, for each unit, the features that the model knows for it and the task does not ignore, in the
   * order of the platform's providers.
   */
  fun makeFeaturesPartition(featuresByProvider: Map<FeatureProvider, List<Feature>>): Map<MLUnit<*>, FeaturesPartition> =
    platform.featureProviders
      .filter { it in featuresByProvider }
      .groupBy { it.unit }
      .mapValues { (unit, providers) ->
        val usedNames = knownFeatures[unit].orEmpty() - ignoredFeatures[unit].orEmpty()
        val partitions = providers.map { provider ->
          featuresByProvider.getValue(provider).filter { it.name in usedNames }.partition { it.name in provider.declaredFeatures }
        }
        FeaturesPartition(partitions.flatMap { it.first }, partitions.flatMap { it.second })
      }
}
