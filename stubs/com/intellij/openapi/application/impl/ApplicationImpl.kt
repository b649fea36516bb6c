// Stands in for the host platform's application: services, the message bus and the plug-in's plugin.xml.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.Application
import com.intellij.util.messages.MessageBus
import org.jdom.Element
import org.jdom.input.SAXBuilder

class ApplicationImpl : ServiceContainer(), Application {
  private val bus = MessageBus(null)

  private val pluginXml: Element = SAXBuilder().build(
    ApplicationImpl::class.java.classLoader.getResource("META-INF/plugin.xml")
  ).rootElement

  private val extensions = HashMap<String, List<Any>>()

  override fun getMessageBus(): MessageBus = bus

  /**
   * Only applicationService entries of the first META-INF/plugin.xml on the class path are
   * consulted, else the class itself; the platform gathers services from the descriptors of every
   * loaded plugin.
   */
  override fun implementationOf(serviceClass: Class<*>): Class<*> =
    pluginXml.getChild("extensions")?.getChildren("applicationService")
      ?.map { it as Element }
      ?.firstOrNull { it.getAttributeValue("serviceInterface") == serviceClass.name }
      ?.let { Class.forName(it.getAttributeValue("serviceImplementation")) }
    ?: serviceClass

  /** Instances of the classes that plugin.xml registers under the extension tag [name], made once. */
  @Synchronized
  fun extensions(name: String): List<Any> = extensions.getOrPut(name) {
    (pluginXml.getChild("extensions")?.getChildren(name) ?: emptyList<Any>())
      .map { Class.forName((it as Element).getAttributeValue("implementation")).getDeclaredConstructor().newInstance() }
  }
}

/** Creates each service lazily, once, through the public constructor whose parameters [serviceArguments] can fill. */
open class ServiceContainer {
  protected open val serviceArguments: List<Any> get() = emptyList()

  private val services = LinkedHashMap<Class<*>, Any>()

  val createdServices: List<Any> @Synchronized get() = services.values.toList()

  protected open fun implementationOf(serviceClass: Class<*>): Class<*> = serviceClass

  protected open fun serviceCreated(service: Any) {}

  @Synchronized
  fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    val args = serviceArguments
    val constructor = implementationOf(serviceClass).constructors
      .filter { c -> c.parameterTypes.all { p -> args.any { p.isInstance(it) } } }
      .maxBy { it.parameterCount }
    val service = constructor.newInstance(*constructor.parameterTypes.map { p -> args.first { p.isInstance(it) } }.toTypedArray())
    services[serviceClass] = service
    serviceCreated(service)
    return serviceClass.cast(service)
  }
}
