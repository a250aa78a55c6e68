/*
 * Gives the empty iterators one shared set of behaviors: hasNext is always false, next throws
 * NoSuchElementException, and the accessors and mutators throw IllegalStateException. Subclasses
 * only add the iterator interfaces they claim to implement.
 */
package com.lanritec.belvarex.priv.collections.iterators;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.NoSuchElementException;

/**
 * Base of the empty iterators: there is never a next element, and the operations on the
 * current element fail because there is none.
 */
public abstract class AbstractEmptyIterator
{
  public static final String VERSION = ModuleVersion.register("$Id: AbstractEmptyIterator.java 0 2019-10-10 14:59:41Z - $");

  protected AbstractEmptyIterator() {}

  public boolean hasNext()
  {
    return false;
  }

  /**
   * NoSuchElementException is what the Iterator contract requires when next() is called past the
   * end.
   */
  public Object next()
  {
    throw new NoSuchElementException("Iterator contains no elements");
  }

  /**
   * There is never an element returned by next() to remove, so the state is always invalid.
   */
  public void remove()
  {
    throw new IllegalStateException("Iterator contains no elements");
  }

  /**
   * getKey, getValue and setValue serve the map-iterator subclasses; each one fails because no
   * entry is ever current.
   */
  public Object getKey()
  {
    throw new IllegalStateException("Iterator contains no elements");
  }

  public Object getValue()
  {
    throw new IllegalStateException("Iterator contains no elements");
  }

  public Object setValue(Object aValue)
  {
    throw new IllegalStateException("Iterator contains no elements");
  }

  /**
   * Nothing to reset: the iterator holds no position.
   */
  public void reset()
  {
  }
}
