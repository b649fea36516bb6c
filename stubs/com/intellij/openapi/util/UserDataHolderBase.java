// Stands in for the host platform's thread-safe base user data holder.
package com.intellij.openapi.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserDataHolderBase implements UserDataHolder {
  private final Map<Key<?>, Object> myData = new ConcurrentHashMap<>();

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T)myData.get(key);
  }

  @Override
  public <T> void putUserData(Key<T> key, T value) {
    if (value == null) myData.remove(key);
    else myData.put(key, value);
  }
}
