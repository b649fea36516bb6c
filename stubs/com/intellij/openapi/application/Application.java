// Stands in for the host platform's application.
package com.intellij.openapi.application;

import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;

public interface Application {
  <T> T getService(@NotNull Class<T> serviceClass);

  @NotNull MessageBus getMessageBus();
}
