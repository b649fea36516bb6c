// Stands in for the host platform's syntax element type: a named kind of node.
package com.intellij.psi.tree;

public class IElementType {
  private final String myName;

  /**
   * Unlike the platform's element type, this one takes no language and is not entered in a global
   * registry.
   */
  public IElementType(String name) {
    myName = name;
  }

  @Override
  public String toString() {
    return myName;
  }
}
