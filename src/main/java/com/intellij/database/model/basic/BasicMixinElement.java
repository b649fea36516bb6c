/*
 * A model element that holds its model, parent, meta object and name, and grows the tree by adding
 * children to itself. Each child is created with the same model and with this element as its
 * parent, so parent links and child lists agree. The name serves as name, display name and string
 * form, while the kind comes from the meta object.
 */
package com.intellij.database.model.basic;

import com.intellij.database.model.DasObject;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.meta.BasicMetaObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BasicMixinElement implements BasicElement {
  private final BasicModel myModel;
  private final BasicMixinElement myParent;
  private final BasicMetaObject<?> myMeta;
  private final String myName;
  /**
   * A copy-on-write list, so a walk over getChildren sees a snapshot while children are being
   * added.
   */
  private final List<BasicMixinElement> myChildren = new CopyOnWriteArrayList<>();

  public BasicMixinElement(@NotNull BasicModel model, @Nullable BasicMixinElement parent, @NotNull BasicMetaObject<?> meta, @NotNull String name) {
    myModel = model;
    myParent = parent;
    myMeta = meta;
    myName = name;
  }

  /** Adds a child element, as the introspector does when it reads the database. */
  public @NotNull BasicMixinElement addChild(@NotNull BasicMetaObject<?> meta, @NotNull String name) {
    BasicMixinElement child = new BasicMixinElement(myModel, this, meta, name);
    myChildren.add(child);
    return child;
  }

  public @NotNull List<BasicMixinElement> getChildren() {
    return myChildren;
  }

  @Override
  public @NotNull BasicModel getModel() {
    return myModel;
  }

  @Override
  public @NotNull String getDisplayName() {
    return myName;
  }

  @Override
  public @NotNull String getName() {
    return myName;
  }

  @Override
  public @NotNull ObjectKind getKind() {
    return myMeta.getKind();
  }

  @Override
  public @NotNull BasicMetaObject<?> getMetaObject() {
    return myMeta;
  }

  @Override
  public @Nullable BasicMixinElement getParent() {
    return myParent;
  }

  @Override
  public @Nullable DasObject getDasParent() {
    return myParent;
  }

  @Override
  public @NotNull Object extractObject() {
    return this;
  }

  @Override
  public boolean isQuoted() {
    // Quoted unless the name is an identifier of ASCII letters, digits and underscores that does
    // not start with a digit: users_2 is plain, while 2users and my table are quoted.
    return !myName.matches("[A-Za-z_][A-Za-z0-9_]*");
  }

  @Override
  public String toString() {
    return myName;
  }
}
