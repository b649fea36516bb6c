// Stands in for the host platform's modification tracker.
package com.intellij.openapi.util;

public interface ModificationTracker {
  long getModificationCount();
}
