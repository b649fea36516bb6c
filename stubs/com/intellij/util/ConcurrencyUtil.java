// Stands in for the host platform's concurrency helpers.
package com.intellij.util;

import java.util.concurrent.ConcurrentMap;

public final class ConcurrencyUtil {
  private ConcurrencyUtil() {
  }

  // Returns the value already mapped to key, or stores and returns the given one.
  public static <K, V> V cacheOrGet(ConcurrentMap<K, V> map, K key, V value) {
    V prev = map.putIfAbsent(key, value);
    return prev == null ? value : prev;
  }
}
