/*
 * Anything that has a non-null name and a non-null object kind.
 */
package com.intellij.database.model;

import org.jetbrains.annotations.NotNull;

public interface DasNamed {
  @NotNull String getName();

  @NotNull ObjectKind getKind();
}
