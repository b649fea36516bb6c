// Stands in for the host platform's virtual file helpers.
package com.intellij.openapi.vfs;

import com.intellij.testFramework.LightVirtualFile;

public final class VirtualFileUtil {
  private VirtualFileUtil() {
  }

  public static VirtualFile originalFileOrSelf(VirtualFile file) {
    VirtualFile original = file instanceof LightVirtualFile ? ((LightVirtualFile)file).getOriginalFile() : null;
    return original != null ? original : file;
  }
}
