package com.intellij.database.model.basic

/** A node of the database tree. */
interface BasicNode {
  /**
   * Null when the node has no model, as for a data source without one.
   */
  val model: BasicModel?
  val displayName: String
}
