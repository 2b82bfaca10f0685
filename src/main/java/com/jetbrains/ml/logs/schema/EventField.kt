package com.jetbrains.ml.logs.schema

/**
 * A field is its own identity: two fields with the same name are different fields.
 */
class EventField<T>(val name: String)

class EventPair<T>(val field: EventField<T>, val data: T)
