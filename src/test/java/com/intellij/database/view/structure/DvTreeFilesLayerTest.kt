package com.intellij.database.view.structure

import com.intellij.database.console.DataSourcePerFileMappings
import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.view.structure.DvTreeFilesLayer.QueryFile
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class DvTreeFilesLayerTest {
  @TempDir lateinit var dir: Path
  val fs = LocalFileSystem.getInstance()

  fun tree(flag: Boolean, vararg paths: String, f: DvTreeStructureService.(BasicNode, (String) -> Unit) -> Unit) =
    withSystemProperty("database.consoles.eviction", "$flag") {
      val p = ProjectManager.openProject(dir)
      try {
        val s = p.getService(DvTreeStructureService::class.java)
        val ds = LocalDataSource("db")
        ds.model = BasicModel(ds.dbms).apply { root.addChild(BasicMetaObject.SCHEMA, "public") }
        DataSourceStorage.getInstance(p).addDataSource(ds)
        val m = DataSourcePerFileMappings.getInstance(p)
        for (x in paths) m.attachDataSource(file(x), ds)
        s.f(s.childrenOf(s.root).single()) { m.detachDataSource(file(it)) }
      } finally {
        ProjectManager.closeProject(p)
      }
    }

  fun file(x: String) = fs.findFileByNioFile(dir.resolve(x).also {
    if (Files.notExists(it)) Files.createFile(Files.createDirectories(it.parent).resolve(it.fileName))
  })!!

  fun DvTreeStructureService.names(n: BasicNode) = childrenOf(n).map { presentableNameOf(it) }.toList()

  @Test
  fun queryFilesFolder() = tree(true, "a.sql", "b.sql") { dsn, detach ->
    assertEquals(listOf("public", "Query Files"), names(dsn))
    val qf = childrenOf(dsn).last()
    assertSame(dsn, parentOf(qf))
    assertEquals(listOf("a.sql", "b.sql"), names(qf))
    assertEquals(listOf(2, 1, 2), listOf(countAllChildrenOf(dsn), countRealChildrenOf(dsn), countAllChildrenOf(qf)))
    val b = childrenOf(qf).last()
    assertSame(qf, parentOf(b))
    assertTrue(isAlwaysLeaf(b))
    assertSame(b, childrenOf(qf).last())
    detach("a.sql")
    assertEquals(listOf("b.sql"), names(qf))
    fs.renameFile(null, (b as QueryFile).virtualFile, "c.sql")
    val c = childrenOf(qf).single()
    assertNotSame(b, c)
    assertEquals("c.sql", presentableNameOf(c))
  }

  @Test
  fun flagOff() = tree(false, "a.sql") { dsn, _ ->
    assertEquals(listOf("public"), names(dsn))
  }

  @Test
  fun queryFile() = withSystemProperty("scratch.root.path", "$dir/s") {
    tree(true, "a.sql", "b.sql", "s/consoles/q.sql") { dsn, _ ->
      val (a, b, q) = childrenOf(childrenOf(dsn).last()).map { it as QueryFile }.toList()
      assertEquals("../a.sql", a.displayPath)
      assertEquals("../scratches/q.sql", q.displayPath)
      fs.deleteFile(null, b.virtualFile)
      a.navigate(true)
      b.navigate(true)
      assertEquals(listOf(a.virtualFile), FileEditorManager.getInstance(context.project).openFiles)
    }
  }
}
