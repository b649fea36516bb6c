// Stands in for the host platform's local file system: one VirtualFile per existing path; deleting, renaming and
// moving through it publishes VFS_CHANGES on the application's message bus.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import java.nio.file.Files
import java.nio.file.Path

class LocalFileSystem private constructor() {
  private val files = HashMap<Path, LocalFile>()

  @Synchronized
  fun findFileByNioFile(path: Path): VirtualFile? {
    val normalized = path.toAbsolutePath().normalize()
    return if (Files.exists(normalized)) files.getOrPut(normalized) { LocalFile(normalized) } else null
  }

  /**
   * The requestor is ignored here, while the platform's events carry it.
   */
  fun deleteFile(requestor: Any?, file: VirtualFile) {
    Files.delete(Path.of(file.path))
    synchronized(this) { files.remove(Path.of(file.path)) }
    publish(VFileDeleteEvent(file))
  }

  fun renameFile(requestor: Any?, file: VirtualFile, newName: String) {
    val oldName = file.name
    relocate(file as LocalFile, file.nioPath.resolveSibling(newName))
    publish(VFilePropertyChangeEvent(file, VirtualFile.PROP_NAME, oldName, newName))
  }

  fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) {
    relocate(file as LocalFile, Path.of(newParent.path).resolve(file.name))
    publish(VFileMoveEvent(file))
  }

  @Synchronized
  private fun relocate(file: LocalFile, target: Path) {
    Files.move(file.nioPath, target)
    files.remove(file.nioPath)
    file.nioPath = target
    files[target] = file
  }

  /**
   * Only after() is called, with one event per list; the platform also notifies listeners through
   * before() ahead of the change.
   */
  private fun publish(event: VFileEvent) =
    ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(listOf(event))

  private inner class LocalFile(var nioPath: Path) : VirtualFile() {
    override fun getName() = nioPath.fileName?.toString() ?: nioPath.toString()
    override fun getPath() = nioPath.toString()
    override fun getParent() = nioPath.parent?.let { findFileByNioFile(it) }
    override fun isDirectory() = Files.isDirectory(nioPath)
    override fun isValid() = Files.exists(nioPath)
    override fun getLength() = if (isValid) Files.size(nioPath) else 0
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)
  }

  companion object {
    private val instance = LocalFileSystem()

    @JvmStatic
    fun getInstance() = instance
  }
}
