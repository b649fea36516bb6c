// Stands in for the host platform's hashing strategy.
package com.intellij.util.containers

interface HashingStrategy<T> {
  companion object {
    /** equals and hashCode of the objects themselves, the one strategy WeakInterner supports. */
    @JvmStatic
    fun <T> canonical(): HashingStrategy<T> = object : HashingStrategy<T> {}
  }
}
