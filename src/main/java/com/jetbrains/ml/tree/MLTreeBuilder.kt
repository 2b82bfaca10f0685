/*
 * Holds the depth arithmetic shared by the tree builders. From the list of ancestor nodes it
 * derives the last ancestor's depth, how many levels remain and which units the next level
 * expects. It also resolves which unit instances each next-level unit may see.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.unit.plus
import com.jetbrains.ml.unit.unitsMapOf

sealed class MLTreeBuilder<M : MLModel<out P>, out P : Any>(
  internal val upperNodes: List<MLTree<M, P>>,
  val session: MLSession<M, P>,
) {
  protected val prevNodeDepth: Int = upperNodes.size - 1
  /**
   * For example, four task levels and two upper nodes give prevNodeDepth 1 and nLowerLevels 4 - 1
   * - 1 = 2.
   */
  protected val nLowerLevels: Int = session.info.mlTask.levels.size - prevNodeDepth - 1
  protected val nextLevelUnitsSet: Set<MLUnit<*>> = session.info.mlTask.levels[prevNodeDepth + 1]

  val sessionId: Long
    get() = session.id

  protected fun getNextLevelUnitsSights(nextLevelUnits: MLUnitsMap): Map<MLUnit<*>, MLUnitsMap> {
    val taskUnits = upperNodes
      .flatMap { it.units.instances }
      .unitsMapOf() + nextLevelUnits

    return nextLevelUnitsSet.associateWith { nextLevelUnit ->
      val nextLevelUnitSight = session.info.mlTask.unitsSights[nextLevelUnit] ?: setOf()
      // Each sighted unit is looked up among the ancestors' instances joined with the new ones; a
      // unit with no sights entry gets an empty map.
      nextLevelUnitSight.map { taskUnits.getMLUnitInstance(it) }.unitsMapOf()
    }
  }
}

// Merges per-unit mappings; each unit may appear in only one of them.
internal fun <T> Iterable<Map<MLUnit<*>, T>>.joinByUniqueUnit(): Map<MLUnit<*>, T> {
  val joinedPerUnit = mutableMapOf<MLUnit<*>, T>()
  for (perUnitMapping in this) {
    for ((unit, value) in perUnitMapping) {
      require(unit !in joinedPerUnit)
      joinedPerUnit[unit] = value
    }
  }
  return joinedPerUnit
}
