/*
 * Tests that a virtual view is implanted into the database view tree: schema public with table t
 * should show t and then a family node, virtual views, whose one child is the virtual view v.
 * withTree opens a project in the temporary directory and registers data source db. It hands each
 * test body the schema, the single data-source node and a lambda that turns virtual objects off,
 * after which the implanted nodes are expected to be invalid and gone. The project is closed even
 * when an assertion fails.
 */
package com.intellij.database.view.structure

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ModelExternalData.ObjDesc
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicMixinElement
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.view.DatabaseViewOptions
import com.intellij.database.view.structure.DvTreeImplantingLayer.ImplantedVirtualFamily
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class DvTreeImplantingLayerTest {
  @TempDir lateinit var dir: Path

  // Schema with table "t", virtual view "v"; lambda hides virtual objects
  fun withTree(action: DvTreeStructureService.(BasicMixinElement, BasicNode, () -> Unit) -> Unit) {
    val project = ProjectManager.openProject(dir)
    try {
      val service = project.getService(DvTreeStructureService::class.java)
      val dataSource = LocalDataSource("db")
      dataSource.model = BasicModel(dataSource.dbms)
      val schema = dataSource.model!!.root.addChild(BasicMetaObject.SCHEMA, "public")
      schema.addChild(BasicMetaObject.TABLE, "t")
      // v is recorded as a data-source virtual object, not as a model child, yet the tests expect
      // it under the schema.
      dataSource.virtualObjects += ObjDesc(ObjectKind.VIRTUAL_VIEW, schema, "v")
      DataSourceStorage.getInstance(project).addDataSource(dataSource)
      val options = DatabaseViewOptions.getInstance(project)
      service.action(schema, service.childrenOf(service.root).single()) { options.showVirtualObjects = false; options.fireChanged() }
    } finally {
      ProjectManager.closeProject(project)
    }
  }

  @Test
  fun virtualObjectImplantedUnderSchema() = withTree { schema, _, hideVirtualObjects ->
    assertEquals(listOf("t", "virtual views"), names(schema))
    val family = childrenOf(schema).last()
    val virtualView = childrenOf(family).single()
    // Asking twice yields the same instance, so implanted nodes are kept between queries.
    assertSame(virtualView, childrenOf(family).single())
    assertEquals("v", presentableNameOf(virtualView))
    val presentation = PresentationData()
    updatePresentation(virtualView, presentation)
    assertEquals("v", presentation.presentableText)
    assertNotNull(presentation.icon)
    hideVirtualObjects()
    assertEquals(listOf("t"), names(schema))
  }

  @Test
  fun implantedNodesFollowTreeRules() = withTree { schema, dataSourceNode, hideVirtualObjects ->
    val family = childrenOf(schema).last()
    val virtualView = childrenOf(family).single()
    assertSame(schema, parentOf(family))
    assertSame(family, parentOf(virtualView))
    // A family made here for the model root, not the schema, is expected to have the data-source
    // node as parent.
    assertSame(dataSourceNode, parentOf(ImplantedVirtualFamily(schema.model.root, BasicMetaObject.VIRTUAL_VIEW)))
    // Counting all children includes the family (2), counting real ones only t (1).
    assertEquals(2, countAllChildrenOf(schema))
    assertEquals(1, countRealChildrenOf(schema))
    assertEquals(1, countAllChildrenOf(family))
    assertTrue(isValid(family))
    assertTrue(isValid(virtualView))
    hideVirtualObjects()
    assertFalse(isValid(family))
    assertFalse(isValid(virtualView))
    assertEquals(1, countAllChildrenOf(schema))
  }
}
