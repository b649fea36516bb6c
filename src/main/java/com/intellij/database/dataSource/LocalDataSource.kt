/*
 * A local data source with a random unique id, a changeable name, an optional group and the user's
 * virtual object definitions. Replacing its model publishes the old and new model on the
 * application-wide topic of AbstractDataSource.
 */
package com.intellij.database.dataSource

import com.intellij.database.Dbms
import com.intellij.database.model.DasDataSource
import com.intellij.database.model.ModelExternalData
import com.intellij.database.model.basic.BasicModel
import com.intellij.openapi.application.ApplicationManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class LocalDataSource(override var name: String, override val dbms: Dbms = Dbms.UNKNOWN) : AbstractDataSource(), DasDataSource {
  /**
   * A fresh random UUID for each instance, so two sources with the same name still have different
   * ids.
   */
  override val uniqueId: String = UUID.randomUUID().toString()

  /** Set through [DataSourceStorage.setGroupName]. */
  var groupName: String? = null
    internal set

  /** The definitions of the virtual objects the user added to this data source's model. */
  val virtualObjects: MutableList<ModelExternalData.ObjDesc> = CopyOnWriteArrayList()

  override var model: BasicModel? = null
    set(value) {
      val oldModel = field
      field = value
      ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).onModelReplaced(this, oldModel, value)
    }

  override fun toString() = name
}
