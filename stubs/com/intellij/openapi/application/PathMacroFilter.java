// Stands in for the host platform's path macro filter: attributes it skips keep the project path as written.
package com.intellij.openapi.application;

import org.jdom.Attribute;
import org.jetbrains.annotations.NotNull;

public abstract class PathMacroFilter {
  public boolean skipPathMacros(@NotNull Attribute attribute) {
    return false;
  }
}
