package com.intellij.database.psi

import com.intellij.database.model.RawDataSource
import com.intellij.util.messages.Topic

/** Keeps data sources of one kind; their changes are published on [TOPIC] of the project's message bus. */
interface DataSourceManager<T : RawDataSource> {
  interface Listener {
    /**
     * Every method has an empty default, so a listener overrides only the events it needs.
     */
    fun <T : RawDataSource> dataSourceAdded(manager: DataSourceManager<T>, dataSource: T) {}

    fun <T : RawDataSource> dataSourceRemoved(manager: DataSourceManager<T>, dataSource: T) {}

    /**
     * Both the manager and the data source may be null here.
     */
    fun <T : RawDataSource> dataSourceChanged(manager: DataSourceManager<T>?, dataSource: T?) {}

    fun <T : RawDataSource> dataSourceGroupChanged(dataSource: T, oldGroupName: String?, newGroupName: String?) {}
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic.create("DataSourceManager", Listener::class.java)
  }
}
