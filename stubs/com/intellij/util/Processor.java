// Stands in for the host platform's processor: handles an item, false stops the walk.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
