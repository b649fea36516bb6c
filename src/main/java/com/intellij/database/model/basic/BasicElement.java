/*
 * A model element that is both a tree node and a database object.
 */
package com.intellij.database.model.basic;

import com.intellij.database.model.DasObject;

public interface BasicElement extends BasicObjectNode, DasObject {
}
