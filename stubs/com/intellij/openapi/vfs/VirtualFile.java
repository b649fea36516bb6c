// Stands in for the host platform's virtual file: a file or directory the IDE knows by path.
package com.intellij.openapi.vfs;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class VirtualFile {
  public static final String PROP_NAME = "name";

  public abstract @NotNull String getName();

  public abstract @NotNull String getPath();

  public abstract @Nullable VirtualFile getParent();

  public abstract boolean isDirectory();

  public abstract boolean isValid();

  public abstract long getLength();

  public abstract byte @NotNull [] contentsToByteArray() throws IOException;

  public @Nullable String getExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? null : getName().substring(dot + 1);
  }

  public @NotNull String getNameWithoutExtension() {
    int dot = getName().lastIndexOf('.');
    return dot < 0 ? getName() : getName().substring(0, dot);
  }

  public @NotNull String getPresentableName() {
    return getName();
  }

  /**
   * Gives the bare path, while the platform's VirtualFile puts "VirtualFile: " in front.
   */
  @Override
  public String toString() {
    return getPath();
  }
}
