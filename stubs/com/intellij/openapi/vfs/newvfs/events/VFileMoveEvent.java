// Stands in for the host platform's file move event.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileMoveEvent extends VFileEvent {
  /**
   * The platform's move event also carries the old and new parent. This one holds only the file.
   */
  public VFileMoveEvent(@NotNull VirtualFile file) {
    super(file);
  }
}
