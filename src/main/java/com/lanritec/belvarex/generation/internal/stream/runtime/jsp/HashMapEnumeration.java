/*
 * Enumerates the keys of a HashMap through the map's live key-set iterator, so changing the map
 * during enumeration makes the iterator throw ConcurrentModificationException. The shared
 * EMPTY_ENUMERATION has no iterator: it reports no elements, and its nextElement returns null
 * instead of throwing.
 */
package com.lanritec.belvarex.generation.internal.stream.runtime.jsp;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Special enumeration utilized by the InternalPageContext for handling
 * getAttributeNamesInScope() and other similar requests.
 *
 */

public class HashMapEnumeration implements Enumeration
{

  public static final String COPYRIGHT =
    "Copyright (c) 2003  Acme Corp.";
  public static final String VERSION =
    ModuleVersion.register("$Id: HashMapEnumeration.java,v 1.2 2006/04/26 21:10:58 devuser1 Exp $");

  public static final HashMapEnumeration EMPTY_ENUMERATION = new HashMapEnumeration();

  private final Iterator mContentIterator;

  private HashMapEnumeration()
  {
    mContentIterator = null;
  }

  public HashMapEnumeration(HashMap aContent)
  {
    // A null map throws NullPointerException here.
    mContentIterator = aContent.keySet().iterator();
  }

  public boolean hasMoreElements()
  {
    if (mContentIterator == null)
    {
      return false;
    }

    return mContentIterator.hasNext();
  }

  public Object nextElement()
  {
    if (mContentIterator == null)
    {
      return null;
    }

    return mContentIterator.next();
  }

}
