// Stands in for the host platform's one-argument function.
package com.intellij.util;

@FunctionalInterface
public interface Function<Param, Result> {
  Result fun(Param param);

  // A function whose result has the type of its argument.
  interface Mono<T> extends Function<T, T> {
  }
}
