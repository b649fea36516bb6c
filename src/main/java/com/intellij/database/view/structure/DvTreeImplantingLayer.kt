/*
 * Extends a database tree with virtual nodes that the model itself doesn't hold, but only while
 * vo.showVirtualObjects is on. For an element whose meta object has virtual (VM) meta objects in
 * context, one virtual family per such meta is appended after the element's ordinary children. A
 * family lists objects pulled from the element's local data source through an extractor, and each
 * such object in turn lists one family per child meta of its wrapped element. Nodes this layer
 * doesn't handle go to the base layer. Implanted nodes compare by value (parent plus family id,
 * meta or data), and virtual objects are also shared through a weak interner that clearAll
 * empties.
 */
package com.intellij.database.view.structure

import com.intellij.database.Dbms
import com.intellij.database.model.DasNamed
import com.intellij.database.model.DasObject
import com.intellij.database.model.ModelExternalData
import com.intellij.database.model.ModelFacade
import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicMixinElement
import com.intellij.database.model.basic.BasicModel
import com.intellij.database.model.basic.BasicNode
import com.intellij.database.model.basic.BasicObjectNode
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.model.basic.VmElement
import com.intellij.database.model.basic.VmModelContextFactory
import com.intellij.database.model.families.FamilyWithId
import com.intellij.database.model.families.ObjectsFamily
import com.intellij.database.model.meta.BasicMetaObject
import com.intellij.database.model.meta.BasicMetaUtils
import com.intellij.database.psi.DbPresentationCore
import com.intellij.database.util.sequences.MatSequence
import com.intellij.database.util.sequences.asSequence
import com.intellij.database.util.sequences.size
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project
import com.intellij.util.containers.HashingStrategy
import com.intellij.util.containers.WeakInterner

import java.util.Objects

class DvTreeImplantingLayer : DvTreeStoreyLayer() {

  /**
   * Base of every implanted node: it only knows its parent, and equality and hash rest on that
   * parent, so subclasses add their own keys on top.
   */
  abstract class ImplantedNode(val parent: BasicNode) : DvExtraNode {

    override val model: BasicModel? get() = parent.model

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is ImplantedNode && parent == other.parent
    }

    override fun hashCode() = parent.hashCode()

    /**
     * Does nothing by default; only virtual objects fill in an icon and text.
     */
    open fun updatePresentation(project: Project,
                                presentation: PresentationData,
                                treeStructure: DvTreeStructure,
                                viewOptions: DvViewOptions) {
    }

    override fun toString(): String = displayName
  }

  /**
   * A folder-like grouping under parent. hostKind is the parent's kind when parent is a
   * BasicElement and null otherwise, and the label is the plural name of the family id's fake
   * kind.
   */
  open class ImplantedFamily(parent: BasicNode, override val familyId: DvFamilyId) : ImplantedNode(parent), FamilyWithId {
    override val hostKind
      get() = (parent as? BasicElement)?.kind

    override val displayName: String get() = familyId.fakeKind.pluralPresentableName

    /**
     * Two families match only when both parent and familyId match, and hashCode hashes the same
     * pair so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is ImplantedFamily && super.equals(other) && familyId == other.familyId
    }

    override fun hashCode() = Objects.hash(super.hashCode(), familyId)

    override fun getTreeNodeRank() = DvTreeNodeRank.TL_FAMILY
    override val iconItem get() = DvTreeIconItem.VIRTUAL_FOLDER_ICON
  }

  /**
   * An implanted entry keyed by parent plus an arbitrary data value; the data, not any wrapped
   * element, decides equality.
   */
  abstract class ImplantedObject(parent: BasicNode, val data: Any) : ImplantedNode(parent) {

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is ImplantedObject && super.equals(other) && data == other.data
    }

    override fun hashCode() = Objects.hash(super.hashCode(), data)

    override fun getTreeNodeRank() = DvTreeNodeRank.TL_ELEMENT

    override fun isItselfMeaningful() = true
  }

  /**
   * A family built from one meta object, with its id derived from meta.kind. Meta also joins the
   * equality key, so two metas that map to the same id under one parent stay distinct.
   */
  class ImplantedVirtualFamily<E : BasicElement>(parent: BasicNode,
                                                 private val meta: BasicMetaObject<E>
  ) : ImplantedFamily(parent, DvFamilyId.wrap(meta.kind)),
      ObjectsFamily {

    override fun getMetaObject(): BasicMetaObject<E> = meta

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      return other is ImplantedVirtualFamily<*> && super.equals(other) && meta == other.meta
    }

    override fun hashCode() = Objects.hash(super.hashCode(), meta)
  }

  /**
   * Wraps an element produced by an extractor. Name, kind, quoting and meta object are all read
   * from delegate, which must therefore be a DasNamed and a BasicMixinElement.
   */
  class ImplantedVirtualObject<E : BasicElement>(parent: ImplantedVirtualFamily<E>,
                                                 val delegate: E,
                                                 data: Any) : ImplantedObject(parent, data), BasicObjectNode, DasObject {

    /**
     * The stored parent is the family, but this reports the family's parent, skipping the family
     * level.
     */
    override fun getParent(): BasicObjectNode? = (parent as ImplantedVirtualFamily<*>).parent as? BasicObjectNode

    override fun getDasParent(): DasObject? {
      // climb through implanted nodes up to the first real database object
      var ancestor: BasicNode? = parent
      while (ancestor != null) {
        if (ancestor is DasObject) return ancestor
        // A non-implanted ancestor that isn't a DasObject ends the climb with null.
        ancestor = (ancestor as? ImplantedNode)?.parent
      }
      return null
    }

    override val displayName: String get() = (delegate as DasNamed).name

    override fun getMetaObject(): BasicMetaObject<E> = BasicMetaUtils.getMetaObject(delegate)

    override fun extractObject(): E = delegate

    override fun getName(): String = (delegate as DasNamed).name

    override fun getKind(): ObjectKind = (delegate as DasNamed).kind

    override fun isQuoted() = (delegate as BasicMixinElement).isQuoted

    override fun updatePresentation(project: Project,
                                    presentation: PresentationData,
                                    treeStructure: DvTreeStructure,
                                    viewOptions: DvViewOptions) {
      // With an empty name, both the plain and the colored text are reset before the icon and the
      // description service update the presentation.
      if (displayName.isEmpty()) {
        presentation.setPresentableText("")
        presentation.coloredText.clear()
      }
      // Without a model, the DBMS falls back to UNKNOWN, so a description service is still chosen.
      val dbms = model?.dbms ?: Dbms.UNKNOWN
      presentation.setIcon(DbPresentationCore.getIcon(delegate as DasObject))
      ModelFacade.forDbms(dbms).descriptionService.updatePresentation(project, delegate, viewOptions, presentation)
    }
  }

  /**
   * Holds one shared instance per equal virtual object while it is referenced elsewhere; entries
   * may disappear once unreferenced, and clearAll drops them all.
   */
  private val interner = WeakInterner<ImplantedNode>(HashingStrategy.canonical())

  override val name = "Implants"

  override fun clearAll() {
    interner.clear()
  }

  /**
   * Implanted nodes report their stored parent, except that a root parent is replaced by its data
   * source node when the registry has one; every other node is resolved by the base layer.
   */
  override fun parentOf(node: BasicNode): BasicNode? {
    if (node is ImplantedNode) {
      val p = node.parent
      if (p is BasicRoot) {
        val dsn = context.modelRegistry.getDataSourceNode(p)
        return dsn ?: p
      }
      return p
    }
    return base.parentOf(node)
  }

  override fun isValid(node: BasicNode): Boolean = if (node is ImplantedNode) isValid(node) else super.isValid(node)

  /**
   * A node stays valid only while its parent is valid and the parent's freshly computed children
   * still contain an equal node. For an object under a virtual family this re-runs extraction, and
   * value equality lets the new copy match.
   */
  private fun isValid(node: ImplantedNode): Boolean {
    val parent = node.parent
    return isValid(parent) && childrenOf(parent).contains(node)
  }

  override fun childrenOf(node: BasicNode): Sequence<BasicNode> {
    return childrenOfImpl(node) ?: base.childrenOf(node)
  }

  /**
   * Virtual objects and families are tested before the generic case. A null result means the base
   * layer answers instead.
   */
  private fun childrenOfImpl(node: BasicNode): Sequence<BasicNode>? {
    return when (node) {
      is ImplantedVirtualObject<*> -> childrenOfImplantedVirtualObject(node)
      is ImplantedVirtualFamily<*> -> childrenOfImplantedVirtualFamily(node)
      else -> implantChildren(node)
    }
  }

  /**
   * Both counts come from the implanted listing when this layer supplies one; the real count
   * leaves the implanted nodes out.
   */
  override fun countAllChildrenOf(node: BasicNode): Int {
    return childrenOfImpl(node)?.size ?: super.countAllChildrenOf(node)
  }

  override fun countRealChildrenOf(node: BasicNode): Int {
    // For example, an element with 3 base children and 2 context VM metas gives 5 from
    // countAllChildrenOf and 3 here, because each family is a DvExtraNode.
    return childrenOfImpl(node)?.count { it !is DvExtraNode } ?: super.countRealChildrenOf(node)
  }

  private fun childrenOfImplantedVirtualObject(node: ImplantedVirtualObject<*>): Sequence<ImplantedVirtualFamily<*>> {
    // Builds one family per child meta of the wrapped element, so a delegate whose meta has no
    // children yields none, matching isAlwaysLeaf.
    val entries = (node.delegate as BasicObjectNode).metaObject.children.asSequence()
    return entries.map { ImplantedVirtualFamily(node, it) }
  }

  private fun <E : BasicElement> childrenOfImplantedVirtualFamily(node: ImplantedVirtualFamily<E>): Sequence<BasicNode> {
    // Only metas of VmElement kind get objects, and any other family stays empty. Data is read for
    // the family's parent element.
    return if (node.metaObject.kindOf(VmElement::class.java)) {
      val parent = node.parent
      virtualObjects(node, parent as? BasicElement, node.metaObject)
    }
    else {
      emptySequence()
    }
  }

  private fun <E : BasicElement> virtualObjects(parent: ImplantedVirtualFamily<E>,
                                                e: BasicElement?,
                                                meta: BasicMetaObject<E>): Sequence<BasicNode> {
    // With no extractor for this meta, the family shows no objects.
    val extractor = VmModelContextFactory.createVirtualObjectsExtractor(meta) ?: return emptySequence()
    return extractImplanted(parent, e, extractor)
  }

  private fun <E : BasicElement, D : ModelExternalData.ObjDesc> extractImplanted(parent: ImplantedVirtualFamily<E>,
                                                                                e: BasicElement?,
                                                                                extractor: VmModelContextFactory.VmExtractor<E, D>
  ): Sequence<BasicNode> {
    // A missing element and an element without a local data source both give an empty listing
    // rather than an error.
    val ds = context.modelRegistry.getLocalDataSource(e ?: return emptySequence()) ?: return emptySequence()
    val data = extractor.extractData(ds, e)
    val extracted = data.asSequence().map { d ->
      val element = extractor.create(d)
      // Data entries the extractor can't turn into an element give null and are dropped by
      // filterNotNull below.
      if (element != null) implantedVirtualObject(parent, element, d) else null
    }
    return extracted.filterNotNull()
  }

  private fun <E : BasicElement> implantedVirtualObject(parent: ImplantedVirtualFamily<E>,
                                                        delegate: E,
                                                        data: Any): ImplantedVirtualObject<E> {

    // Interning returns the equal object already held, if any, so repeated listings hand back the
    // same instance.
    return intern(ImplantedVirtualObject(parent, delegate, data))
  }

  private fun implantChildren(node: BasicNode): Sequence<BasicNode>? {
    // Returning null instead of the base children makes callers defer to the base layer. That
    // happens when virtual objects are off, when the node isn't a BasicElement, or when no context
    // VM metas exist.
    if (!vo.showVirtualObjects || node !is BasicElement) return null
    val implanted = implantedVirtualFamilies(node)
    if (implanted.isEmpty()) return null
    val children = base.childrenOf(node)
    // Implanted families come after the element's ordinary children.
    return children + implanted
  }

  private fun implantedVirtualFamilies(node: BasicElement): MatSequence<ImplantedVirtualFamily<*>> {
    // Families are built fresh on each call and not interned; value equality still lets them match
    // earlier copies.
    val list = VmModelContextFactory.createContextVmMetaObjects(node.metaObject).map { ImplantedVirtualFamily(node, it) }
    return list.asSequence()
  }

  override fun isAlwaysLeaf(node: BasicNode): Boolean {
    // Leafness mirrors childrenOfImplantedVirtualObject: with no child metas there are no
    // families.
    return if (node is ImplantedVirtualObject<*>) {
      (node.delegate as BasicObjectNode).metaObject.children.isEmpty()
    }
    else {
      base.isAlwaysLeaf(node)
    }
  }

  override fun presentableNameOf(node: BasicNode): String {
    return base.presentableNameOf(node)
  }

  /**
   * The unchecked cast holds because intern is only called with ImplantedVirtualObject instances,
   * so any equal instance returned is of that class.
   */
  private fun <T : ImplantedNode> intern(x: T): T {
    @Suppress("UNCHECKED_CAST")
    return interner.intern(x) as T
  }

}
