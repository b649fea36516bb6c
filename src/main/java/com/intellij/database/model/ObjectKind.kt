/*
 * Object kinds, each with a plural name for display, such as tables.
 */
package com.intellij.database.model

enum class ObjectKind(val pluralPresentableName: String) {
  ROOT("roots"),
  SCHEMA("schemas"),
  TABLE("tables"),
  VIRTUAL_VIEW("virtual views")
}
