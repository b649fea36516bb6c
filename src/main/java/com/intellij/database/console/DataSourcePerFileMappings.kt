package com.intellij.database.console

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic

/** Which data source each file of the project is attached to; every change is published on [TOPIC]. */
@Service(Service.Level.PROJECT)
class DataSourcePerFileMappings(private val project: Project) {
  /**
   * Keyed by file, so a file has at most one data source. Guarded by this.
   */
  private val mappings = LinkedHashMap<VirtualFile, String>()

  @Synchronized
  fun getDataSourceId(file: VirtualFile): String? = mappings[file]

  /** The files attached to the data source that still exist, in the order they were attached. */
  @Synchronized
  fun getAttachedFiles(dataSourceId: String): List<VirtualFile> =
    mappings.filter { it.value == dataSourceId && it.key.isValid }.keys.toList()

  fun attachDataSource(file: VirtualFile, dataSource: LocalDataSource) {
    // Re-attaching replaces the id but keeps the file's first place in the order.
    synchronized(this) { mappings[file] = dataSource.uniqueId }
    // Published after the lock is released, so listeners run outside it.
    mappingsChanged(file)
  }

  fun detachDataSource(file: VirtualFile) {
    // Publishes only when the file was attached.
    if (synchronized(this) { mappings.remove(file) } != null) mappingsChanged(file)
  }

  private fun mappingsChanged(file: VirtualFile) =
    project.messageBus.syncPublisher(TOPIC).onMappingsChangedForFiles(listOf(file))

  fun interface OnMappingsChangedListener {
    fun onMappingsChangedForFiles(changedFiles: Collection<VirtualFile>)
  }

  companion object {
    @JvmField
    val TOPIC: Topic<OnMappingsChangedListener> = Topic.create("DataSourcePerFileMappings", OnMappingsChangedListener::class.java)

    @JvmStatic
    fun getInstance(project: Project): DataSourcePerFileMappings = project.getService(DataSourcePerFileMappings::class.java)
  }
}
