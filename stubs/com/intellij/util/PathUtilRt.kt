// Stands in for the host platform's path helpers: the file name rule of the platform it runs on.
package com.intellij.util

/**
 * Only the rule of the running OS applies. The platform's check also refuses overlong names and
 * reserved Windows device names.
 */
object PathUtilRt {
  private val WINDOWS = System.getProperty("os.name").startsWith("Windows")

  /** [strict] also refuses control characters. */
  @JvmStatic
  fun isValidFileName(fileName: String, strict: Boolean): Boolean =
    fileName.isNotEmpty() && fileName != "." && fileName != ".." &&
    fileName.none { it == '/' || it == '\u0000' || (strict && it < ' ') || (WINDOWS && it in "<>:\"\\|?*") }
}
