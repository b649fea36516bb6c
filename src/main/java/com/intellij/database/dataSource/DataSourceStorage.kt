/*
 * Holds the project's local data sources and notifies message bus listeners synchronously after
 * each change, so a listener already sees the updated list, name or group. Removal notifies only
 * when the source was in the list. Adding has no such check, so adding one source twice leaves two
 * entries and sends two events.
 */
package com.intellij.database.dataSource

import com.intellij.database.psi.DataSourceManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

/** The project's local data sources: adding and group changes go to [DataSourceManager.TOPIC], removal and changes to [TOPIC]. */
@Service(Service.Level.PROJECT)
class DataSourceStorage(private val project: Project) : DataSourceManager<LocalDataSource> {
  /**
   * A copy-on-write list, so a reader iterating it, such as the lookup in DbPsiFacade, walks a
   * snapshot while sources are added or removed.
   */
  val dataSources: MutableList<LocalDataSource> = CopyOnWriteArrayList()

  fun addDataSource(dataSource: LocalDataSource) {
    dataSources += dataSource
    project.messageBus.syncPublisher(DataSourceManager.TOPIC).dataSourceAdded(this, dataSource)
  }

  fun removeDataSource(dataSource: LocalDataSource) {
    if (dataSources.remove(dataSource)) project.messageBus.syncPublisher(TOPIC).dataSourceRemoved(dataSource)
  }

  /**
   * The name is assigned before publishing, and dataSourceChanged gets this source rather than
   * null, so listeners refresh only this one.
   */
  fun renameDataSource(dataSource: LocalDataSource, newName: String) {
    dataSource.name = newName
    project.messageBus.syncPublisher(TOPIC).dataSourceChanged(dataSource)
  }

  /**
   * The old group name is read before the assignment so that listeners receive both the old and
   * the new name; a null on either side is passed on as is.
   */
  fun setGroupName(dataSource: LocalDataSource, groupName: String?) {
    val oldGroupName = dataSource.groupName
    dataSource.groupName = groupName
    project.messageBus.syncPublisher(DataSourceManager.TOPIC).dataSourceGroupChanged(dataSource, oldGroupName, groupName)
  }

  interface Listener {
    fun dataSourceRemoved(dataSource: LocalDataSource)

    /** A null data source means the whole storage changed. */
    fun dataSourceChanged(dataSource: LocalDataSource?)
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Listener> = Topic.create("DataSourceStorage", Listener::class.java)

    @JvmStatic
    fun getInstance(project: Project): DataSourceStorage = project.getService(DataSourceStorage::class.java)
  }
}
