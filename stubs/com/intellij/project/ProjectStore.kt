// Stands in for the host platform's project state store: component states live in <project>/.idea/workspace.xml.
package com.intellij.project

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathMacroFilter
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.util.xmlb.XmlSerializer
import org.jdom.Attribute
import org.jdom.Document
import org.jdom.Element
import org.jdom.input.SAXBuilder
import org.jdom.output.Format
import org.jdom.output.XMLOutputter
import java.lang.reflect.ParameterizedType
import java.nio.file.Files
import java.nio.file.Path

interface ProjectStoreOwner {
  val componentStore: ProjectStore
}

val Project.stateStore: ProjectStore
  get() = (this as ProjectStoreOwner).componentStore

class ProjectStore(private val projectDirectory: Path) {
  /** The project's `.idea` directory if it had one when opened. */
  val directoryStorePath: Path? = projectDirectory.resolve(".idea").takeIf { Files.isDirectory(it) }

  private val workspaceFile = projectDirectory.resolve(".idea/workspace.xml")

  private val stored: MutableMap<String, Element> = if (!Files.exists(workspaceFile)) HashMap() else
    SAXBuilder().build(workspaceFile.toFile()).rootElement.getChildren("component")
      .map { it as Element }.associateByTo(HashMap()) { it.getAttributeValue("name") }

  fun loadState(component: PersistentStateComponent<*>) {
    val element = (stored[stateName(component)] ?: return).clone() as Element
    // Only $PROJECT_DIR$ is expanded, and only in attribute values, while the platform's store
    // also expands its other path macros.
    replaceInAttributes(element, PROJECT_DIR, projectDirectory.toString())
    val stateClass = stateClass(component.javaClass)
    val state = if (stateClass == Element::class.java) element
    else stateClass.getDeclaredConstructor().newInstance().also { XmlSerializer.deserializeInto(it, element) }
    @Suppress("UNCHECKED_CAST")
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  /**
   * Every non-null state is written and the workspace file is rewritten on each call, while the
   * platform leaves default states and unchanged files unwritten.
   */
  fun save(components: List<PersistentStateComponent<*>>) {
    for (component in components) {
      val state = component.state ?: continue
      val element = if (state is Element) state.clone() as Element else XmlSerializer.serialize(state)
      element.name = "component"
      element.setAttribute("name", stateName(component))
      replaceInAttributes(element, projectDirectory.toString(), PROJECT_DIR)
      stored[stateName(component)] = element
    }
    val root = Element("project").setAttribute("version", "4")
    stored.keys.sorted().forEach { root.addContent(stored.getValue(it).clone() as Element) }
    Files.createDirectories(workspaceFile.parent)
    Files.newOutputStream(workspaceFile).use { XMLOutputter(Format.getPrettyFormat()).output(Document(root), it) }
  }

  private fun stateName(component: PersistentStateComponent<*>) = component.javaClass.getAnnotation(State::class.java).name

  private fun stateClass(cls: Class<*>): Class<*> {
    val type = cls.genericInterfaces.filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == PersistentStateComponent::class.java }
               ?: return stateClass(cls.superclass)
    return type.actualTypeArguments[0] as Class<*>
  }

  private val filters by lazy {
    (ApplicationManager.getApplication() as ApplicationImpl).extensions("pathMacroFilter").map { it as PathMacroFilter }
  }

  /** Replaces [from] by [to] in attribute values, except where a registered PathMacroFilter skips the attribute. */
  private fun replaceInAttributes(element: Element, from: String, to: String) {
    for (attribute in element.attributes) {
      attribute as Attribute
      if (filters.none { it.skipPathMacros(attribute) }) attribute.value = attribute.value.replace(from, to)
    }
    element.children.forEach { replaceInAttributes(it as Element, from, to) }
  }

  private companion object {
    const val PROJECT_DIR = "\$PROJECT_DIR\$"
  }
}
