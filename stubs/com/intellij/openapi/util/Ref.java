// Stands in for the host platform's mutable reference cell.
package com.intellij.openapi.util;

public final class Ref<T> {
  private T myValue;

  public static <T> Ref<T> create() {
    return new Ref<>();
  }

  public T get() {
    return myValue;
  }

  public void set(T value) {
    myValue = value;
  }
}
