package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class provides a very simple, no frills implementation of a heap
 * (or priority queue), backed by a synchronized sorted set.
 */
public class PRHeap
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

  public static final String VERSION = ModuleVersion.register("$Id: PRHeap.java,v 1.3 2006/04/26 21:10:17 asmith Exp $");

  /* Implementation */
  private SortedSet mTasksQueue = null;


  public PRHeap(int aInitialCapacity, Comparator aComparator) throws IllegalArgumentException
  {
    // The capacity is checked only to be greater than zero; a TreeSet has no capacity, so the
    // value is never used.
    if (aInitialCapacity <= 0)
    {
      throw new IllegalArgumentException();
    }

    if (aComparator != null)
    {
      // A set keeps only one of any elements the comparator calls equal, so insert returns false
      // for such duplicates.
      mTasksQueue = Collections.synchronizedSortedSet(new TreeSet(aComparator));
    }
    else
    {
      mTasksQueue = Collections.synchronizedSortedSet(new TreeSet());
    }
  }

  public PRHeap(int aInitialCapacity) throws IllegalArgumentException
  {
    this(aInitialCapacity, null);
  }

  public boolean insert(Object x)
  {
    return mTasksQueue.add(x);
  }

  public Object extract()
  {
    // On an empty heap, first() throws NoSuchElementException, so extract and peek need at least
    // one element.
    synchronized (mTasksQueue)
    {
      Object o = peek();
      // Peek and remove run under the set's own lock, so no other thread can change the set in
      // between.
      mTasksQueue.remove(o);
      return o;
    }
  }

  public Object peek()
  {
    return mTasksQueue.first();
  }

  public int size()
  {
    return mTasksQueue.size();
  }

  public void clear()
  {
    mTasksQueue.clear();
  }

  public boolean contains(Object x)
  {
    return mTasksQueue.contains(x);
  }
}
