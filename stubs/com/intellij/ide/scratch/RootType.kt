// Stands in for the host platform's scratch root type; the stand-in host makes one of each class plugin.xml registers.
package com.intellij.ide.scratch

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.vfs.VirtualFile

abstract class RootType protected constructor(val id: String) {
  companion object {
    @JvmStatic
    fun forFile(file: VirtualFile?): RootType? = ScratchFileService.findRootType(file)

    @JvmStatic
    fun getAllRootTypes(): List<RootType> =
      (ApplicationManager.getApplication() as ApplicationImpl).extensions("scratch.rootType").map { it as RootType }

    @JvmStatic
    fun <T : RootType> findByClass(cls: Class<T>): T = cls.cast(getAllRootTypes().first { cls.isInstance(it) })
  }
}
