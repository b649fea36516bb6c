// Stands in for the host platform's message bus: a publisher calls every subscriber of its topic at once,
// on this bus and on the buses below it (the application's bus reaches every open project's).
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class MessageBus(private val parent: MessageBus?) {
  private val connections = CopyOnWriteArrayList<MessageBusConnection>()
  private val children = CopyOnWriteArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(null).also { connections += it }

  /** The connection ends when [parentDisposable] is disposed through [disposeConnections]. */
  fun connect(parentDisposable: Disposable): MessageBusConnection = MessageBusConnection(parentDisposable).also { connections += it }

  fun disposeConnections(parentDisposable: Disposable) {
    connections.removeIf { it.owner === parentDisposable }
  }

  /** Drops all subscriptions and detaches this bus from its parent. */
  fun close() {
    connections.clear()
    parent?.children?.remove(this)
  }

  private fun <L> handlers(topic: Topic<L>): List<L> =
    connections.flatMap { it.handlers(topic) } + children.flatMap { it.handlers(topic) }

  fun <L> syncPublisher(topic: Topic<L>): L {
    val proxy = Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance method.invoke(topic, *(args ?: emptyArray()))
      for (handler in handlers(topic)) {
        try {
          method.invoke(handler, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
    return topic.listenerClass.cast(proxy)
  }
}

class MessageBusConnection internal constructor(internal val owner: Disposable?) {
  private val subscriptions = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

  fun <L> subscribe(topic: Topic<L>, handler: L) {
    subscriptions += topic to handler as Any
  }

  internal fun <L> handlers(topic: Topic<L>): List<L> =
    subscriptions.filter { it.first === topic }.map { topic.listenerClass.cast(it.second) }
}
