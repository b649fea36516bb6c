// Stands in for the host platform's segment: a span of text offsets.
package com.intellij.openapi.util;

public interface Segment {
  int getStartOffset();

  int getEndOffset();
}
