/*
 * Adds a synthetic query folder under each local data source node in the database tree and lists
 * the files attached to that data source as leaf nodes that open in an editor. parentOf and
 * childrenOf handle the two extra node types here and hand every other node to the base layer.
 * Folder and file nodes are cached weakly, so repeated tree queries return the same instance for
 * as long as something holds it. clearAll and onFileChanged drop cache entries, so the next
 * listing builds fresh nodes.
 */
package com.intellij.database.view.structure

import com.intellij.database.DatabaseBundle
import com.intellij.database.console.DataSourcePerFileMappings
import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.view.DataSourceNode
import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.ide.scratch.ScratchUtil
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import java.lang.ref.WeakReference
import java.util.WeakHashMap

class DvTreeFilesLayer : DvTreeStoreyLayer() {
  override val name = "Query Files"

  /**
   * Weak keys let folder and file nodes go away together with their data source node or virtual
   * file, without explicit removal; the values are weak too, as each node holds its key.
   */
  private val qFolders: MutableMap<DataSourceNode, WeakReference<QueryFolder>> = WeakHashMap()
  private val qFiles: MutableMap<VirtualFile, WeakReference<QueryFile>> = WeakHashMap()

  /**
   * Extra nodes keep their parent in a field, so the upward link needs no lookup.
   */
  override fun parentOf(node: BasicNode): BasicNode? = when (node) {
    is QueryFolder -> node.dsn
    is QueryFile -> node.folder
    else -> baseParentOf(node)
  }

  override fun childrenOf(node: BasicNode): Sequence<BasicNode> = when (node) {
    is DataSourceNode -> childrenOfDSN(node)
    is QueryFolder -> listFilesInFolder(node)
    else -> base.childrenOf(node)
  }

  private fun childrenOfDSN(dsn: DataSourceNode): Sequence<BasicNode> {
    // The folder is appended after the base children, so it comes last in the sequence.
    var children: Sequence<BasicNode> = base.childrenOf(dsn)
    if (dsn.dataSource is LocalDataSource) {
      getQueryFolder(dsn)?.let {
        children += it
      }
    }
    return children
  }

  // the query folder is only shown when console eviction is enabled in the registry
  private fun getQueryFolder(dsn: DataSourceNode): QueryFolder? {
    if (!Registry.`is`("database.consoles.eviction", false)) return null
    // Reuses the cached folder if its weak reference is still live. Otherwise a new folder is
    // created and cached, so each data source node keeps one folder instance while that instance
    // is held.
    return qFolders[dsn]?.get() ?: QueryFolder(dsn).also { qFolders[dsn] = WeakReference(it) }
  }

  private fun listFilesInFolder(folder: QueryFolder): Sequence<QueryFile> {
    // A folder whose node has no local data source shows no files. So does a project where getting
    // the mappings service throws, because runCatching turns the failure into null.
    val dsId = folder.dsn.localDataSource?.uniqueId ?: return emptySequence()
    val mappings = runCatching { DataSourcePerFileMappings.getInstance(context.project) } .getOrNull() ?: return emptySequence()
    val vFiles = mappings.getAttachedFiles(dsId).asSequence()
    // The mapping is lazy, so file nodes are fetched or created only as the tree consumes the
    // sequence.
    return vFiles.map { getQueryFile(folder, it) }
  }

  private fun getQueryFile(folder: QueryFolder, vFile: VirtualFile): QueryFile {
    return qFiles[vFile]?.get() ?: QueryFile(folder, vFile, context.project).also { qFiles[vFile] = WeakReference(it) }
  }

  override fun isAlwaysLeaf(node: BasicNode) = when (node) {
    is QueryFolder -> false
    is QueryFile -> true
    else -> base.isAlwaysLeaf(node)
  }

  override fun presentableNameOf(node: BasicNode) = base.presentableNameOf(node)

  override fun clearAll() {
    qFiles.clear()
    qFolders.clear()
  }

  /**
   * Only file entries are dropped here. Folders stay cached, and the changed files get new
   * QueryFile nodes on the next listing.
   */
  override fun onFileChanged(virtualFiles: Collection<VirtualFile>) {
    val filesToRemove = virtualFiles.toSet()
    qFiles.keys.removeAll(filesToRemove)
  }

  class QueryFolder(val dsn: DataSourceNode) : DvExtraNode {
    override val model: BasicModel? get() = dsn.model
    override fun getTreeNodeRank(): DvTreeNodeRank = DvTreeNodeRank.TL_SYNTHETIC

    /**
     * The folder is shown with a count but is not meaningful by itself.
     */
    override fun getShowCount() = true
    override fun isItselfMeaningful() = false

    override val iconItem get() = DvTreeIconItem.QUERY_FOLDER
    override val displayName get() = DatabaseBundle.message("database.view.layers.files.folder.name")
  }

  class QueryFile(val folder: QueryFolder, val virtualFile: VirtualFile, val project: Project) : DvExtraNode, Navigatable {
    override val model: BasicModel? get() = folder.model
    override fun getTreeNodeRank(): DvTreeNodeRank = DvTreeNodeRank.TL_EXTERNAL

    override fun isAlwaysLeaf() = true
    override fun isItselfMeaningful() = true

    override val iconItem get() = DvTreeIconItem.QUERY_FILE
    override val displayName get() = virtualFile.presentableName

    override fun canNavigate() = true

    override fun canNavigateToSource() = true

    override fun navigate(requestFocus: Boolean) {
      val fileEditorManager = FileEditorManager.getInstance(project)
      // For an invalid file nothing is opened, while canNavigate still returns true.
      if (virtualFile.isValid) {
        fileEditorManager.openFile(virtualFile, requestFocus)
      }
    }

    /**
     * The path is computed on first access and then kept for the life of this node.
     */
    val displayPath: String by lazy {
      getVirtualFileDisplayPath()
    }

    // shortens the path relative to the scratches root or the project base directory
    private fun getVirtualFileDisplayPath(): String {
      if(ScratchUtil.isScratch(virtualFile)) {
        val type = RootType.forFile(virtualFile) ?: return virtualFile.path
        val rootPath = ScratchFileService.getInstance().getRootPath(type)
        // replace swaps every occurrence of the root path. For example, root /r/scratches and file
        // /r/scratches/a.sql give ../scratches/a.sql.
        return virtualFile.path.replace(rootPath, "../scratches")
      } else {
        // Without a project base directory, or outside it, the full path is shown unchanged.
        val basePath = project.basePath ?: return virtualFile.path
        // For example, base /p/proj and file /p/proj/q.sql give ../q.sql. The trailing slash stops
        // /p/proj2/x.sql from matching and being shortened.
        return if (virtualFile.path.startsWith("$basePath/")) ".." + virtualFile.path.removePrefix(basePath) else virtualFile.path
      }
    }
  }
}
