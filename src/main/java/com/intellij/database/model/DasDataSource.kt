/*
 * A raw data source that also tells which database kind it is.
 */
package com.intellij.database.model

import com.intellij.database.Dbms

interface DasDataSource : RawDataSource {
  val dbms: Dbms
}
