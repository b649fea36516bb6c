package com.intellij.sql.psi;

/**
 * Marks element types of fragments that are not part of the statement language itself.
 */
public interface IsExternal {
}
