package com.intellij.database.script;

import com.intellij.lang.Language;

/**
 * The JavaScript dialect of Mongo consoles.
 */
public final class MongoJSLanguage extends Language {
  /**
   * The only instance. The private constructor keeps it that way.
   */
  public static final MongoJSLanguage INSTANCE = new MongoJSLanguage();

  private MongoJSLanguage() {
    super("MongoJS");
  }
}
