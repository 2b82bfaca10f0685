@file:JvmName("MLTreeBuilderKt")

package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit

// Merges per-unit mappings; each unit may appear in only one of them.
internal fun <T> Iterable<Map<MLUnit<*>, T>>.joinByUniqueUnit(): Map<MLUnit<*>, T> {
  val joinedPerUnit = mutableMapOf<MLUnit<*>, T>()
  for (perUnitMapping in this) {
    for ((tier, value) in perUnitMapping) {
      // A repeated unit throws IllegalArgumentException instead of being overwritten. Empty input
      // gives an empty map.
      require(tier !in joinedPerUnit)
      joinedPerUnit[tier] = value
    }
  }
  return joinedPerUnit
}
