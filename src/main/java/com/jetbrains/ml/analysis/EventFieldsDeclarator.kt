/*
 * Lets a logging source list the event fields it may write; the companion checks a list of written
 * pairs against that list, pair by pair in order.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair

interface EventFieldsDeclarator {
  val declaration: List<EventField<*>>

  companion object {
    // Throws IllegalArgumentException when a field is not in the declaration or comes twice.
    fun validateEventFields(declarator: EventFieldsDeclarator, fields: List<EventPair<*>>) {
      val writtenFields = mutableSetOf<EventField<*>>()
      for (pair in fields) {
        require(pair.field in declarator.declaration) { "Field '${pair.field.name}' is not declared by $declarator" }
        // Set.add returns false on a field's second write.
        require(writtenFields.add(pair.field)) { "Field '${pair.field.name}' is written more than once" }
      }
    }
  }
}
