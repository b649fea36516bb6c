package com.intellij.database.model.basic;

import com.intellij.database.model.meta.BasicMetaObject;
import org.jetbrains.annotations.NotNull;

/** A virtual object: defined by the user on the data source, not read from the database. */
public class VmElement extends BasicMixinElement {
  public VmElement(@NotNull BasicMixinElement parent, @NotNull BasicMetaObject<?> meta, @NotNull String name) {
    // Takes the parent's model, so the virtual object joins the model of its parent.
    super(parent.getModel(), parent, meta, name);
  }
}
