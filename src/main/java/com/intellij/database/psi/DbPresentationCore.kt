package com.intellij.database.psi

import com.intellij.database.model.DasObject
import java.awt.image.BufferedImage
import javax.swing.Icon
import javax.swing.ImageIcon

object DbPresentationCore {
  /** The object icons are not drawn yet: a blank placeholder stands for each. */
  private val PLACEHOLDER: Icon = ImageIcon(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB))

  @JvmStatic
  fun getIcon(element: DasObject): Icon = PLACEHOLDER
}
