package com.intellij.database.view.structure

import com.intellij.database.model.basic.BasicMixinElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.view.DataSourceNode

/** The bottom layer: the root, one node per data source, and each data source's model elements. */
class DvTreeModelLayer(private val root: BasicNode) : DvTreeStoreyLayer() {
  override val name = "Model"

  override fun parentOf(node: BasicNode): BasicNode? = when (node) {
    is DataSourceNode -> root
    is BasicMixinElement -> node.parent?.let { if (it is BasicRoot) context.modelRegistry.getDataSourceNode(it) else it }
    else -> null
  }

  override fun childrenOf(node: BasicNode): Sequence<BasicNode> = when {
    node === root -> context.modelRegistry.dataSourceNodes.asSequence()
    // A data source with no model has no children.
    node is DataSourceNode -> node.model?.root?.children?.asSequence() ?: emptySequence()
    node is BasicMixinElement -> node.children.asSequence()
    else -> emptySequence()
  }

  override fun isAlwaysLeaf(node: BasicNode): Boolean = when (node) {
    is DvExtraNode -> node.isAlwaysLeaf()
    is BasicMixinElement -> node.metaObject.children.isEmpty()
    else -> false
  }

  override fun presentableNameOf(node: BasicNode): String = node.displayName

  /** A node is valid while the data source it belongs to is in the tree. */
  override fun isValid(node: BasicNode): Boolean = when {
    node === root -> true
    // An identity check against the current nodes, so a node replaced by update becomes invalid.
    node is DataSourceNode -> node in context.modelRegistry.dataSourceNodes
    else -> node.model?.let { context.modelRegistry.getDataSourceNode(it.root) } != null
  }
}
