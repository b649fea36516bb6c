// Stands in for the host platform's typed key for user data.
package com.intellij.openapi.util;

public final class Key<T> {
  private final String myName;

  private Key(String name) {
    myName = name;
  }

  public static <T> Key<T> create(String name) {
    return new Key<>(name);
  }

  public T get(UserDataHolder holder) {
    // A null holder throws here; the platform returns null.
    return holder.getUserData(this);
  }

  public void set(UserDataHolder holder, T value) {
    holder.putUserData(this, value);
  }

  @Override
  public String toString() {
    return myName;
  }
}
