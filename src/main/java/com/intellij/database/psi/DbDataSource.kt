/*
 * Wraps a local data source and passes on its database kind.
 */
package com.intellij.database.psi

import com.intellij.database.Dbms
import com.intellij.database.dataSource.LocalDataSource

class DbDataSource(val delegate: LocalDataSource) {
  val dbms: Dbms get() = delegate.dbms
}
