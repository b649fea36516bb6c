// Stands in for the host platform's syntax tree element.
package com.intellij.psi;

public interface PsiElement {
  PsiFile getContainingFile();
}
