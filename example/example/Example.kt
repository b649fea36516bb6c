// The start: does the host's part for one run. It opens the project directory args[0], adds a local data source
// named args[1] with a model of the schema.table names that follow, attaches the .sql files of the project's queries
// directory to it, prints the database tree as the view would, and saves the workspace.
package example

import com.intellij.database.console.DataSourcePerFileMappings
import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.settings.QueryFileSettings
import com.intellij.database.view.structure.DvTreeStructureService
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path

fun main(args: Array<String>) {
  val project = ProjectManager.openProject(Path.of(args[0]))
  val structure = project.getService(DvTreeStructureService::class.java)

  val dataSource = LocalDataSource(args[1])
  DataSourceStorage.getInstance(project).addDataSource(dataSource)
  val model = BasicModel(dataSource.dbms)
  for (qualifiedName in args.drop(2)) {
    // Only the first dot splits, so "s.a.b" gives table "a.b". A name with no dot throws, because
    // the destructuring needs two parts.
    val (schemaName, tableName) = qualifiedName.split('.', limit = 2)
    // Reuses a schema made by an earlier argument, so two tables of one schema share one node.
    val schema = model.root.children.firstOrNull { it.name == schemaName } ?: model.root.addChild(BasicMetaObject.SCHEMA, schemaName)
    schema.addChild(BasicMetaObject.TABLE, tableName)
  }
  // Set after the tables are added, so model listeners are told once, with the model already
  // filled.
  dataSource.model = model

  val queries = QueryFileSettings.getInstance(project).queriesDirectory
  if (queries != null && Files.isDirectory(queries)) {
    // The stream is closed before attaching. Sorting makes the attach order follow the file names.
    Files.list(queries).use { files -> files.filter { it.toString().endsWith(".sql") }.sorted().toList() }.forEach {
      DataSourcePerFileMappings.getInstance(project).attachDataSource(LocalFileSystem.getInstance().findFileByNioFile(it)!!, dataSource)
    }
  }

  printTree(structure, structure.root, 0)
  project.save()
  ProjectManager.closeProject(project)
}

private fun printTree(structure: DvTreeStructureService, node: BasicNode, depth: Int) {
  println("  ".repeat(depth) + structure.presentableNameOf(node))
  structure.childrenOf(node).forEach { printTree(structure, it, depth + 1) }
}
