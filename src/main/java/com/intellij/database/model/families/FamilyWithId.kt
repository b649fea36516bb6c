package com.intellij.database.model.families

import com.intellij.database.model.ObjectKind
import com.intellij.database.view.structure.DvFamilyId

/** A folder of the tree that groups objects of one family under a host element. */
interface FamilyWithId {
  val familyId: DvFamilyId
  /**
   * The kind of element the folder stands under. It may be null.
   */
  val hostKind: ObjectKind?
}
