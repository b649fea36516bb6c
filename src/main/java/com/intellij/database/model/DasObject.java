package com.intellij.database.model;

import org.jetbrains.annotations.Nullable;

public interface DasObject extends DasNamed {
  /**
   * Null for an object at the top, such as a model root.
   */
  @Nullable DasObject getDasParent();

  /** Whether the name must be quoted in SQL text. */
  boolean isQuoted();
}
