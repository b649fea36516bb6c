// Stands in for the host platform's message bus topic.
package com.intellij.util.messages

class Topic<L>(val displayName: String, val listenerClass: Class<L>) {
  override fun toString() = displayName

  companion object {
    @JvmStatic
    fun <L> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}
