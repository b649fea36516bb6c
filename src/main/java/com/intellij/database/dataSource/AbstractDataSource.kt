/*
 * Gives data sources a shared topic for model replacement; a listener gets the data source and its
 * old and new model, either possibly null.
 */
package com.intellij.database.dataSource

import com.intellij.database.model.RawDataSource
import com.intellij.database.model.basic.BasicModel
import com.intellij.util.messages.Topic

abstract class AbstractDataSource : RawDataSource {
  interface Listener {
    fun onModelReplaced(dataSource: RawDataSource, oldModel: BasicModel?, newModel: BasicModel?)
  }

  companion object {
    /** Published on the application's message bus. */
    @JvmField
    val TOPIC: Topic<Listener> = Topic.create("AbstractDataSource", Listener::class.java)
  }
}
