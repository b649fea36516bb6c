/*
 * A boolean that can be read; BooleanVar adds writing.
 */
package com.intellij.database.util.common;

public interface BooleanVal {
  boolean getValue();
}
