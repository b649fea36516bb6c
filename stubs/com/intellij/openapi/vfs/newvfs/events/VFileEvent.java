// Stands in for the host platform's file change event.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class VFileEvent {
  private final VirtualFile myFile;

  protected VFileEvent(@NotNull VirtualFile file) {
    myFile = file;
  }

  public @NotNull VirtualFile getFile() {
    return myFile;
  }
}
