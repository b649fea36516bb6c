// Stands in for the host platform's file deletion event.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public class VFileDeleteEvent extends VFileEvent {
  public VFileDeleteEvent(@NotNull VirtualFile file) {
    super(file);
  }
}
