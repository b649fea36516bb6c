/*
 * A data source's name, unique id and model, which may be null.
 */
package com.intellij.database.model

import com.intellij.database.model.basic.BasicModel

interface RawDataSource {
  val name: String
  val uniqueId: String
  val model: BasicModel?
}
