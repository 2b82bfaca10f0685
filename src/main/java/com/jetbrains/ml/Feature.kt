package com.jetbrains.ml

data class Feature(val name: String, val value: Any)

/**
 * Computes the features of [unit] from the instances in its sight, possibly more than it declares.
 */
interface FeatureProvider {
  val unit: MLUnit<*>

  /**
   * Names this provider promises; computeFeatures may return other names as well.
   */
  val declaredFeatures: Set<String>

  fun computeFeatures(unitSight: MLUnitsMap): List<Feature>
}
