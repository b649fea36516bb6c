// Stands in for the host platform's text range: the half-open span [start, end) of offsets.
package com.intellij.openapi.util;

public class TextRange implements Segment {
  private final int myStart;
  private final int myEnd;

  public TextRange(int start, int end) {
    // No check that 0 <= start <= end; the platform's TextRange constructor rejects an improper
    // range.
    myStart = start;
    myEnd = end;
  }

  @Override
  public int getStartOffset() {
    return myStart;
  }

  @Override
  public int getEndOffset() {
    return myEnd;
  }

  public int getLength() {
    return myEnd - myStart;
  }

  public TextRange shiftRight(int delta) {
    return new TextRange(myStart + delta, myEnd + delta);
  }

  public boolean contains(int offset) {
    return myStart <= offset && offset < myEnd;
  }

  public boolean contains(TextRange range) {
    return myStart <= range.myStart && range.myEnd <= myEnd;
  }

  public boolean equalsToRange(int start, int end) {
    return myStart == start && myEnd == end;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && equalsToRange(((TextRange)o).myStart, ((TextRange)o).myEnd);
  }

  @Override
  public int hashCode() {
    return 31 * myStart + myEnd;
  }

  @Override
  public String toString() {
    return "(" + myStart + "," + myEnd + ")";
  }
}
