package com.intellij.database.model

import com.intellij.database.model.basic.BasicElement

/**
 * Definitions are matched to tree elements by their kind and their parent.
 */
object ModelExternalData {
  /** The definition of a virtual object: its kind, the element it stands under and its name. */
  data class ObjDesc(val kind: ObjectKind, val parent: BasicElement, val name: String)
}
