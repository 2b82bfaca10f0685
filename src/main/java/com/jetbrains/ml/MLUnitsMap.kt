/*
 * Holds one instance per unit and reads it back, typed by the unit's type parameter.
 */
package com.jetbrains.ml

/**
 * The instances of one node's units, one per unit.
 */
class MLUnitsMap internal constructor(private val instancesByUnit: Map<MLUnit<*>, MLUnitInstance<*>>) {
  val instances: Collection<MLUnitInstance<*>>
    get() = instancesByUnit.values

  operator fun contains(unit: MLUnit<*>): Boolean = unit in instancesByUnit

  operator fun <T : Any> get(unit: MLUnit<T>): T = getMLUnitInstance(unit).value

  /**
   * Throws NoSuchElementException for an absent unit; the cast holds when each key is its
   * instance's own unit, as unitsMapOf builds it.
   */
  fun <T : Any> getMLUnitInstance(unit: MLUnit<T>): MLUnitInstance<T> {
    @Suppress("UNCHECKED_CAST")
    return instancesByUnit.getValue(unit) as MLUnitInstance<T>
  }
}
