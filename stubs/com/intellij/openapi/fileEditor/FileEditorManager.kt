// Stands in for the host platform's editor manager: keeps the files opened in the project, no editors are shown.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

@Service(Service.Level.PROJECT)
class FileEditorManager {
  val openFiles: MutableList<VirtualFile> = ArrayList()

  fun openFile(file: VirtualFile, focusEditor: Boolean) {
    if (file !in openFiles) openFiles += file
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
  }
}
