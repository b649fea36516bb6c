package com.intellij.database.view.structure

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicNode

/** A node that a layer adds to the tree beside the model's own objects. */
interface DvExtraNode : BasicNode {
  /** Null for a node whose icon comes with its presentation. */
  val iconItem: DvTreeIconItem? get() = null

  fun getTreeNodeRank(): DvTreeNodeRank

  /**
   * The defaults describe a plain node: no count, not meaningful alone, and able to have children.
   */
  fun getShowCount(): Boolean = false

  fun isItselfMeaningful(): Boolean = false

  fun isAlwaysLeaf(): Boolean = false
}

/** Where a node sorts among its siblings. */
enum class DvTreeNodeRank {
  TL_SYNTHETIC,
  TL_EXTERNAL,
  TL_FAMILY,
  TL_ELEMENT
}

enum class DvTreeIconItem {
  QUERY_FOLDER,
  QUERY_FILE,
  VIRTUAL_FOLDER_ICON
}

/** Identifies a family folder by the kind of the objects it holds. */
data class DvFamilyId(val fakeKind: ObjectKind) {
  companion object {
    /**
     * Same as the constructor. As a data class, ids of the same kind are equal.
     */
    @JvmStatic
    fun wrap(kind: ObjectKind) = DvFamilyId(kind)
  }
}
