package com.intellij.database.vfs;

import com.intellij.ide.scratch.RootType;

/** The scratch root of data source consoles: one entry per data source, named by its unique id. */
public class DbConsoleRootTypeCore extends RootType {
  public DbConsoleRootTypeCore() {
    // Found by class through RootType.findByClass when console files are looked up.
    super("consoles");
  }
}
