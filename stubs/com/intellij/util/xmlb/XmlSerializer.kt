// Stands in for the host platform's XML bean serializer: public fields and field-backed bean properties of simple
// types are written as <option name=... value=.../>; null values are left out.
package com.intellij.util.xmlb

import org.jdom.Element
import java.beans.Introspector
import java.lang.reflect.Modifier

object XmlSerializer {
  @JvmStatic
  @JvmOverloads
  fun serialize(bean: Any, filter: SkipDefaultsSerializationFilter? = null): Element {
    val element = Element(bean.javaClass.simpleName)
    for (option in options(bean.javaClass)) {
      val value = option.get(bean) ?: continue
      element.addContent(Element("option").setAttribute("name", option.name).setAttribute("value", value.toString()))
    }
    return element
  }

  @JvmStatic
  fun deserializeInto(bean: Any, element: Element) {
    val options = options(bean.javaClass).associateBy { it.name }
    for (child in element.getChildren("option")) {
      child as Element
      val option = options[child.getAttributeValue("name")] ?: continue
      val value = child.getAttributeValue("value") ?: continue
      option.set(bean, when (option.type) {
        String::class.java -> value
        java.lang.Boolean.TYPE, java.lang.Boolean::class.java -> value.toBoolean()
        Integer.TYPE, Integer::class.java -> value.toInt()
        else -> value.toLong()
      })
    }
  }

  private class Option(val name: String, val type: Class<*>, val get: (Any) -> Any?, val set: (Any, Any?) -> Unit)

  /**
   * Only these types are read or written. The platform's serializer also handles enums,
   * collections, maps and nested beans, which are dropped without notice here.
   */
  private val SIMPLE = setOf(String::class.java, java.lang.Boolean.TYPE, java.lang.Boolean::class.java, Integer.TYPE,
                             Integer::class.java, java.lang.Long.TYPE, java.lang.Long::class.java)

  private fun options(cls: Class<*>): List<Option> {
    val fields = cls.fields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && it.type in SIMPLE }
      .map { f -> Option(f.name, f.type, f::get, f::set) }
    // bean properties count only with a field of their own, as a Kotlin property with a backing field has
    val properties = Introspector.getBeanInfo(cls).propertyDescriptors
      .filter { d -> d.readMethod != null && d.writeMethod != null && d.propertyType in SIMPLE && fields.none { it.name == d.name } &&
                     cls.declaredFields.any { it.name == d.name && !Modifier.isStatic(it.modifiers) } }
      .map { d -> Option(d.name, d.propertyType, { b -> d.readMethod.invoke(b) }, { b, v -> d.writeMethod.invoke(b, v) }) }
    return fields + properties
  }
}
