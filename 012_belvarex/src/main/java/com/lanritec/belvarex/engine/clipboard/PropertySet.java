/*
 * Presents a page's keys, values or entries as a Set view over a collection supplied by the
 * caller. Membership tests and removals go to the page itself, not to that collection. size,
 * isEmpty and iteration read the collection, and a null collection acts as empty. Iteration may
 * copy the collection first, so the page can change during a walk without disturbing the iterator.
 * Adding, bulk removal, clear and toArray are not supported.
 */
package com.lanritec.belvarex.engine.clipboard;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

// Page Name/Map
class PropertySet implements Set
  {

public static final String COPYRIGHT =
	"Copyright (c) 2003  Example Corp.";

public static final String VERSION =
	ModuleVersion.register ("$Id: PropertySet.java,v 1.8 2006/04/26 21:10:48 usertwo Exp $");

  private ClipboardPageAPI mPage;
  private Collection      mBaseCollection;
  /**
   * When true, iterator() snapshots the collection before walking it. The constructor always
   * overwrites this default.
   */
  private boolean         mMustCloneSource = true;

  final static char SETTYPE_KEY   = 'k';
  final static char SETTYPE_VALUE = 'v';
  final static char SETTYPE_ENTRY = 'e';

  PropertySet (ClipboardPageAPI aPage, Collection aBaseCollection, boolean aCloneBeforeIterating)
	{
	if (aPage == null)
	  throw new InvalidParameterException ("aPage", getClass ().getName (),
				   "PropertySet(aPage, aSetType)",
				   "cannot be null");

	mPage             = aPage;
	mMustCloneSource  = aCloneBeforeIterating;
	mBaseCollection   = aBaseCollection;
	}

  public final int size ()
	{
	if (mBaseCollection == null)
	  return (0);

	return (mBaseCollection.size ());
	}

  public final boolean isEmpty ()
	{
	if (mBaseCollection == null)
	  return (true);

	return (mBaseCollection.isEmpty ());
	}

  /**
   * The argument's type picks the test: a String is a property name, a ClipboardProperty is a
   * value, and a Map.Entry is checked by its key alone. So an entry with a matching name but a
   * different value still counts as contained.
   */
  public final boolean contains (Object aObject)
	{
	if (aObject instanceof String)
	  return (mPage.containsKey (aObject));
	else if (aObject instanceof ClipboardProperty)
	  return (mPage.containsValue (aObject));
	else if (aObject instanceof Map.Entry)
	  return (mPage.containsKey (((Map.Entry)aObject).getKey ()));
	else
	  throw new InvalidParameterException ("aObject", getClass ().getName (),
		"contains(Object)",
		"must be a String, ClipboardProperty, or Map.Entry");
	}

  public final Iterator iterator ()
	{
	if (mBaseCollection == null)
	  return (new PageIterator ());

	Collection c = null;

	if (mMustCloneSource)
	  {
	  // A Set source is copied into a HashSet and anything else into an ArrayList, so a list's
	  // order is kept in the snapshot.
	  if (mBaseCollection instanceof java.util.Set)
		c = new java.util.HashSet (mBaseCollection);
	  else
		c = new java.util.ArrayList (mBaseCollection);
	  }
	else
	  c = mBaseCollection;

	return (new PageIterator (c.iterator ()));
	}

  public final Object[] toArray ()
	{
	throw new java.lang.UnsupportedOperationException ();
	}

  public final Object[] toArray (Object[] aArray)
	{
	throw new java.lang.UnsupportedOperationException ();
	}

  public final boolean add (Object aObject)
	{
	throw new java.lang.UnsupportedOperationException ();
	}

  /**
   * Each accepted type is reduced to a property name, which is removed from the page. True is
   * returned whether or not the name was present.
   */
  public final boolean remove (Object aObject)
	{
	if (aObject instanceof String)
	  {
	  mPage.remove (aObject);
	  }
	else if (aObject instanceof ClipboardProperty)
	  {
	  mPage.remove ( ((ClipboardProperty)aObject).getName ());
	  }
	else if (aObject instanceof Map.Entry)
	  {
	  mPage.remove ( ((Map.Entry)aObject).getKey ());
	  }
	else
	  throw new InvalidParameterException ("aObject", getClass ().getName (),
		"remove(Object)",
		"must be a String, ClipboardProperty, or Map.Entry");

	return (true);
	}

  public final boolean containsAll (Collection aCollection)
	{
	Object    entry;
	Iterator iterator = aCollection.iterator ();

	if (iterator == null)
	  return (true);

	entry = null;

	while (iterator.hasNext ())
	  {
	  entry = iterator.next ();

	  if (!contains (entry))
		{
		return (false);
		}
	  }

	return (true);
	}

  public final boolean addAll (Collection aCollection)
	{
	throw new java.lang.UnsupportedOperationException ();
	}


  /**
   * Hands the caller's collection to the page's retainAll and returns that result.
   */
  public final boolean retainAll(Collection aRetainCollection)
	{
	return mPage.retainAll(aRetainCollection);
	}

  public final boolean removeAll (Collection aCollection)
	{
	throw new java.lang.UnsupportedOperationException ();
	}

  public final void clear ()
	{
	throw new java.lang.UnsupportedOperationException ();
	}
  }
