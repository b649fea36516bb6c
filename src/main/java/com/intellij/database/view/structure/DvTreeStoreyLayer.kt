package com.intellij.database.view.structure

import com.intellij.database.model.basic.BasicNode
import com.intellij.openapi.vfs.VirtualFile

/** One storey of the tree structure: it answers for the nodes it adds and asks the layer below, [base], for the rest. */
abstract class DvTreeStoreyLayer {
  abstract val name: String

  /**
   * The bottom layer of a stack never gets base set, so it must override every member that reaches
   * base; otherwise the call fails as uninitialized.
   */
  lateinit var base: DvTreeStoreyLayer
  lateinit var context: DvTreeContext

  val vo: DvViewOptions get() = context.viewOptions

  open fun parentOf(node: BasicNode): BasicNode? = baseParentOf(node)

  fun baseParentOf(node: BasicNode): BasicNode? = base.parentOf(node)

  open fun childrenOf(node: BasicNode): Sequence<BasicNode> = base.childrenOf(node)

  open fun isAlwaysLeaf(node: BasicNode): Boolean = base.isAlwaysLeaf(node)

  open fun presentableNameOf(node: BasicNode): String = base.presentableNameOf(node)

  open fun isValid(node: BasicNode): Boolean = base.isValid(node)

  /**
   * This goes through this layer's childrenOf, not base's, so the count includes the nodes this
   * layer adds.
   */
  open fun countAllChildrenOf(node: BasicNode): Int = childrenOf(node).count()

  /** Leaves out the extra nodes that layers add beside the model's objects. */
  open fun countRealChildrenOf(node: BasicNode): Int = childrenOf(node).count { it !is DvExtraNode }

  /** Drops what the layer caches. */
  open fun clearAll() {}

  open fun onFileChanged(virtualFiles: Collection<VirtualFile>) {}

  override fun toString() = name
}
