/*
 * Looks up a key in the messages.DatabaseBundle resource bundle and fills its {n} placeholders
 * with MessageFormat.
 */
package com.intellij.database

import java.text.MessageFormat
import java.util.ResourceBundle

object DatabaseBundle {
  private const val BUNDLE = "messages.DatabaseBundle"

  @JvmStatic
  fun message(key: String, vararg params: Any): String =
    MessageFormat.format(ResourceBundle.getBundle(BUNDLE).getString(key), *params)
}
