package com.intellij.database.model.basic;

import com.intellij.database.model.meta.BasicMetaObject;
import org.jetbrains.annotations.NotNull;

/** The root of a model: its children are the model's top elements. */
public class BasicRoot extends BasicMixinElement {
  public BasicRoot(@NotNull BasicModel model) {
    // No parent and an empty name. The tree shows the data source node in its place.
    super(model, null, BasicMetaObject.ROOT, "");
  }
}
