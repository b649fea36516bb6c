// Stands in for the host platform's document implementation, with markers that follow edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.Processor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements DocumentEx {
  private final StringBuilder myText;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();
  private final List<Marker> myMarkers = new CopyOnWriteArrayList<>();

  public DocumentImpl(CharSequence text) {
    myText = new StringBuilder(text);
  }

  @Override
  public void replaceString(int start, int end, CharSequence text) {
    // No write-access check here; the platform's document throws when changed outside a write
    // action.
    DocumentEvent event = new DocumentEvent(this);
    // Only before-change callbacks fire; the platform's document also notifies listeners after the
    // change.
    for (DocumentListener l : myListeners) l.beforeDocumentChange(event);
    myText.replace(start, end, text.toString());
    for (Marker m : myMarkers) m.update(start, end, text.length() - (end - start));
  }

  @Override
  public void addDocumentListener(DocumentListener listener) {
    myListeners.add(listener);
  }

  @Override
  public void processRangeMarkersOverlappingWith(int start, int end, Processor<? super RangeMarker> processor) {
    for (Marker m : myMarkers) {
      if (m.start <= end && start <= m.end && !processor.process(m)) return;
    }
  }

  @Override
  public RangeMarker createRangeMarker(TextRange range) {
    Marker m = new Marker(range.getStartOffset(), range.getEndOffset());
    myMarkers.add(m);
    return m;
  }

  private final class Marker implements RangeMarker {
    int start;
    int end;
    boolean valid = true;
    boolean greedyToRight;

    Marker(int start, int end) {
      this.start = start;
      this.end = end;
    }

    // An edit before the marker shifts it, one inside resizes it; one overlapping its edge or
    // covering it whole invalidates it.
    void update(int from, int to, int delta) {
      if (to <= start) {
        start += delta;
        end += delta;
      }
      else if (from >= end) {
        if (greedyToRight && from == end && to == end) end += delta;
      }
      else if (start <= from && to <= end && !(from == start && to == end)) {
        end += delta;
      }
      else {
        valid = false;
        myMarkers.remove(this);
      }
    }

    @Override
    public int getStartOffset() {
      return start;
    }

    @Override
    public int getEndOffset() {
      return end;
    }

    @Override
    public boolean isValid() {
      return valid;
    }

    @Override
    public boolean isGreedyToRight() {
      return greedyToRight;
    }

    @Override
    public void setGreedyToRight(boolean greedy) {
      greedyToRight = greedy;
    }
  }
}
