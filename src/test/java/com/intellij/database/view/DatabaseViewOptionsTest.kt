package com.intellij.database.view

import com.intellij.database.view.structure.DvMutableViewOptions
import com.intellij.database.view.structure.DvTreeStructureService
import com.intellij.database.view.structure.DvViewOptionsFun
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.nio.file.Path
import org.jdom.Element
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DatabaseViewOptionsTest {
  @TempDir lateinit var d: Path

  private fun <T> prj(dir: Path, f: (Project, DatabaseViewOptions) -> T): T {
    val p = ProjectManager.openProject(dir)
    try { return f(p, DatabaseViewOptions.getInstance(p)) } finally { ProjectManager.closeProject(p) }
  }

  private fun old(dir: String, v: String, vararg o: String): Path = d.resolve(dir).also {
    Files.createDirectories(it.resolve(".idea"))
    Files.writeString(it.resolve(".idea/workspace.xml"), "<project version=\"4\"><component name=\"DatabaseViewOptions\"$v>" +
      o.joinToString("") { "<option name=\"${it.substringBefore('=')}\" value=\"${it.substringAfter('=')}\"/>" } + "</component></project>")
  }

  @Test
  fun savedAndReopened() {
    prj(d) { p, o ->
      o.groupNamespaces = true; o.useNaturalOrder = false; o.decorateForestBold = true
      o.filterStickyState.setValue(true); o.hiddenKinds = setOf("table")
      p.save()
    }
    assertFalse(Files.readString(d.resolve(".idea/workspace.xml")).contains("hiddenKinds"))
    prj(d) { p, o ->
      assertTrue(o.groupNamespaces && !o.useNaturalOrder && o.decorateForestBold && o.filterStickyState.getValue())
      assertSame(o, DvViewOptionsFun.getDatabaseViewOptions(p))
    }
    prj(old("o", "", "SORT_POSITIONED=true")) { _, o -> assertFalse(o.useNaturalOrder) }
  }

  @Test
  fun countAndTopic() = prj(d) { p, o ->
    fun opts() = o.state!!.getChildren("option").map { (it as Element).getAttributeValue("name") + it.getAttributeValue("value") }
    var c = o.modificationCount
    val i = DvMutableViewOptions::class.java
    for (s in i.methods.filter { it.name.startsWith("set") && it.parameterTypes[0] == java.lang.Boolean.TYPE }) {
      val g = i.getMethod("g" + s.name.substring(1))
      val v = !(g.invoke(o) as Boolean)
      val st = opts()
      s.invoke(o, v)
      assertEquals(v, g.invoke(o), s.name)
      assertEquals(++c, o.modificationCount, s.name)
      assertEquals(1, (opts() - st.toSet()).size, s.name)
    }
    o.groupDataSources = o.groupDataSources
    assertEquals(++c, o.modificationCount)
    o.filterStickyState.setValue(false)
    assertEquals(c, o.modificationCount)
    o.filterStickyState.setValue(true)
    assertEquals(++c, o.modificationCount)

    var n = 0
    p.getService(DvTreeStructureService::class.java).onStructureChanged = Runnable { n++ }
    p.messageBus.syncPublisher(DatabaseViewOptions.TOPIC).run()
    assertEquals(++c, o.modificationCount)
    assertEquals(1, n)
    fun bp(on: Boolean) = o.run { withIntrospectionLevels = on; enableBluePillsIfWasNot(); withIntrospectionLevels to n }
    assertEquals(true to 1, bp(true))
    assertEquals(true to 2, bp(false))
    assertEquals(false to 2, bp(false))
  }

  @Test
  fun conversions() {
    val k = "database.view.ds.bold"
    val was = System.setProperty(k, "true")
    try {
      prj(old("a", " version=\"1\"", "USE_NASTURAL_ORDER=false")) { _, o -> assertTrue(o.useNaturalOrder && o.decorateForestBold) }
      prj(old("b", " version=\"3\"", "SORT_POSITIONED=true")) { _, o -> assertTrue(o.useNaturalOrder && !o.decorateForestBold) }
    } finally {
      if (was == null) System.clearProperty(k) else System.setProperty(k, was)
    }
  }
}
