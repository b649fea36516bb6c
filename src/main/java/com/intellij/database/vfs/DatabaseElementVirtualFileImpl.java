package com.intellij.database.vfs;

import com.intellij.database.model.DasObject;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** The file under which a database object is opened in an editor; it has no content of its own. */
public class DatabaseElementVirtualFileImpl extends VirtualFile {
  private final DasObject myElement;

  public DatabaseElementVirtualFileImpl(@NotNull DasObject element) {
    myElement = element;
  }

  @Override
  public @NotNull String getName() {
    return myElement.getName();
  }

  @Override
  public @NotNull String getPath() {
    DasObject parent = myElement.getDasParent();
    return (parent == null ? "" : new DatabaseElementVirtualFileImpl(parent).getPath()) + "/" + getName();
  }

  @Override
  public @Nullable VirtualFile getParent() {
    return null;
  }

  @Override
  public boolean isDirectory() {
    return false;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public long getLength() {
    return 0;
  }

  @Override
  public byte @NotNull [] contentsToByteArray() {
    return new byte[0];
  }
}
