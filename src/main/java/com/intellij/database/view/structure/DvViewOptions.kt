/*
 * Declares the read-only set of database view settings that the tree structure reads: grouping,
 * visibility, sorting, detail and decoration flags, and hidden kinds. As a ModificationTracker, an
 * implementation can report changes through its modification count.
 */
package com.intellij.database.view.structure

import com.intellij.database.util.common.BooleanVal
import com.intellij.openapi.util.ModificationTracker

interface DvViewOptions : ModificationTracker {
    val groupDataSources: Boolean
    val groupNamespaces: Boolean
    val groupAuxObjects: Boolean
    val groupSchemaObjects: Boolean
    val groupObjectElements: Boolean

    val showAllNamespaces: Boolean
    val showEmptyGroups: Boolean
    val showIntermediate: Boolean
    val showGeneratedObjects: Boolean
    val showVirtualObjects: Boolean
    val separateRoutines: Boolean
    val unnestTableSubObjects: Boolean
    val useNaturalOrder: Boolean
    val sortForest: Boolean

    val withCommentsNotDetails: Boolean
    val withIntrospectionTime: Boolean
    val withIntrospectionLevels: Boolean
    val withDetailLevels: Boolean

    val decorateForestBold: Boolean

    val autoScrollingFromSources: Boolean
    /**
     * Unlike the plain flags, this one is held as a BooleanVal.
     */
    val filterStickyState: BooleanVal
    val hiddenKinds: Set<String>

    /**
     * Kept for old callers and always computed from useNaturalOrder: natural order true gives
     * false here.
     */
    @Deprecated("Use the [useNaturalOrder] property instead (but the value is inverted)", ReplaceWith("!useNaturalOrder"))
    val sortAlphabetically: Boolean
        get() = !useNaturalOrder
}
