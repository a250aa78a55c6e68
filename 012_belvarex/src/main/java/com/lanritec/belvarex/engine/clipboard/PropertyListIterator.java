/*
 * Passes each read and position call straight to the wrapped ListIterator, so forward and backward
 * walks and the reported indices match it exactly. The three mutating calls always throw
 * UnsupportedOperationException, so changes to the list must go through the property's own
 * methods.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.ListIterator;

// PropertyListIterator is a simple wrapper for mBaseIterator, which is provided to prevent iterator users from abusing
// the base list through remove, set, and add


class PropertyListIterator implements ListIterator
  {

public static final String COPYRIGHT =
	"Copyright (c) 2003  Example Corp.";

public static final String VERSION =
	ModuleVersion.register ("$Id: PropertyListIterator.java,v 1.4 2006/04/26 21:10:46 usertwo Exp $");

  private ListIterator    mBaseIterator;

  PropertyListIterator (ListIterator aBaseIterator)
	{
	// A null base is rejected here, so the delegating methods need no null checks, unlike
	// PageIterator, which treats a missing base as empty.
	if (aBaseIterator == null)
	  throw new InvalidParameterException ("aBaseIterator",
	    getClass ().getName (),
	    "PropertyListIterator(ListIterator)",
	    "cannot be null");

	mBaseIterator = aBaseIterator;
	}

  public final boolean hasNext ()
	{
	return (mBaseIterator.hasNext ());
	}

  public final Object next ()
	{
	return (mBaseIterator.next ());
	}

  public final boolean hasPrevious ()
	{
	return (mBaseIterator.hasPrevious ());
	}

  public final Object previous ()
	{
	return (mBaseIterator.previous ());
	}

  public final int nextIndex ()
	{
	return (mBaseIterator.nextIndex ());
	}

  public final int previousIndex ()
	{
	return (mBaseIterator.previousIndex ());
	}

  public final void remove ()
	{
	throw new java.lang.UnsupportedOperationException ("use ClipboardProperty.remove(int)");
	}

  public final void set (Object aObject)
	{
	// Replacing an element is done on the property as a remove at an index followed by an add at
	// that same index.
	throw new java.lang.UnsupportedOperationException ("use ClipboardProperty.remove(int)/add(int, Object)");
	}

  public final void add (Object aObject)
	{
	throw new java.lang.UnsupportedOperationException ("use ClipboardProperty.add(Object)");
	}

  }
