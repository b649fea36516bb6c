package com.intellij.database.dataSource.srcStorage

import com.intellij.openapi.vfs.VirtualFile

object DbSrcUtilsCore {
  /** The sources of a data source's objects (routine and view texts) are kept below a directory of this name. */
  private const val SRC_DIRECTORY = "_src_"

  /**
   * Checks every ancestor up to the top, not only the direct parent.
   */
  @JvmStatic
  fun isDbSrcFile(file: VirtualFile): Boolean = generateSequence(file.parent) { it.parent }.any { it.name == SRC_DIRECTORY }
}
