// Stands in for the host platform's document with range marker access.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.util.TextRange;
import com.intellij.util.Processor;

public interface DocumentEx extends Document {
  // Hands valid markers touching [start, end] to the processor until it returns false.
  void processRangeMarkersOverlappingWith(int start, int end, Processor<? super RangeMarker> processor);

  RangeMarker createRangeMarker(TextRange range);
}
