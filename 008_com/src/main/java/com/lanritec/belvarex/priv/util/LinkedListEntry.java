/*
 * Node of a circular doubly linked list that holds one element, its two neighbours and the
 * last-touch time in milliseconds; because instances are pooled, cleanForReuse clears every field
 * and the constructor runs it as well.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

public class LinkedListEntry
{
	private static final String VERSION = ModuleVersion.register("$Id: LinkedListEntry.java 840 2009-11-10 21:44:11Z devuser1 $");

	protected Object		element;
	protected LinkedListEntry	next;
	protected LinkedListEntry	previous;
	protected long			age;

	protected LinkedListEntry()
	{
		cleanForReuse();
	}

	/**
	 * Get the object associated with this LinkedListEntry
	 */
	public Object getElement()
	{
		return element;
	}

	/**
	 * Splices this entry between previous and next by rewriting their links; passing the entry
	 * itself as both neighbours makes a one-node ring, and a null neighbour throws
	 * NullPointerException.
	 */
	protected void init(Object element, LinkedListEntry next, LinkedListEntry previous)
	{
		this.element	 = element;
		this.next		 = next;
		this.previous	= previous;
		previous.next	= this;
		next.previous	= this;
	}

	protected void touch()
	{
		age = System.currentTimeMillis();
	}

	protected void cleanForReuse()
	{
		element  = null;
		next	 = null;
		previous = null;
		age		 = 0;
	}

  protected long getAccessedTime()
  {
    return age;
  }
}
