// Stands in for the host platform's navigation target.
package com.intellij.pom;

public interface Navigatable {
  void navigate(boolean requestFocus);

  boolean canNavigate();

  boolean canNavigateToSource();
}
