package com.intellij.database.script;

import com.intellij.openapi.util.TextRange;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.JBIterable;

/**
 * What a script engine hands in: cursors over the parts of a parsed script and the kinds of
 * range a user may ask about.
 */
public interface ScriptModel {
  /**
   * V is the engine's own object for each item, returned by object().
   */
  interface ModelIt<V> {
    TextRange range();

    // Where the part holding this item starts in the whole script.
    long rangeOffset();

    String text();

    IElementType type();

    V object();
  }

  interface ParamIt<V> extends ModelIt<V> {
    String name();
  }

  interface ExternalIt<V> extends ModelIt<V> {
  }

  interface StatementIt<V> extends ModelIt<V> {
    String query();

    /**
     * JBIterable is lazy, so the parameters and externals are read as they are iterated.
     */
    JBIterable<? extends ParamIt<V>> parameters();

    JBIterable<? extends ExternalIt<V>> externals();
  }

  // Values of statement parameters, by name.
  interface PStorage {
    Object getValue(String name);
  }

  // A selection the user chose.
  class ChosenRange extends TextRange {
    public ChosenRange(int start, int end) {
      super(start, end);
    }
  }

  /**
   * These range classes add nothing to TextRange. Only the type marks the kind of range.
   */
  class StrictRange extends TextRange {
    public StrictRange(int start, int end) {
      super(start, end);
    }
  }

  class SmartRange extends TextRange {
    public SmartRange(int start, int end) {
      super(start, end);
    }
  }

  // A caret position.
  class PositionRange extends TextRange {
    public PositionRange(int start, int end) {
      super(start, end);
    }
  }
}
