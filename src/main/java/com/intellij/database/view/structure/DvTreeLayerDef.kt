package com.intellij.database.view.structure

/** The layers a tree structure can stack, bottom to top in this order. */
enum class DvTreeLayerDef {
  /**
   * The order of the constants is the stacking order, bottom first.
   */
  DVL_FOREST,
  DVL_FOLDERS,
  DVL_MODEL,
  DVL_FILES,
  DVL_LAYOUT,
  DVL_IMPLANTS,
  DVL_TRANSFORM,
  DVL_OPTIMIZE,
  DVL_CACHE
}
