/*
 * Database kinds of a data source; isMongo is true only for MONGO.
 */
package com.intellij.database

enum class Dbms {
  UNKNOWN,
  MONGO;

  fun isMongo(): Boolean = this == MONGO
}
