// Stands in for the host platform's logger; writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun debug(message: String) = delegate.fine(message)

  fun info(message: String) = delegate.info(message)

  fun error(message: String, t: Throwable) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(cls: Class<*>) = Logger(java.util.logging.Logger.getLogger(cls.name))
  }
}
