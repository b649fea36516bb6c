package com.intellij.database.model.families;

import com.intellij.database.model.meta.BasicMetaObject;
import org.jetbrains.annotations.NotNull;

/** A family whose members are objects of one meta object. */
public interface ObjectsFamily {
  /**
   * The meta object whose elements fill this family's folder.
   */
  @NotNull BasicMetaObject<?> getMetaObject();
}
