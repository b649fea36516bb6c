// Stands in for the host platform's file-level syntax tree element.
package com.intellij.psi;

import com.intellij.openapi.project.Project;

public interface PsiFile extends PsiElement {
  FileViewProvider getViewProvider();

  Project getProject();
}
