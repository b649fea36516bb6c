package com.intellij.database.view

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode

/** The tree node of a data source; its children are the top elements of the data source's model. */
class DataSourceNode(val dataSource: RawDataSource) : BasicNode {
  /**
   * Null for a data source of any other kind.
   */
  val localDataSource: LocalDataSource? get() = dataSource as? LocalDataSource

  /**
   * Read through on each access, so a replaced model shows at once.
   */
  override val model: BasicModel? get() = dataSource.model
  override val displayName: String get() = dataSource.name

  override fun toString() = displayName
}
