// Stands in for the host platform's project.
package com.intellij.openapi.project;

import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Project {
  <T> T getService(@NotNull Class<T> serviceClass);

  @Nullable String getBasePath();

  @NotNull MessageBus getMessageBus();

  /** Writes the states of all created persistent components into the workspace file. */
  void save();
}
