package com.intellij.database.view.structure

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ModelExternalData.ObjDesc
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DvTreeStructureServiceTest {
  @TempDir lateinit var dir: Path
  val n = IntArray(1)

  fun tree(f: DvTreeStructureService.(DataSourceStorage, LocalDataSource) -> Unit): DvTreeStructureService {
    val p = ProjectManager.openProject(dir)
    val s = p.getService(DvTreeStructureService::class.java)
    try {
      s.onStructureChanged = Runnable { n[0]++ }
      val st = DataSourceStorage.getInstance(p)
      val ds = LocalDataSource("db")
      st.addDataSource(ds)
      ds.model = BasicModel(ds.dbms).apply { root.addChild(BasicMetaObject.SCHEMA, "public").addChild(BasicMetaObject.TABLE, "t") }
      s.f(st, ds)
    } finally {
      ProjectManager.closeProject(p)
    }
    return s
  }

  @Test
  fun dataSourceShownAndRemoved() {
    val s = tree { st, ds ->
      val dsn = childrenOf(root).single()
      assertEquals("db", presentableNameOf(dsn))
      val sch = childrenOf(dsn).single()
      assertSame(dsn, parentOf(sch))
      assertEquals(listOf("t", "virtual views"), childrenOf(sch).map { presentableNameOf(it) }.toList())
      st.removeDataSource(ds)
      assertEquals(0, childrenOf(root).count())
      assertEquals(3, n[0])
    }
    assertNull(s.onStructureChanged)
  }

  @Test
  fun layerSelection() {
    for (nice in listOf(true, false)) withSystemProperty("database.view.nice.folders", "$nice") {
      tree { _, _ ->
        assertEquals(if (nice) listOf("Model", "Query Files", "Implants") else listOf("Model", "Implants"), layers.map { it.name })
        layers.drop(1).forEachIndexed { i, l -> assertSame(layers[i], l.base); assertSame(context, l.context) }
      }
    }
  }

  @Test
  fun storageChanges() {
    tree { st, ds ->
      val dsn = childrenOf(root).single()
      val sch = ds.model!!.root.children[0]
      ds.virtualObjects += ObjDesc(ObjectKind.VIRTUAL_VIEW, sch, "v")
      val v = { childrenOf(childrenOf(sch).last()).single() }
      val o = v()
      assertSame(o, v())
      n[0] = 0
      context.project.messageBus.syncPublisher(DataSourceStorage.TOPIC).dataSourceChanged(null)
      assertSame(dsn, childrenOf(root).single())
      assertNotSame(o, v())
      st.renameDataSource(ds, "db2")
      assertNotSame(dsn, childrenOf(root).single())
      assertEquals("db2", presentableNameOf(childrenOf(root).single()))
      assertEquals(2, n[0])
    }
  }

  @Test
  fun ignoredEvents() {
    tree { st, ds ->
      val f = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(dir.resolve("a.sql")))!!
      val bus = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      n[0] = 0
      for ((o, nw) in listOf("a.sql" to "a.sql", null to "b.sql", "a.sql" to null)) {
        bus.after(listOf(VFilePropertyChangeEvent(f, VirtualFile.PROP_NAME, o, nw)))
      }
      st.setGroupName(ds, "g")
      assertEquals(0, n[0])
      LocalFileSystem.getInstance().renameFile(null, f, "b.sql")
      assertEquals(1, n[0])
    }
  }
}

/** Runs [action] with the system property [key] set to [value], then puts the old value back. */
fun withSystemProperty(key: String, value: String, action: () -> Unit) {
  val oldValue = System.setProperty(key, value)
  try {
    action()
  } finally {
    if (oldValue == null) System.clearProperty(key) else System.setProperty(key, oldValue)
  }
}
