/*
 * Builds the view's tree from a stack of layers and answers every tree query from the topmost one,
 * which falls back through `base` to the layers beneath it. `setupLayers` creates the selected
 * layers, gives each the shared context and links each to the one before it. It must run before
 * any query, because `top` calls `layers.last()`, which throws on an empty list. Data source
 * events update the model registry held in the context, and removal, change and model replacement
 * also clear every layer's caches. File-change listeners forward the non-null files to every
 * layer.
 */
package com.intellij.database.view.structure

import com.intellij.database.DatabaseBundle
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.vfs.VirtualFile
import java.util.EnumSet

/** The database view's tree: a stack of layers, each asking the one below; the view asks the top one. */
open class DvTreeStructure(val context: DvTreeContext, private val availableLayerDefs: EnumSet<DvTreeLayerDef>) {
  /**
   * One root instance per structure; the model layer receives it when created, so the model layer
   * and the view share the same node object.
   */
  val root: BasicNode = RootNode()

  internal var layers: List<DvTreeStoreyLayer> = emptyList()
    private set

  private val top: DvTreeStoreyLayer get() = layers.last()

  open fun setupLayers(selectedLayerDefs: Set<DvTreeLayerDef?>) {
    // Iterating the EnumSet follows the enum's declaration order, not the order of
    // `selectedLayerDefs`, and that order decides which layer sits on which. Defs for which
    // `createLayer` returns null get no storey, and a null in the selection matches nothing.
    val newLayers = availableLayerDefs.filter { it in selectedLayerDefs }.mapNotNull { createLayer(it) }
    newLayers.forEachIndexed { i, layer ->
      layer.context = context
      // The bottom layer's lateinit `base` stays unset, so any of its methods that fall back to
      // the default delegation would throw on access to `base`.
      if (i > 0) layer.base = newLayers[i - 1]
    }
    layers = newLayers
  }

  private fun createLayer(def: DvTreeLayerDef): DvTreeStoreyLayer? = when (def) {
    DvTreeLayerDef.DVL_MODEL -> DvTreeModelLayer(root)
    DvTreeLayerDef.DVL_FILES -> DvTreeFilesLayer()
    DvTreeLayerDef.DVL_IMPLANTS -> DvTreeImplantingLayer()
    else -> null
  }

  fun childrenOf(node: BasicNode): Sequence<BasicNode> = top.childrenOf(node)
  fun parentOf(node: BasicNode): BasicNode? = top.parentOf(node)
  fun isAlwaysLeaf(node: BasicNode): Boolean = top.isAlwaysLeaf(node)
  fun presentableNameOf(node: BasicNode): String = top.presentableNameOf(node)
  fun isValid(node: BasicNode): Boolean = top.isValid(node)
  fun countAllChildrenOf(node: BasicNode): Int = top.countAllChildrenOf(node)
  fun countRealChildrenOf(node: BasicNode): Int = top.countRealChildrenOf(node)

  /**
   * The text comes from the top layer, so any layer may rename a node; implanted nodes then
   * decorate the same presentation further.
   */
  fun updatePresentation(node: BasicNode, presentation: PresentationData) {
    presentation.setPresentableText(presentableNameOf(node))
    if (node is DvTreeImplantingLayer.ImplantedNode) node.updatePresentation(context.project, presentation, this, context.viewOptions)
  }

  /**
   * Each layer drops its own caches; the next queries rebuild them from the layers below.
   */
  fun clearAll() = layers.forEach { it.clearAll() }

  fun onViewOptionsChanged() = clearAll()

  /**
   * Adding only registers the model and keeps existing caches, unlike removal and change below,
   * which also clear them.
   */
  fun dataSourceAdded(dataSource: RawDataSource) = context.modelRegistry.add(dataSource)

  fun dataSourceRemoved(dataSource: RawDataSource) {
    context.modelRegistry.remove(dataSource)
    clearAll()
  }

  fun dataSourceChanged(dataSource: RawDataSource) {
    context.modelRegistry.update(dataSource)
    clearAll()
  }

  fun dataSourceModelReplaced(dataSource: RawDataSource, oldModel: BasicModel?, newModel: BasicModel?) {
    context.modelRegistry.update(dataSource)
    clearAll()
  }

  /**
   * Only the registry entry is refreshed here; layer caches are kept.
   */
  fun notifyDataSourcePathChanged(dataSource: RawDataSource) = context.modelRegistry.update(dataSource)

  /**
   * Has no model and takes its display name from the resource bundle.
   */
  private class RootNode : BasicNode {
    override val model: BasicModel? get() = null
    override val displayName: String get() = DatabaseBundle.message("database.view.root.name")
  }
}

fun queryFileListener(structure: DvTreeStructure, files: Collection<VirtualFile?>) = fileChanged(structure, files)

fun vfsChangesListener(structure: DvTreeStructure, files: Collection<VirtualFile?>) = fileChanged(structure, files)

/**
 * `queryFileListener` and `vfsChangesListener` both land here. Null entries are dropped before any
 * layer sees the list, so layers receive a collection without nulls.
 */
private fun fileChanged(structure: DvTreeStructure, files: Collection<VirtualFile?>) {
  val changed = files.filterNotNull()
  structure.layers.forEach { it.onFileChanged(changed) }
}
