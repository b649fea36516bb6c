package com.intellij.database.console

import com.intellij.openapi.util.registry.Registry

/** Consoles are being moved into query files; the same flag shows the query files in the database view. */
fun isConsoleMigrationFlagEnabled(): Boolean = Registry.`is`("database.consoles.eviction", false)
