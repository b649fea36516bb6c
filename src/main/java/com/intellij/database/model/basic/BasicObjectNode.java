/*
 * A model tree node with an optional parent, its meta object and the object it stands for.
 */
package com.intellij.database.model.basic;

import com.intellij.database.model.meta.BasicMetaObject;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BasicObjectNode extends BasicNode {
  @Nullable BasicObjectNode getParent();

  @NotNull BasicMetaObject<?> getMetaObject();

  @NotNull Object extractObject();
}
