// Stands in for the host platform's language; constructing one registers it under its ID.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Language {
  private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();

  private final String myID;

  protected Language(String id) {
    myID = id;
    // A duplicate ID replaces silently here; the platform throws.
    REGISTERED.put(id, this);
  }

  public static Language findLanguageByID(String id) {
    return REGISTERED.get(id);
  }

  @Override
  public String toString() {
    return myID;
  }
}
