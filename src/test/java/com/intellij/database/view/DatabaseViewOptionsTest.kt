/*
 * Tests `DatabaseViewOptions` in real projects. It covers saving to workspace.xml and restoring,
 * converting workspaces saved in older formats, counting modifications for each boolean setter and
 * the sticky filter, and the options topic triggering a tree rebuild. `oldWorkspace` writes a
 * workspace.xml with the options component, an optional raw version attribute, and option
 * elements.
 */
package com.intellij.database.view

import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeStructureService
import com.intellij.database.view.structure.DvViewOptionsFun
import com.intellij.database.view.structure.withSystemProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import org.jdom.Element
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseViewOptionsTest {
  @TempDir lateinit var dir: Path

  private fun <T> withProject(projectDir: Path, action: (Project, DatabaseViewOptions) -> T): T {
    val project = ProjectManager.openProject(projectDir)
    try { return action(project, DatabaseViewOptions.getInstance(project)) } finally { ProjectManager.closeProject(project) }
  }

  // Project saved by an older version
  private fun oldWorkspace(name: String, version: String, vararg options: String): Path = dir.resolve(name).also {
    // Each option string is split at its first "=" into the name and value attributes. The version
    // text is inserted verbatim, so it must begin with a space.
    Files.createDirectories(it.resolve(".idea"))
    Files.writeString(it.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"DatabaseViewOptions\"$version>" +
      options.joinToString("") { "<option name=\"${it.substringBefore('=')}\" value=\"${it.substringAfter('=')}\"/>" } + "</component></project>")
  }

  @Test
  fun optionsSavedAndReopened() {
    withProject(dir) { project, options ->
      options.groupNamespaces = true; options.useNaturalOrder = false; options.decorateForestBold = true
      options.filterStickyState.setValue(true); options.hiddenKinds = setOf("table")
      project.save()
    }
    // Hidden kinds are not written to workspace.xml.
    assertFalse(Files.readString(dir.resolve(".idea/workspace.xml")).contains("hiddenKinds"))
    withProject(dir) { project, options ->
      assertTrue(options.groupNamespaces)
      assertFalse(options.useNaturalOrder)
      assertTrue(options.decorateForestBold)
      assertTrue(options.filterStickyState.getValue())
      assertSame(options, DvViewOptionsFun.getDatabaseViewOptions(project))
    }
    // Without a version attribute, `SORT_POSITIONED=true` turns natural order off.
    withProject(oldWorkspace("o", "", "SORT_POSITIONED=true")) { _, options -> assertFalse(options.useNaturalOrder) }
  }

  @Test
  fun everySetterCountsAndTopicRebuildsTree() = withProject(dir) { project, options ->
    fun savedOptions() = options.state!!.getChildren("option").map { (it as Element).getAttributeValue("name") + it.getAttributeValue("value") }
    // Every public boolean setter is found by reflection and paired with the getter whose name has
    // "g" in place of the leading "s". Flipping a value must bump the count by one and add exactly
    // one new saved name-value pair.
    var count = options.modificationCount
    val type = DvMutableViewOptions::class.java
    for (setter in type.methods.filter { it.name.startsWith("set") && it.parameterTypes[0] == java.lang.Boolean.TYPE }) {
      val getter = type.getMethod("g" + setter.name.substring(1))
      val value = !(getter.invoke(options) as Boolean)
      val before = savedOptions()
      setter.invoke(options, value)
      assertEquals(value, getter.invoke(options), setter.name)
      assertEquals(++count, options.modificationCount, setter.name)
      assertEquals(1, (savedOptions() - before.toSet()).size, setter.name)
    }
    // Assigning an unchanged value still counts as a modification.
    options.groupDataSources = options.groupDataSources
    assertEquals(++count, options.modificationCount)
    // Setting the sticky filter to false leaves the count alone, while setting it to true bumps
    // it.
    options.filterStickyState.setValue(false)
    assertEquals(count, options.modificationCount)
    options.filterStickyState.setValue(true)
    assertEquals(++count, options.modificationCount)

    var rebuilds = 0
    project.getService(DvTreeStructureService::class.java).onStructureChanged = Runnable { rebuilds++ }
    // Publishing the topic bumps the count and rebuilds the tree once through the hook installed
    // above.
    project.messageBus.syncPublisher(DatabaseViewOptions.TOPIC).run()
    assertEquals(++count, options.modificationCount)
    assertEquals(1, rebuilds)
    fun enableBluePills(levels: Boolean) = options.run { withIntrospectionLevels = levels; enableBluePillsIfWasNot() }
    // With levels already on, nothing rebuilds. With them off, the first call switches them on and
    // rebuilds. A later call with levels off leaves them off and doesn't rebuild.
    enableBluePills(true)
    assertTrue(options.withIntrospectionLevels)
    assertEquals(1, rebuilds)
    enableBluePills(false)
    assertTrue(options.withIntrospectionLevels)
    assertEquals(2, rebuilds)
    enableBluePills(false)
    assertFalse(options.withIntrospectionLevels)
    assertEquals(2, rebuilds)
  }

  @Test
  fun olderVersionsConverted() = withSystemProperty("database.view.ds.bold", "true") {
    withProject(oldWorkspace("a", " version=\"1\"", "USE_NASTURAL_ORDER=false")) { _, options ->
      assertTrue(options.useNaturalOrder)
      assertTrue(options.decorateForestBold)
    }
    withProject(oldWorkspace("b", " version=\"3\"", "SORT_POSITIONED=true")) { _, options ->
      assertTrue(options.useNaturalOrder)
      assertFalse(options.decorateForestBold)
    }
  }
}
