/*
 * Widens the read-only view options of the database tree into a writable form. Every Boolean flag
 * and the hidden kinds set are redeclared as var, so a holder of this type can change them in
 * place.
 */
package com.intellij.database.view.structure

import com.intellij.database.util.common.BooleanVar

interface DvMutableViewOptions : DvViewOptions {
  override var groupDataSources: Boolean

  override var groupNamespaces: Boolean

  override var groupAuxObjects: Boolean

  override var groupSchemaObjects: Boolean

  override var groupObjectElements: Boolean

  override var showAllNamespaces: Boolean

  override var showEmptyGroups: Boolean

  override var showIntermediate: Boolean

  override var showGeneratedObjects: Boolean

  override var showVirtualObjects: Boolean

  override var separateRoutines: Boolean

  override var unnestTableSubObjects: Boolean

  override var useNaturalOrder: Boolean

  override var sortForest: Boolean

  override var withCommentsNotDetails: Boolean

  override var withIntrospectionTime: Boolean

  override var withIntrospectionLevels: Boolean

  override var withDetailLevels: Boolean

  override var decorateForestBold: Boolean

  override var autoScrollingFromSources: Boolean

  /**
   * Unlike the other options this stays val, so the BooleanVar held here cannot be replaced
   * through this interface.
   */
  override val filterStickyState: BooleanVar

  /**
   * The type is a read-only Set, so the hidden kinds are changed by assigning a whole new set, not
   * by editing this one.
   */
  override var hiddenKinds: Set<String>

  fun fireChanged()
}
