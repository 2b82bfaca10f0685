package com.jetbrains.ml

data class Feature(val name: String, val value: Any)

/**
 * Computes the features of one unit from the instances that this unit sees in its ML task.
 * It may compute features beyond [declaredFeatures]; those reach the model as non-declared ones.
 */
interface FeatureProvider {
  val unit: MLUnit<*>

  val declaredFeatures: Set<String>

  fun computeFeatures(unitSight: MLUnitsMap): List<Feature>
}
