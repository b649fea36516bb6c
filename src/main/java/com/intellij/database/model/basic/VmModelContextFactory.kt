/*
 * Builds virtual objects from the definitions that a data source keeps. A kind counts as virtual
 * when its element class is VmElement or a subclass of it. An extractor picks the definitions of
 * its kind under one element, then creates one VmElement per definition under that definition's
 * parent.
 */
package com.intellij.database.model.basic

import com.intellij.database.dataSource.LocalDataSource
import com.intellij.database.model.ModelExternalData
import com.intellij.database.model.meta.BasicMetaObject

object VmModelContextFactory {
  interface VmExtractor<E : BasicElement, D : ModelExternalData.ObjDesc> {
    fun extractData(dataSource: LocalDataSource, element: BasicElement): List<D>

    fun create(data: D): E?
  }

  /** The virtual kinds that may stand under an element of [meta]. */
  fun createContextVmMetaObjects(meta: BasicMetaObject<*>): List<BasicMetaObject<*>> =
    meta.children.filter { it.kindOf(VmElement::class.java) }

  /**
   * Null for a kind that is not virtual: among the children of SCHEMA, TABLE gets null and
   * VIRTUAL_VIEW gets an extractor.
   */
  fun <E : BasicElement> createVirtualObjectsExtractor(meta: BasicMetaObject<E>): VmExtractor<E, ModelExternalData.ObjDesc>? =
    if (meta.kindOf(VmElement::class.java)) DescriptionExtractor(meta) else null

  /** Builds the virtual objects of [meta]'s kind from the definitions that the data source holds. */
  private class DescriptionExtractor<E : BasicElement>(private val meta: BasicMetaObject<E>) : VmExtractor<E, ModelExternalData.ObjDesc> {
    override fun extractData(dataSource: LocalDataSource, element: BasicElement) =
      dataSource.virtualObjects.filter { it.kind == meta.kind && it.parent == element }

    /**
     * Null when the definition's parent is not a BasicMixinElement; the cast checks the new
     * VmElement against the meta object's element class.
     */
    override fun create(data: ModelExternalData.ObjDesc): E? =
      (data.parent as? BasicMixinElement)?.let { meta.elementClass.cast(VmElement(it, meta, data.name)) }
  }
}
