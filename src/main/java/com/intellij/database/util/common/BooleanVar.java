/*
 * A boolean value that can be both read and set.
 */
package com.intellij.database.util.common;

public interface BooleanVar extends BooleanVal {
  void setValue(boolean value);
}
