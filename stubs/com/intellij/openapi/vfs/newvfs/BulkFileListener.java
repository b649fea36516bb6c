// Stands in for the host platform's file change listener.
package com.intellij.openapi.vfs.newvfs;

import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface BulkFileListener {
  /**
   * The platform's listener also has before(), and both methods have empty defaults. Here after()
   * must be implemented and there is no before().
   */
  void after(@NotNull List<? extends VFileEvent> events);
}
