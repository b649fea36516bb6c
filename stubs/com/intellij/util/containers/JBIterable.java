// Stands in for the host platform's lazy, re-iterable sequence.
package com.intellij.util.containers;

import com.intellij.openapi.util.Condition;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class JBIterable<E> implements Iterable<E> {
  // Each iteration builds a fresh lazy stream, so the sequence can be walked again.
  private final Supplier<Stream<E>> myStreams;

  private JBIterable(Supplier<Stream<E>> streams) {
    myStreams = streams;
  }

  public static <E> JBIterable<E> empty() {
    return new JBIterable<>(Stream::empty);
  }

  @SafeVarargs
  public static <E> JBIterable<E> of(E... elements) {
    return new JBIterable<>(() -> Arrays.stream(elements));
  }

  /**
   * A null iterable fails here only once the sequence is walked, while the platform's
   * JBIterable.from gives an empty sequence for null.
   */
  public static <E> JBIterable<E> from(Iterable<? extends E> iterable) {
    return new JBIterable<>(() -> StreamSupport.stream(iterable.spliterator(), false).map(e -> e));
  }

  @Override
  public Iterator<E> iterator() {
    return myStreams.get().iterator();
  }

  public JBIterable<E> filter(Condition<? super E> condition) {
    return new JBIterable<>(() -> myStreams.get().filter(condition::value));
  }

  public JBIterable<E> skip(int count) {
    return new JBIterable<>(() -> myStreams.get().skip(count));
  }

  public JBIterable<E> take(int count) {
    return new JBIterable<>(() -> myStreams.get().limit(count));
  }

  public JBIterable<E> takeWhile(Condition<? super E> condition) {
    return new JBIterable<>(() -> myStreams.get().takeWhile(condition::value));
  }

  public E first() {
    Iterator<E> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  public int size() {
    return (int)myStreams.get().count();
  }

  public boolean isNotEmpty() {
    return iterator().hasNext();
  }
}
