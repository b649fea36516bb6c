package com.intellij.sql.script;

import com.intellij.psi.SyntaxTraverser;

/**
 * A parsed script: its parts in order, each a traverser over its own syntax tree.
 */
public interface Script<V> {
  /**
   * May be empty; the split-mode lookup then yields null.
   */
  Iterable<SyntaxTraverser<V>> getScript();
}
