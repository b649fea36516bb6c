package com.intellij.database.util.sequences

/** A sequence over elements already in memory, so it knows whether it is empty without running anything. */
interface MatSequence<out T> : Sequence<T> {
  fun isEmpty(): Boolean
}

fun <T> List<T>.asSequence(): MatSequence<T> {
  val list = this
  return object : MatSequence<T> {
    /**
     * Each iterator reads the list live, so later changes to the list show through.
     */
    override fun iterator() = list.iterator()
    override fun isEmpty() = list.isEmpty()
  }
}

/**
 * Runs the whole sequence on every read. A sequence that can be iterated only once allows one
 * read.
 */
val <T> Sequence<T>.size: Int
  get() = count()
