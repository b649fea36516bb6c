/*
 * Keeps one facade per database kind, created on first request and reused afterwards; its
 * description service fills in the presentation of a tree node.
 */
package com.intellij.database.model

import com.intellij.database.Dbms
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.view.structure.DvViewOptions
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class ModelFacade private constructor(val dbms: Dbms) {
  val descriptionService = DescriptionService()

  class DescriptionService {
    fun updatePresentation(project: Project, element: BasicElement, viewOptions: DvViewOptions, presentation: PresentationData) {
      presentation.setPresentableText(element.name)
    }
  }

  companion object {
    private val facades = ConcurrentHashMap<Dbms, ModelFacade>()

    /**
     * computeIfAbsent on the concurrent map makes concurrent first calls for one Dbms end with a
     * single shared facade.
     */
    @JvmStatic
    fun forDbms(dbms: Dbms): ModelFacade = facades.computeIfAbsent(dbms) { ModelFacade(it) }
  }
}
