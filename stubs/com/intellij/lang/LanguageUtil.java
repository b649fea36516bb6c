// Stands in for the host platform's language lookup for files.
package com.intellij.lang;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;

public final class LanguageUtil {
  private LanguageUtil() {
  }

  // Only in-memory files carry a language here; the stand-in has no file type registry.
  public static Language getFileLanguage(VirtualFile file) {
    return file instanceof LightVirtualFile ? ((LightVirtualFile)file).getLanguage() : null;
  }
}
