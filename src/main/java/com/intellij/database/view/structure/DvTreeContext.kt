package com.intellij.database.view.structure

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.view.DataSourceNode
import com.intellij.database.view.DatabaseViewOptions
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import java.util.concurrent.CopyOnWriteArrayList

class DvTreeContext(val project: Project, val viewOptions: DvViewOptions, val log: Logger) {
  /**
   * Read once when the context is made. A later registry change takes effect only in a new
   * context.
   */
  val useNiceFolders: Boolean = Registry.`is`("database.view.nice.folders", true)

  val modelRegistry = ModelRegistry(project)

  /** The data sources shown in the tree: those of the project's storage when the tree is built, then each event. */
  class ModelRegistry(project: Project) {
    // Taken from the storage once. Later changes arrive only through add, remove and update.
    private val nodes = CopyOnWriteArrayList(DataSourceStorage.getInstance(project).dataSources.map { DataSourceNode(it) })

    val dataSourceNodes: List<DataSourceNode> get() = nodes

    fun add(dataSource: RawDataSource) {
      // A data source already shown gets no second node.
      if (nodes.none { it.dataSource == dataSource }) nodes += DataSourceNode(dataSource)
    }

    fun remove(dataSource: RawDataSource) {
      nodes.removeIf { it.dataSource == dataSource }
    }

    /** Gives the data source a new node, so that nothing cached for the old one is taken for it. */
    fun update(dataSource: RawDataSource) {
      // DataSourceNode has no equals, so the new node never matches the old one.
      nodes.replaceAll { if (it.dataSource == dataSource) DataSourceNode(dataSource) else it }
    }

    // Matched by root identity. Null for a root that belongs to no listed source.
    fun getDataSourceNode(root: BasicRoot): DataSourceNode? = nodes.firstOrNull { it.model?.root === root }

    fun getLocalDataSource(element: BasicElement): LocalDataSource? =
      nodes.firstOrNull { it.model === element.model }?.localDataSource
  }
}

object DvViewOptionsFun {
  fun getDatabaseViewOptions(project: Project): DvViewOptions = DatabaseViewOptions.getInstance(project)
}
