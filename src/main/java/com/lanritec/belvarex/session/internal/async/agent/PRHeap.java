package com.lanritec.belvarex.session.internal.async.agent;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Collections;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implements a task queue that is used to schedule timed tasks
 */
public class PRHeap
{
  /**
   * Version ID
   */
  private static final String VERSION = ModuleVersion.register("$Id: PRHeap.java 596 2009-10-05 15:57:42Z devuser2 $"); //$NON-NLS-1$
  
  /**
   * A synchronized sorted collection that is used to implement task queue.
   */
  private SortedSet mTasksQueue = null;
  
  /**
   * Constructor
   *
   * Create a heap with configurable comparator
   * @param aInitialCapacity
   * @param aComparator
   * @throws IllegalArgumentException
   */
  public PRHeap(int aInitialCapacity, Comparator aComparator) throws IllegalArgumentException
  {
    // The capacity is only checked here; a TreeSet has no capacity, so the value is otherwise
    // unused.
    if (aInitialCapacity <= 0)
      throw new IllegalArgumentException();
      
    // Without a comparator, elements must implement Comparable.
    if (aComparator != null)
      mTasksQueue = Collections.synchronizedSortedSet(new TreeSet(aComparator));
    else
      mTasksQueue = Collections.synchronizedSortedSet(new TreeSet());
  }

  /**
   * Constructor
   *
   * Create a heap with default comparator
   * @param aInitialCapacity
   * @throws IllegalArgumentException
   */
  public PRHeap(int aInitialCapacity) throws IllegalArgumentException
  {
    this(aInitialCapacity, null);
  }
    
  // Insert Item in Heap
  public boolean insert(Object x)
  {
    boolean inserted = mTasksQueue.add(x);
    return inserted;
  } // insert

  // Extract Smallest Item from Heap
  public Object extract()
  {
    // Peek and remove run as one step under the set's own lock, so two threads sharing the heap
    // cannot take the same item.
    synchronized (mTasksQueue)
    {
      Object o = peek();
      mTasksQueue.remove(o);
      return o;
    }
  } // extract
  
  // Take a look at smallest Item from Heap
  public Object peek()
  {
    // first() throws NoSuchElementException on an empty set, so callers must check size() first.
    return mTasksQueue.first();
  } // peek
  
  public int size()
  {
    return mTasksQueue.size();
  } // size
  
  public void clear()
  {
    mTasksQueue.clear();
  } // clear
  
  public boolean contains(Object x)
  {
    return mTasksQueue.contains(x);
  } // contains
  
} // PRHeap
