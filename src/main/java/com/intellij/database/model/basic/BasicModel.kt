/*
 * A model of one database kind; its single root is made on construction.
 */
package com.intellij.database.model.basic

import com.intellij.database.Dbms

class BasicModel(val dbms: Dbms) {
  val root: BasicRoot = BasicRoot(this)
}
