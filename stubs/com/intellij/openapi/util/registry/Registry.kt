// Stands in for the host platform's registry: a flag is the JVM system property of the same key.
package com.intellij.openapi.util.registry

object Registry {
  @JvmStatic
  @JvmOverloads
  fun `is`(key: String, defaultValue: Boolean = false): Boolean = System.getProperty(key)?.toBoolean() ?: defaultValue
}
