// Stands in for the host platform's editable text document.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
  // Replaces [start, end) with text; an insertion has start == end, a deletion empty text.
  void replaceString(int start, int end, CharSequence text);

  void addDocumentListener(DocumentListener listener);
}
