// Stands in for the host platform's product check: the system property platform.database.ide=true makes the host
// the standalone database IDE.
package com.intellij.util

object PlatformUtils {
  @JvmStatic
  fun isDataGrip(): Boolean = System.getProperty("platform.database.ide").toBoolean()
}
