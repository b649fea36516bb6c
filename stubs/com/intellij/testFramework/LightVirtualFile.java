// Stands in for the host platform's in-memory virtual file with a language and text.
package com.intellij.testFramework;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class LightVirtualFile extends VirtualFile {
  private final String myName;
  private final Language myLanguage;
  private final CharSequence myContent;
  private VirtualFile myOriginalFile;

  public LightVirtualFile(String name, Language language, CharSequence content) {
    myName = name;
    myLanguage = language;
    myContent = content;
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public VirtualFile getOriginalFile() {
    return myOriginalFile;
  }

  public void setOriginalFile(VirtualFile originalFile) {
    myOriginalFile = originalFile;
  }

  @Override
  public String getName() {
    return myName;
  }

  @Override
  public String getPath() {
    return "/" + myName;
  }

  @Override
  public VirtualFile getParent() {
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
    return contentsToByteArray().length;
  }

  /**
   * Always encodes as UTF-8, while the platform's LightVirtualFile encodes with the file's
   * charset.
   */
  @Override
  public byte[] contentsToByteArray() {
    return myContent.toString().getBytes(StandardCharsets.UTF_8);
  }
}
