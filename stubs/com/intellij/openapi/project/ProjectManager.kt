// Stands in for the host platform's project manager: opens a project at a directory and closes it.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ServiceContainer
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.project.ProjectStore
import com.intellij.project.ProjectStoreOwner
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Path

object ProjectManager {
  @JvmStatic
  fun openProject(directory: Path): Project = ProjectImpl(directory.toAbsolutePath().normalize())

  /** Disposes the project's disposable services and drops its message bus. */
  @JvmStatic
  fun closeProject(project: Project) {
    project as ProjectImpl
    // No save here; the platform's project close saves the project before disposing it.
    for (service in project.createdServices.filterIsInstance<Disposable>()) {
      service.dispose()
      project.messageBus.disposeConnections(service)
    }
    project.messageBus.close()
  }
}

private class ProjectImpl(private val directory: Path) : ServiceContainer(), Project, ProjectStoreOwner {
  private val bus = MessageBus(ApplicationManager.getApplication().messageBus)
  private val scope = object : CoroutineScope {}

  override val componentStore = ProjectStore(directory)

  override val serviceArguments: List<Any> get() = listOf(this, scope)

  override fun getBasePath(): String = directory.toString()

  override fun getMessageBus(): MessageBus = bus

  override fun serviceCreated(service: Any) {
    if (service is PersistentStateComponent<*>) componentStore.loadState(service)
  }

  override fun save() = componentStore.save(createdServices.filterIsInstance<PersistentStateComponent<*>>())

  override fun toString() = "Project $directory"
}
