// Stands in for the host platform's document change event; its source is the document.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;

import java.util.EventObject;

public class DocumentEvent extends EventObject {
  public DocumentEvent(Document document) {
    super(document);
  }
}
