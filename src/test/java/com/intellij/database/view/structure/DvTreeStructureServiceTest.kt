/*
 * Tests the database view tree service against data-source storage, model and file events. tree
 * opens a project, counts every onStructureChanged callback in structureChanges and registers data
 * source db whose model holds schema public with table t. It then runs the body with the service
 * as receiver, closes the project and returns the service so a test can check it after disposal.
 * names is also used by the implanting-layer test.
 */
package com.intellij.database.view.structure

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ModelExternalData.ObjDesc
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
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
  @TempDir lateinit var projectDir: Path
  /**
   * JUnit's default lifecycle makes a fresh test instance per method, so counting starts at 0 in
   * each test.
   */
  var structureChanges = 0

  fun tree(action: DvTreeStructureService.(DataSourceStorage, LocalDataSource) -> Unit): DvTreeStructureService {
    val project = ProjectManager.openProject(projectDir)
    val service = project.getService(DvTreeStructureService::class.java)
    try {
      // Installed before the data source is added, so changes caused by the setup count as well.
      service.onStructureChanged = Runnable { structureChanges++ }
      val storage = DataSourceStorage.getInstance(project)
      val dataSource = LocalDataSource("db")
      storage.addDataSource(dataSource)
      dataSource.model = BasicModel(dataSource.dbms).apply {
        root.addChild(BasicMetaObject.SCHEMA, "public").addChild(BasicMetaObject.TABLE, "t")
      }
      service.action(storage, dataSource)
    } finally {
      ProjectManager.closeProject(project)
    }
    return service
  }

  @Test
  fun dataSourceShownUntilRemoved() {
    val service = tree { storage, dataSource ->
      val dataSourceNode = childrenOf(root).single()
      assertEquals("db", presentableNameOf(dataSourceNode))
      val schema = childrenOf(dataSourceNode).single()
      assertSame(dataSourceNode, parentOf(schema))
      assertEquals(listOf("t", "virtual views"), names(schema))
      storage.removeDataSource(dataSource)
      assertEquals(0, childrenOf(root).count())
      assertEquals(3, structureChanges)
    }
    // dispose drops the callback
    assertNull(service.onStructureChanged)
  }

  @Test
  fun layersChosenByNiceFoldersFlag() {
    // Each flag value gets its own project, built while the system property holds that value; true
    // is expected to add a Query Files layer between Model and Implants.
    for (niceFolders in listOf(true, false)) withSystemProperty("database.view.nice.folders", "$niceFolders") {
      tree { _, _ ->
        val expected = if (niceFolders) listOf("Model", "Query Files", "Implants") else listOf("Model", "Implants")
        assertEquals(expected, layers.map { it.name })
        // After drop(1), i still indexes the full list, so layers[i] is the layer just before this
        // one: with the flag off, i = 0 pairs Implants with Model as its base.
        layers.drop(1).forEachIndexed { i, layer ->
          assertSame(layers[i], layer.base)
          assertSame(context, layer.context)
        }
      }
    }
  }

  @Test
  fun storageChangesRebuildNodes() {
    tree { storage, dataSource ->
      val dataSourceNode = childrenOf(root).single()
      val schema = dataSource.model!!.root.children[0]
      dataSource.virtualObjects += ObjDesc(ObjectKind.VIRTUAL_VIEW, schema, "v")
      // Re-queries on each call, so two calls can be compared for identity.
      val virtualView = { childrenOf(childrenOf(schema).last()).single() }
      val cachedView = virtualView()
      assertSame(cachedView, virtualView())
      structureChanges = 0
      // Publishing a bare dataSourceChanged is expected to keep the data-source node but rebuild
      // the implanted view node.
      context.project.messageBus.syncPublisher(DataSourceStorage.TOPIC).dataSourceChanged(null)
      assertSame(dataSourceNode, childrenOf(root).single())
      assertNotSame(cachedView, virtualView())
      storage.renameDataSource(dataSource, "db2")
      // A rename, unlike that event, replaces the data-source node itself.
      assertNotSame(dataSourceNode, childrenOf(root).single())
      assertEquals("db2", presentableNameOf(childrenOf(root).single()))
      storage.setGroupName(dataSource, "g")
      // Three counted changes are expected after the event, the rename and the group change.
      assertEquals(3, structureChanges)
    }
  }

  @Test
  fun onlyRealFileRenamesChangeStructure() {
    tree { storage, dataSource ->
      val file = LocalFileSystem.getInstance().findFileByNioFile(Files.createFile(projectDir.resolve("a.sql")))!!
      val vfsChanges = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
      structureChanges = 0
      // Property events whose names are equal or whose old or new name is null are expected not to
      // count.
      for ((oldName, newName) in listOf("a.sql" to "a.sql", null to "b.sql", "a.sql" to null)) {
        vfsChanges.after(listOf(VFilePropertyChangeEvent(file, VirtualFile.PROP_NAME, oldName, newName)))
      }
      assertEquals(0, structureChanges)
      LocalFileSystem.getInstance().renameFile(null, file, "b.sql")
      assertEquals(1, structureChanges)
    }
  }
}

/** Runs [action] with the system property [key] set to [value], then puts the old value back. */
fun withSystemProperty(key: String, value: String, action: () -> Unit) {
  val oldValue = System.setProperty(key, value)
  try {
    action()
  } finally {
    // An unset property is cleared rather than set, since System.setProperty rejects a null value.
    if (oldValue == null) System.clearProperty(key) else System.setProperty(key, oldValue)
  }
}

/** The presentable names of the children of [node]. */
fun DvTreeStructureService.names(node: BasicNode) = childrenOf(node).map { presentableNameOf(it) }.toList()
