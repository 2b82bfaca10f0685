package com.jetbrains.ml

/**
 * A kind of object that an ML task works on. A unit is its own identity, so two units with the same
 * name are still different map keys.
 */
class MLUnit<T : Any>(val name: String) {
  override fun toString(): String = name
}

/**
 * One object of a unit.
 */
data class MLUnitInstance<T : Any>(val unit: MLUnit<T>, val value: T)
