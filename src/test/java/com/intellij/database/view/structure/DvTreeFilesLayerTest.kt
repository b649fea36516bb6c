/*
 * Tests the files layer of the database view through `DvTreeStructureService` in a real project.
 * `tree()` sets the console eviction flag for the duration of the test and opens a project holding
 * one data source whose model has a single schema, "public". It attaches the given files to that
 * data source, then passes the action the data source node plus a callback that detaches a file by
 * path. `file()` creates missing files and their parents, so paths can be named without setup.
 */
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
  @TempDir lateinit var projectDir: Path
  val fileSystem = LocalFileSystem.getInstance()

  fun tree(
    evictionOn: Boolean, vararg paths: String,
    action: DvTreeStructureService.(BasicNode, (String) -> Unit) -> Unit
  ) = withSystemProperty("database.consoles.eviction", "$evictionOn") {
    val project = ProjectManager.openProject(projectDir)
    try {
      val service = project.getService(DvTreeStructureService::class.java)
      val dataSource = LocalDataSource("db")
      dataSource.model = BasicModel(dataSource.dbms).apply { root.addChild(BasicMetaObject.SCHEMA, "public") }
      DataSourceStorage.getInstance(project).addDataSource(dataSource)
      val mappings = DataSourcePerFileMappings.getInstance(project)
      for (path in paths) mappings.attachDataSource(file(path), dataSource)
      // `single()` requires the root to have exactly one child, the data source node.
      service.action(service.childrenOf(service.root).single()) { mappings.detachDataSource(file(it)) }
    } finally {
      ProjectManager.closeProject(project)
    }
  }

  fun file(path: String) = fileSystem.findFileByNioFile(projectDir.resolve(path).also {
    // `Files.createDirectories` returns the parent, so the file is created under it; `!!` turns a
    // failed lookup into an immediate failure.
    if (Files.notExists(it)) Files.createFile(Files.createDirectories(it.parent).resolve(it.fileName))
  })!!

  @Test
  fun queryFilesFolderListsAttachedFiles() = tree(true, "a.sql", "b.sql") { dataSourceNode, detach ->
    assertEquals(listOf("public", "Query Files"), names(dataSourceNode))
    val queryFolder = childrenOf(dataSourceNode).last()
    assertSame(dataSourceNode, parentOf(queryFolder))
    assertEquals(listOf("a.sql", "b.sql"), names(queryFolder))
    assertEquals(2, countAllChildrenOf(dataSourceNode))
    assertEquals(1, countRealChildrenOf(dataSourceNode))
    assertEquals(2, countAllChildrenOf(queryFolder))
    val queryFile = childrenOf(queryFolder).last()
    assertSame(queryFolder, parentOf(queryFile))
    assertTrue(isAlwaysLeaf(queryFile))
    // Repeated queries return the same node instance. Detaching a file removes it from the folder,
    // and a rename yields a new node carrying the new name.
    assertSame(queryFile, childrenOf(queryFolder).last())
    detach("a.sql")
    assertEquals(listOf("b.sql"), names(queryFolder))
    fileSystem.renameFile(null, (queryFile as QueryFile).virtualFile, "c.sql")
    val renamedFile = childrenOf(queryFolder).single()
    assertNotSame(queryFile, renamedFile)
    assertEquals("c.sql", presentableNameOf(renamedFile))
  }

  @Test
  fun queryFilesFolderHiddenWhenFlagOff() = tree(false, "a.sql") { dataSourceNode, _ ->
    assertEquals(listOf("public"), names(dataSourceNode))
  }

  @Test
  fun queryFileShowsPathAndOpensIfExists() = withSystemProperty("scratch.root.path", "$projectDir/s") {
    tree(true, "a.sql", "b.sql", "s/consoles/q.sql") { dataSourceNode, _ ->
      val (projectFile, deletedFile, scratchFile) =
        childrenOf(childrenOf(dataSourceNode).last()).map { it as QueryFile }.toList()
      // Paths are shown relative to the folder. A scratch console under s/consoles appears as
      // "../scratches/q.sql"; files come in the order a, b, scratch.
      assertEquals("../a.sql", projectFile.displayPath)
      assertEquals("../scratches/q.sql", scratchFile.displayPath)
      fileSystem.deleteFile(null, deletedFile.virtualFile)
      // Navigating to the deleted file opens nothing, so only the project file ends up open.
      projectFile.navigate(true)
      deletedFile.navigate(true)
      assertEquals(listOf(projectFile.virtualFile), FileEditorManager.getInstance(context.project).openFiles)
    }
  }
}
