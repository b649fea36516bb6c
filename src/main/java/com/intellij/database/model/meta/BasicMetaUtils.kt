/*
 * Returns an element's meta object typed to the element's own class, through an unchecked cast.
 */
package com.intellij.database.model.meta

import com.intellij.database.model.basic.BasicElement

object BasicMetaUtils {
  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun <E : BasicElement> getMetaObject(element: E): BasicMetaObject<E> = element.metaObject as BasicMetaObject<E>
}
