// Stands in for the host platform's listener of document changes.
package com.intellij.openapi.editor.event;

import java.util.EventListener;

public interface DocumentListener extends EventListener {
  /**
   * No documentChanged callback here, unlike the platform's listener.
   */
  default void beforeDocumentChange(DocumentEvent event) {
  }
}
