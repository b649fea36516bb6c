package com.intellij.database.settings

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QueryFileSettingsTest {
  @TempDir lateinit var d: Path

  private fun prj(dir: Path, idea: Boolean = true, f: (Project, QueryFileSettings) -> Unit) {
    if (idea) Files.createDirectories(dir.resolve(".idea"))
    val p = ProjectManager.openProject(dir)
    try { f(p, QueryFileSettings.getInstance(p)) } finally { ProjectManager.closeProject(p) }
  }

  @Test
  fun savedAndReopened() {
    val t = "\$PROJECT_DIR\$_\$DATA_SOURCE\$"
    prj(d) { p, s ->
      s.queriesDirectory = d.resolve("x/../q")
      s.fileNameTemplate = t
      s.showDataSourceInTabs = false
      s.setAskedToAttachProjectDirectory()
      p.save()
    }
    val x = Files.readString(d.resolve(".idea/workspace.xml"))
    assertTrue(x.contains("value=\"\$PROJECT_DIR\$/q\""), x)
    prj(d) { _, s ->
      assertEquals(d.resolve("q"), s.queriesDirectory)
      assertEquals(t, s.fileNameTemplate)
      assertFalse(s.showDataSourceInTabs)
      assertTrue(s.isAskedToAttachDirectory)
    }
  }

  @Test
  fun defaultPath() {
    prj(d.resolve("a"), false) { _, s -> assertEquals(d.resolve("a/queries"), s.queriesDirectory) }
    prj(d.resolve("b")) { _, s ->
      assertEquals(d.resolve("b/.idea/queries"), s.queriesDirectory)
      s.queriesDirectory = d
      s.setAskedToAttachProjectDirectory()
      s.queriesDirectory = null
      assertEquals(d.resolve("b/.idea/queries"), s.queriesDirectory)
      assertFalse(s.isAskedToAttachDirectory)
    }
    val k = "platform.database.ide"
    val was = System.setProperty(k, "true")
    try {
      prj(d.resolve("c")) { _, s -> assertEquals(d.resolve("c/queries"), s.queriesDirectory) }
    } finally {
      if (was == null) System.clearProperty(k) else System.setProperty(k, was)
    }
  }

  @Test
  fun templateAndName() = prj(d) { p, s ->
    assertEquals("Query", s.fileNameTemplate)
    s.fileNameTemplate = " q_\$DATA_SOURCE\$ "
    assertEquals("q_my_db", QueryFileSettings.getDefaultNameForQueryFile(p, " my db."))
    assertEquals("q_a-(b)[c]d.e", QueryFileSettings.getDefaultNameForQueryFile(p, ".a-(b)[c]/*d.e "))
    for (bad in listOf("  ", "a/b", "a\tb")) {
      s.fileNameTemplate = "x"
      s.fileNameTemplate = bad
      assertEquals("Query", s.fileNameTemplate, bad)
    }
  }
}
