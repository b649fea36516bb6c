/*
 * A project service that finds a local data source in the project's storage by unique id and wraps
 * it.
 */
package com.intellij.database.psi

import com.intellij.database.dataSource.DataSourceStorage
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

@Service(Service.Level.PROJECT)
class DbPsiFacade(private val project: Project) {
  /**
   * Null when no stored source has the id; each successful call makes a new wrapper.
   */
  fun findDataSource(uniqueId: String): DbDataSource? =
    DataSourceStorage.getInstance(project).dataSources.firstOrNull { it.uniqueId == uniqueId }?.let { DbDataSource(it) }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DbPsiFacade = project.getService(DbPsiFacade::class.java)
  }
}
