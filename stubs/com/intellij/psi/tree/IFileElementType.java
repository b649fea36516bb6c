// Stands in for the host platform's element type of a whole file's node.
package com.intellij.psi.tree;

public class IFileElementType extends IElementType {
  public IFileElementType(String name) {
    super(name);
  }
}
