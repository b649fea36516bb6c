/*
 * Script split modes, and a settings topic whose listeners are plain Runnables.
 */
package com.intellij.database.settings

import com.intellij.util.messages.Topic

class DatabaseSettings {
  enum class SplitScriptMode {
    STATEMENTS,
    WHOLE_SCRIPT
  }

  companion object {
    @JvmField
    val TOPIC: Topic<Runnable> = Topic.create("DatabaseSettings", Runnable::class.java)
  }
}
