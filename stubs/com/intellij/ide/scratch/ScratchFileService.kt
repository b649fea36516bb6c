// Stands in for the host platform's scratch service: each root type owns the directory <scratch root>/<id>, where the
// scratch root is the system property scratch.root.path (default ~/.scratches).
package com.intellij.ide.scratch

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

@Service(Service.Level.APP)
class ScratchFileService {
  fun getRootPath(rootType: RootType): String =
    Path.of(System.getProperty("scratch.root.path", System.getProperty("user.home") + "/.scratches"), rootType.id).toString()

  fun getRootType(file: VirtualFile?): RootType? = file?.let { f ->
    RootType.getAllRootTypes().firstOrNull { val root = getRootPath(it); f.path == root || f.path.startsWith("$root/") }
  }

  companion object {
    @JvmStatic
    fun getInstance(): ScratchFileService = ApplicationManager.getApplication().getService(ScratchFileService::class.java)

    @JvmStatic
    fun findRootType(file: VirtualFile?): RootType? = getInstance().getRootType(file)
  }
}
