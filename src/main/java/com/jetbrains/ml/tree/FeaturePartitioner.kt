/*
 * Turns the raw features of one node into what a tree node stores: for each unit, the features in
 * use, split into those their provider declared and those it did not. Providers missing from the
 * input are dropped, and the rest are grouped by unit in platform order. A unit the model lists no
 * features for gets an empty partition.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.session.MLPlatform

class FeaturesPartition(val declaredUsed: List<Feature>, val nonDeclaredUsed: List<Feature>)

class FeaturePartitioner(
  private val platform: MLPlatform,
  private val knownFeatures: Map<MLUnit<*>, Set<String>>,
  private val ignoredFeatures: Map<MLUnit<*>, Set<String>>,
) {
  // Keeps the features that the model knows and the task does not ignore, split by whether they are declared.
  fun makeFeaturesPartition(featuresByProvider: Map<FeatureProvider, List<Feature>>): Map<MLUnit<*>, FeaturesPartition> =
    platform.featureProviders
      .filter { it in featuresByProvider }
      .groupBy { it.unit }
      .mapValues { (unit, providers) ->
        val usedNames = knownFeatures[unit].orEmpty() - ignoredFeatures[unit].orEmpty()
        // E.g. known {used, ignored} minus ignored {ignored} leaves {used}; of the features used,
        // ignored and unknown, only used survives, and it is declared.
        val partitions = providers.map { provider ->
          featuresByProvider.getValue(provider).filter { it.name in usedNames }.partition { it.name in provider.declaredFeatures }
        }
        FeaturesPartition(partitions.flatMap { it.first }, partitions.flatMap { it.second })
      }
}
