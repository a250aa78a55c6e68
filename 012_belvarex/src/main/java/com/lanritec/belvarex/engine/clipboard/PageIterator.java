/*
 * Wraps another Iterator so callers can walk a page's contents but cannot remove anything through
 * it. With the no-argument constructor there is no base iterator, and the wrapper acts as empty:
 * hasNext returns false and next returns null instead of throwing.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.Iterator;

class PageIterator implements Iterator
  {

public static final String COPYRIGHT =
	"Copyright (c) 2003  Example Corp.";

public static final String VERSION =
	ModuleVersion.register ("$Id: PageIterator.java,v 1.4 2006/04/26 21:10:47 usertwo Exp $");

  private Iterator   mBaseIterator;

  PageIterator ()
	{
	mBaseIterator  = null;
	}
	
  PageIterator (Iterator aBaseIterator)
	{
	if (aBaseIterator == null)
	  throw new InvalidParameterException ("aBaseIterator",
	    getClass ().getName (),
	    "PageIterator(Iterator)",
	    "must not be null");

	mBaseIterator = aBaseIterator;
	}
	
  public final boolean hasNext ()
	{
	if (mBaseIterator == null)
	  return (false);
	  
	return (mBaseIterator.hasNext ());
	}
	
  public final Object next ()
	{
	if (mBaseIterator == null)
	  return (null);

	return (mBaseIterator.next ());
	}
	
  public final void remove ()
	{
	// Removal always fails here, so the base collection is changed only through the page.
	throw new java.lang.UnsupportedOperationException ("use ClipboardPage.remove(Object)");
	}
}
