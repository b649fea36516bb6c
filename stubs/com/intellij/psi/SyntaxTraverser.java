// Stands in for the host platform's syntax tree traverser: an immutable, lazy walk over a tree.
package com.intellij.psi;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.Function;
import com.intellij.util.containers.JBIterable;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SyntaxTraverser<T> implements UserDataHolder {
  // The syntax tree: implemented by whoever hands the tree in.
  public abstract static class Api<T> {
    public final Function<T, TextRange> TO_RANGE = this::rangeOf;

    public abstract IElementType typeOf(T node);

    public abstract TextRange rangeOf(T node);

    public abstract CharSequence textOf(T node);

    public abstract T parent(T node);

    public abstract Iterable<? extends T> children(T node);
  }

  public final Api<T> api;
  private final T myRoot;
  private final Condition<? super T> myRange;
  private final Condition<? super T> myFilter;
  private final Condition<? super T> myExpand;
  private final Condition<? super T> myDisregard;
  // Shared by all traversers derived from one another: the data describes the tree, not the view.
  private final UserDataHolderBase myData;

  public SyntaxTraverser(Api<T> api, T root) {
    this(api, root, o -> true, o -> true, o -> true, o -> false, new UserDataHolderBase());
  }

  private SyntaxTraverser(Api<T> api, T root, Condition<? super T> range, Condition<? super T> filter,
                          Condition<? super T> expand, Condition<? super T> disregard, UserDataHolderBase data) {
    this.api = api;
    myRoot = root;
    myRange = range;
    myFilter = filter;
    myExpand = expand;
    myDisregard = disregard;
    myData = data;
  }

  @Override
  public <V> V getUserData(Key<V> key) {
    return myData.getUserData(key);
  }

  @Override
  public <V> void putUserData(Key<V> key, V value) {
    myData.putUserData(key, value);
  }

  // Nodes whose range fails are neither returned nor entered.
  public SyntaxTraverser<T> onRange(Condition<? super T> condition) {
    return new SyntaxTraverser<>(api, myRoot, and(myRange, condition), myFilter, myExpand, myDisregard, myData);
  }

  // Nodes that fail are not returned, but their children still are walked.
  public SyntaxTraverser<T> filter(Condition<? super T> condition) {
    return new SyntaxTraverser<>(api, myRoot, myRange, and(myFilter, condition), myExpand, myDisregard, myData);
  }

  // Nodes that fail are returned, but their children are not walked.
  public SyntaxTraverser<T> expand(Condition<? super T> condition) {
    return new SyntaxTraverser<>(api, myRoot, myRange, myFilter, and(myExpand, condition), myDisregard, myData);
  }

  public SyntaxTraverser<T> expandAndFilter(Condition<? super T> condition) {
    return expand(condition).filter(condition);
  }

  // Matching nodes below the root are skipped over: their children stand in their place.
  public SyntaxTraverser<T> forceDisregard(Condition<? super T> condition) {
    Condition<? super T> old = myDisregard;
    return new SyntaxTraverser<>(api, myRoot, myRange, myFilter, myExpand, o -> old.value(o) || condition.value(o), myData);
  }

  public SyntaxTraverser<T> withRoot(T root) {
    return new SyntaxTraverser<>(api, root, myRange, myFilter, myExpand, myDisregard, myData);
  }

  // Drops range, filter and expand conditions; keeps root, disregarded nodes and user data.
  public SyntaxTraverser<T> reset() {
    return new SyntaxTraverser<>(api, myRoot, o -> true, o -> true, o -> true, myDisregard, myData);
  }

  public JBIterable<T> preOrderDfsTraversal() {
    return JBIterable.from(() -> new Iterator<T>() {
      final Deque<Iterator<? extends T>> stack = new ArrayDeque<>();
      T next;

      {
        if (myRoot != null) stack.push(Collections.singleton(myRoot).iterator());
      }

      @Override
      public boolean hasNext() {
        while (next == null && !stack.isEmpty()) {
          Iterator<? extends T> top = stack.peek();
          if (!top.hasNext()) {
            stack.pop();
            continue;
          }
          T node = top.next();
          if (node != myRoot && myDisregard.value(node)) {
            stack.push(api.children(node).iterator());
            continue;
          }
          if (!myRange.value(node)) continue;
          if (myExpand.value(node)) stack.push(api.children(node).iterator());
          if (myFilter.value(node)) next = node;
        }
        return next != null;
      }

      @Override
      public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T result = next;
        next = null;
        return result;
      }
    });
  }

  private static <T> Condition<T> and(Condition<? super T> a, Condition<? super T> b) {
    return o -> a.value(o) && b.value(o);
  }
}
