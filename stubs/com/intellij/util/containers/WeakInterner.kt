// Stands in for the host platform's weak interner: gives back the instance already held for an equal object.
package com.intellij.util.containers

import java.lang.ref.WeakReference
import java.util.WeakHashMap

class WeakInterner<T : Any>(strategy: HashingStrategy<T>) {
  private val map = WeakHashMap<T, WeakReference<T>>()

  @Synchronized
  fun intern(value: T): T = map[value]?.get() ?: value.also { map[it] = WeakReference(it) }

  @Synchronized
  fun clear() = map.clear()
}
