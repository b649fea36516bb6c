// Stands in for the host platform's in-memory virtual file that is not to be edited.
package com.intellij.testFramework;

import com.intellij.lang.Language;

public class ReadOnlyLightVirtualFile extends LightVirtualFile {
  public ReadOnlyLightVirtualFile(String name, Language language, CharSequence content) {
    super(name, language, content);
  }
}
