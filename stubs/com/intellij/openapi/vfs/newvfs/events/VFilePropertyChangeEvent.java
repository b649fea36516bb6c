// Stands in for the host platform's file property change event.
package com.intellij.openapi.vfs.newvfs.events;

import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VFilePropertyChangeEvent extends VFileEvent {
  private final String myPropertyName;
  private final Object myOldValue;
  private final Object myNewValue;

  /**
   * Takes no requestor, unlike the platform's event constructor.
   */
  public VFilePropertyChangeEvent(@NotNull VirtualFile file, @NotNull String propertyName, @Nullable Object oldValue, @Nullable Object newValue) {
    super(file);
    myPropertyName = propertyName;
    myOldValue = oldValue;
    myNewValue = newValue;
  }

  public @NotNull String getPropertyName() {
    return myPropertyName;
  }

  public @Nullable Object getOldValue() {
    return myOldValue;
  }

  public @Nullable Object getNewValue() {
    return myNewValue;
  }
}
