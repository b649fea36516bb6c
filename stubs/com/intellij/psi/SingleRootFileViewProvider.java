// Stands in for the host platform's view provider of a file with one syntax tree.
package com.intellij.psi;

import com.intellij.openapi.vfs.VirtualFile;

public class SingleRootFileViewProvider implements FileViewProvider {
  // Files longer than this many bytes get no code insight.
  public static final String MAX_SIZE_PROPERTY = "max.intelligence.file.size";

  private final VirtualFile myFile;

  public SingleRootFileViewProvider(VirtualFile file) {
    myFile = file;
  }

  @Override
  public VirtualFile getVirtualFile() {
    return myFile;
  }

  public static boolean isTooLargeForIntelligence(VirtualFile file) {
    return file.getLength() > Long.getLong(MAX_SIZE_PROPERTY, 2_500_000L);
  }
}
