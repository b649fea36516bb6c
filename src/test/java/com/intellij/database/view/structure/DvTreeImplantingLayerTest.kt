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

  fun tree(f: DvTreeStructureService.(BasicMixinElement, BasicNode, () -> Unit) -> Unit) {
    val p = ProjectManager.openProject(dir)
    try {
      val s = p.getService(DvTreeStructureService::class.java)
      val ds = LocalDataSource("db")
      ds.model = BasicModel(ds.dbms)
      val sch = ds.model!!.root.addChild(BasicMetaObject.SCHEMA, "public")
      sch.addChild(BasicMetaObject.TABLE, "t")
      ds.virtualObjects += ObjDesc(ObjectKind.VIRTUAL_VIEW, sch, "v")
      DataSourceStorage.getInstance(p).addDataSource(ds)
      val vo = DatabaseViewOptions.getInstance(p)
      s.f(sch, s.childrenOf(s.root).single()) { vo.showVirtualObjects = false; vo.fireChanged() }
    } finally {
      ProjectManager.closeProject(p)
    }
  }

  fun DvTreeStructureService.names(n: BasicNode) = childrenOf(n).map { presentableNameOf(it) }.toList()

  @Test
  fun virtualObjectShown() = tree { sch, _, off ->
    assertEquals(listOf("t", "virtual views"), names(sch))
    val fam = childrenOf(sch).last()
    val v = childrenOf(fam).single()
    assertSame(v, childrenOf(fam).single())
    assertEquals("v", presentableNameOf(v))
    val pd = PresentationData()
    updatePresentation(v, pd)
    assertEquals("v", pd.presentableText)
    assertNotNull(pd.icon)
    off()
    assertEquals(listOf("t"), names(sch))
  }

  @Test
  fun rules() = tree { sch, dsn, off ->
    val fam = childrenOf(sch).last()
    val v = childrenOf(fam).single()
    assertSame(sch, parentOf(fam))
    assertSame(fam, parentOf(v))
    assertSame(dsn, parentOf(ImplantedVirtualFamily(sch.model.root, BasicMetaObject.VIRTUAL_VIEW)))
    assertEquals(2, countAllChildrenOf(sch))
    assertEquals(2, countRealChildrenOf(sch))
    assertEquals(1, countAllChildrenOf(fam))
    assertTrue(isValid(fam) && isValid(v))
    off()
    assertFalse(isValid(fam) || isValid(v))
    assertEquals(1, countAllChildrenOf(sch))
  }
}
