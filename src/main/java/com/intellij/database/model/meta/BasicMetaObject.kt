/*
 * Describes kinds as a fixed tree of meta objects: ROOT allows SCHEMA, and SCHEMA allows TABLE and
 * VIRTUAL_VIEW. Leaves are declared before their parents because the companion fields are
 * initialized in order and each parent's children list reads them.
 */
package com.intellij.database.model.meta

import com.intellij.database.model.ObjectKind
import com.intellij.database.model.basic.BasicElement
import com.intellij.database.model.basic.BasicMixinElement
import com.intellij.database.model.basic.BasicRoot
import com.intellij.database.model.basic.VmElement

/** Describes a kind of model element: the class of its elements and the kinds that may stand under it. */
class BasicMetaObject<E : BasicElement>(val kind: ObjectKind, val elementClass: Class<E>, val children: List<BasicMetaObject<*>> = emptyList()) {
  /**
   * True when elements of this kind are instances of cls: VIRTUAL_VIEW.kindOf(BasicMixinElement)
   * is true, while TABLE.kindOf(VmElement) is false.
   */
  fun kindOf(cls: Class<*>): Boolean = cls.isAssignableFrom(elementClass)

  override fun toString() = kind.name

  companion object {
    @JvmField
    val TABLE = BasicMetaObject(ObjectKind.TABLE, BasicMixinElement::class.java)

    @JvmField
    val VIRTUAL_VIEW = BasicMetaObject(ObjectKind.VIRTUAL_VIEW, VmElement::class.java)

    @JvmField
    val SCHEMA = BasicMetaObject(ObjectKind.SCHEMA, BasicMixinElement::class.java, listOf(TABLE, VIRTUAL_VIEW))

    @JvmField
    val ROOT = BasicMetaObject(ObjectKind.ROOT, BasicRoot::class.java, listOf(SCHEMA))
  }
}
