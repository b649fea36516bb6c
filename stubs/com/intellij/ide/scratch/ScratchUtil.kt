// Stands in for the host platform's scratch helpers.
package com.intellij.ide.scratch

import com.intellij.openapi.vfs.VirtualFile

object ScratchUtil {
  @JvmStatic
  fun isScratch(file: VirtualFile): Boolean = RootType.forFile(file) != null
}
