package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap

/**
 * If a unit comes more than once, its last instance is kept.
 */
fun Iterable<MLUnitInstance<*>>.unitsMapOf(): MLUnitsMap = MLUnitsMap(associateBy { it.unit })

/**
 * The instances of both maps; for a unit in both, the one of [other] is kept.
 */
operator fun MLUnitsMap.plus(other: MLUnitsMap): MLUnitsMap = (instances + other.instances).unitsMapOf()
