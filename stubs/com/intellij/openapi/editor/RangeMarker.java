// Stands in for the host platform's range marker: a document span that follows edits.
package com.intellij.openapi.editor;

import com.intellij.openapi.util.Segment;

public interface RangeMarker extends Segment {
  boolean isValid();

  // A marker greedy to the right grows with text inserted at its end.
  boolean isGreedyToRight();

  void setGreedyToRight(boolean greedy);
}
