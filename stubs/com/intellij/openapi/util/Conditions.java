// Stands in for the host platform's condition factory.
package com.intellij.openapi.util;

import com.intellij.util.Function;

import java.util.Objects;

public final class Conditions {
  private Conditions() {
  }

  public static <T> Condition<T> alwaysFalse() {
    return o -> false;
  }

  public static <A, B> Condition<A> compose(Function<? super A, ? extends B> fun, Condition<? super B> condition) {
    return o -> condition.value(fun.fun(o));
  }

  public static <T> Condition<T> not(Condition<? super T> condition) {
    return o -> !condition.value(o);
  }

  public static <T> Condition<T> notEqualTo(Object value) {
    return o -> !Objects.equals(o, value);
  }
}
