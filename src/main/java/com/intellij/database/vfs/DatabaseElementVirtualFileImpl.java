package com.intellij.database.vfs;

import com.intellij.database.model.DasObject;
import com.intellij.testFramework.LightVirtualFile;
import org.jetbrains.annotations.NotNull;

/** The file under which a database object is opened in an editor; it has no content of its own. */
public class DatabaseElementVirtualFileImpl extends LightVirtualFile {
  public DatabaseElementVirtualFileImpl(@NotNull DasObject element) {
    // The file takes the object's name, with no file type and empty text.
    super(element.getName(), null, "");
  }
}
