/*
 * Tests `QueryFileSettings` in real projects opened in the temporary directory. It checks saving
 * to workspace.xml and reading back after reopening, the default queries directory for each
 * project layout and for the `platform.database.ide` property, and validation of the file name
 * template. `withProject` optionally creates .idea first and always closes the project, even when
 * an assertion fails.
 */
package com.intellij.database.settings

import com.intellij.database.view.structure.withSystemProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QueryFileSettingsTest {
  @TempDir lateinit var dir: Path

  private fun withProject(projectDir: Path, ideaDir: Boolean = true, action: (Project, QueryFileSettings) -> Unit) {
    // Whether .idea exists decides the default layout: without it the queries directory sits in
    // the project directory, with it under .idea.
    if (ideaDir) Files.createDirectories(projectDir.resolve(".idea"))
    val project = ProjectManager.openProject(projectDir)
    try { action(project, QueryFileSettings.getInstance(project)) } finally { ProjectManager.closeProject(project) }
  }

  @Test
  fun settingsSavedAndReopened() {
    val template = "\$PROJECT_DIR\$_\$DATA_SOURCE\$"
    // The path "x/../q" is saved normalised as "$PROJECT_DIR$/q" and reads back as dir/q.
    withProject(dir) { project, settings ->
      settings.queriesDirectory = dir.resolve("x/../q")
      settings.fileNameTemplate = template
      settings.showDataSourceInTabs = false
      settings.setAskedToAttachProjectDirectory()
      project.save()
    }
    val workspaceXml = Files.readString(dir.resolve(".idea/workspace.xml"))
    assertTrue(workspaceXml.contains("value=\"\$PROJECT_DIR\$/q\""), workspaceXml)
    withProject(dir) { _, settings ->
      assertEquals(dir.resolve("q"), settings.queriesDirectory)
      assertEquals(template, settings.fileNameTemplate)
      assertFalse(settings.showDataSourceInTabs)
      assertTrue(settings.isAskedToAttachDirectory)
    }
  }

  @Test
  fun queriesDirectoryDefaultsByProjectLayout() {
    withProject(dir.resolve("a"), false) { _, settings -> assertEquals(dir.resolve("a/queries"), settings.queriesDirectory) }
    withProject(dir.resolve("b")) { _, settings ->
      assertEquals(dir.resolve("b/.idea/queries"), settings.queriesDirectory)
      settings.queriesDirectory = dir
      settings.setAskedToAttachProjectDirectory()
      // Setting null brings back the default directory and clears the asked-to-attach flag set
      // just before.
      settings.queriesDirectory = null
      assertEquals(dir.resolve("b/.idea/queries"), settings.queriesDirectory)
      assertFalse(settings.isAskedToAttachDirectory)
    }
    // With this property on, a project with .idea still gets its queries directory in the project
    // directory.
    withSystemProperty("platform.database.ide", "true") {
      withProject(dir.resolve("c")) { _, settings -> assertEquals(dir.resolve("c/queries"), settings.queriesDirectory) }
    }
  }

  @Test
  fun templateCheckedAndUsedInFileName() = withProject(dir) { project, settings ->
    assertEquals("Query", settings.fileNameTemplate)
    settings.fileNameTemplate = " q_\$DATA_SOURCE\$ "
    assertEquals("q_my_db", QueryFileSettings.getDefaultNameForQueryFile(project, " my db."))
    assertEquals("q_a-(b)[c]d.e", QueryFileSettings.getDefaultNameForQueryFile(project, ".a-(b)[c]/*d.e "))
    // A blank template, or one holding a slash or a tab, is rejected. The value falls back to
    // "Query" rather than keeping the previous "x".
    for (bad in listOf("  ", "a/b", "a\tb")) {
      settings.fileNameTemplate = "x"
      settings.fileNameTemplate = bad
      assertEquals("Query", settings.fileNameTemplate, bad)
    }
  }
}
