package com.jetbrains.ml

/**
 * A kind of object that an ML task works on; a unit is its own identity.
 */
class MLUnit<T : Any>

/**
 * The shared T keeps the value's type matched to its unit.
 */
class MLUnitInstance<T : Any>(val unit: MLUnit<T>, val value: T)
