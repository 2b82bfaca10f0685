package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap

/**
 * associateBy keeps the last instance of a unit, so a later duplicate wins.
 */
fun Iterable<MLUnitInstance<*>>.unitsMapOf(): MLUnitsMap = MLUnitsMap(associateBy { it.unit })

// For a unit in both maps, the instance of [other] is kept.
operator fun MLUnitsMap.plus(other: MLUnitsMap): MLUnitsMap = (instances + other.instances).unitsMapOf()
