/*
 * A typed, named log field, and a pair binding it to one value.
 */
package com.jetbrains.ml.logs.schema

class EventField<T>(val name: String)

class EventPair<T>(val field: EventField<T>, val data: T)
