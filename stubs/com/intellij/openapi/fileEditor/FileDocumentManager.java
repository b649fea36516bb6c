// Stands in for the host platform's manager of file documents: one cached document per file.
package com.intellij.openapi.fileEditor;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDocumentManager {
  private static final FileDocumentManager INSTANCE = new FileDocumentManager();

  private final Map<VirtualFile, Document> myDocuments = new ConcurrentHashMap<>();

  public static FileDocumentManager getInstance() {
    return INSTANCE;
  }

  public Document getDocument(VirtualFile file) {
    if (file.isDirectory()) return null;
    return myDocuments.computeIfAbsent(file, f -> {
      try {
        // Always UTF-8, separators kept; the platform uses the file's charset and converts
        // separators to \n.
        return new DocumentImpl(new String(f.contentsToByteArray(), StandardCharsets.UTF_8));
      }
      catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
  }
}
