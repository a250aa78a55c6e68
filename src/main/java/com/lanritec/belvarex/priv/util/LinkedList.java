package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * This class is intended to be a lightweight implementation of java.util.LinkedList
 * which attempts to minimize the creation of short-lived objects.
 * This implementation is <b>not</b> multi-thread safe.
 * <b>Note:</b>
 *  <br>This class does not implement all of the methods of java.util.LinkedList
 *
 */
public class LinkedList
{
	private static final String VERSION = ModuleVersion.register("$Id: LinkedList.java 15266 2011-10-12 03:12:41Z RobinHale $");

	/**
	 * size must always equal the number of entries between header and itself, and toArray and
	 * contains rely on it.
	 */
	private	int				size;
	private	int				modCount;
	private final boolean				mRecordAges;
	private final boolean				mExceptionOnDuplicate;
	private	LinkedListEntry	header;
	/**
	 * Maps each element to its entry so that removal and moves by element avoid a scan. With
	 * duplicates allowed, it holds only the entry added last for each element.
	 */
	private HashMap mObjectToEntry = new HashMap();

	/**
	 * Create a linked list that records element ages and throws an exception on duplicate elements
	 */
	public LinkedList()
	{
		this(true, true);
	}

	/**
	 * Create a linked list with the given record age and duplicate exception options
	 * @param aRecordAges - if set to true this linked list will track the age for each element
	 * @param aExceptionOnDuplicate - if set to true this linked list throw an exception if a duplicate element is added
	 */
	public LinkedList(boolean aRecordAges, boolean aExceptionOnDuplicate)
	{
		mRecordAges = aRecordAges;
		mExceptionOnDuplicate = aExceptionOnDuplicate;
		// The header is a sentinel whose next and previous point to itself when the list is empty;
		// it never carries an element.
		header = LinkedListEntryFactory.acquire();
		header.init(null, header, header);
		touchEntry(header);
	}

	/**
	 * Touch this entry if mRecordAges is set to true, otherwise do nothing
	 * @param aEntry - The entry to touch
	 */
	private void touchEntry(LinkedListEntry aEntry)
	{
		if (mRecordAges)
			aEntry.touch();
	}

	/**
	 * @return  - the number of elements in this list
	 */
	public int size()
	{
		return size;
	}

	/**
	 * Add the given object to the beginning of this linked list
	 * @param o - the object to add
	 */
	public void addFirst(Object o)
	{
		addBefore(o, header.next);
	}

	/**
	 * Add the given object to the end of this linked list
	 * @param o - the object to add
	 */
	public void addLast(Object o)
	{
		addBefore(o, header);
	}

	/**
	 * Remove the given object from this linked list
	 * @param o - the object to remove
	 * @return  - true if the object was removed, otherwise false
	 */
	public boolean remove(Object o)
	{
		LinkedListEntry lleCheck = (LinkedListEntry) mObjectToEntry.get(o);
		if (lleCheck != null)
		{
			remove(lleCheck);
			return true;
		}

		// This fallback scan is reached only for elements missing from the map, such as a null
		// element added before the map entry was overwritten.
		if (o == null)
		{
			for (LinkedListEntry e = header.next; e != header; e = e.next)
			{
				if (e.element == null)
				{
					remove(e);
					return true;
				}
			}
		}
		else
		{
			for (LinkedListEntry e = header.next; e != header; e = e.next)
			{
				if (o.equals(e.element))
				{
					remove(e);
					return true;
				}
			}
		}
		return false;
	}

  public long getElementAccessedTime(Object o)
  {
    LinkedListEntry lle = (LinkedListEntry) mObjectToEntry.get(o);
    if (lle != null)
    {
      return lle.getAccessedTime();
    }
    return -1;
  }

  /**
   * Touch this entry; that is, treat this element as though it has just been stored.  Not that it should be common,
   * but this method only takes Object as parameter; if the Object passed in is not found in the list, this call is ignored.
   */
  public void touchElementStored(Object o)
  {
    LinkedListEntry lle = (LinkedListEntry) mObjectToEntry.get(o);
    if (lle != null)
      lle.touch();
  }

	/**
	 * Moves the entry containing the given object at to the head of the list
	 * @param o - the object to be moved to the head of the list
	 * @return - true is the entry was located and moved
	 */
	public boolean moveToHeadOfList(Object o)
	{
		LinkedListEntry lleCheck = (LinkedListEntry) mObjectToEntry.get(o);
		if (lleCheck == null)
		{
			return false;
		}

		if (lleCheck == header)
		{
			throw new IllegalStateException();
		}

		// An element already at the head is only touched; modCount does not change.
		if (lleCheck == header.next)
		{
			touchEntry(header.next);
			return true;
		}

		lleCheck.previous.next = lleCheck.next;
		lleCheck.next.previous = lleCheck.previous;

		lleCheck.next = header.next;
		header.next = lleCheck;
		lleCheck.previous = header;
		lleCheck.next.previous = lleCheck;
		touchEntry(lleCheck);
		modCount++;
		return true;
	}

	/**
	 * @return - The first element in this list
	 */
	public Object getFirst()
	{
		if (size == 0)
			throw new NoSuchElementException();

		touchEntry(header.next);
		return  header.next.element;
	}

	/**
	 * @return - The last element in this list
	 */
	public Object getLast()
	{
		if (size == 0)
			throw new NoSuchElementException();

		touchEntry(header.previous);
		return  header.previous.element;
	}

	/**
	 * @return - Remove and return the last element in this list
	 */
	public Object removeLast()
	{
		return removeLastIfOlderThan(-1);
	}

	/**
	 * @return - Remove and return the last element in this list if the age is older than aMinAge
	 * @param aMinAge - The min age (System.currentTimeMillis) of the last element.
	 */
	public Object removeLastIfOlderThan(long aMinAge)
	{
		//	A negative age removes the last element (oldest) on the list
		//		independent of its age, as removeLast() does
		if (aMinAge < 0)
		{
			// On an empty list this passes the header to remove, which throws
			// NoSuchElementException.
			return remove(header.previous);
		}
		if (size == 0)
		{
			throw new NoSuchElementException();
		}
		if (!mRecordAges)
		{
			throw new IllegalStateException("removeLastIfOlderThan cannot be used with a" +
				" LinkedList that is not configured to record entry age");		
		}

		// Ages are times in milliseconds, so "older" means touched at or before aMinAge, and the
		// list tail is the oldest.
		if (header.previous.age <= aMinAge)
		{
			return removeLast();
		}
		return null;
	}

	/**
	 * @return - Remove and return the first element in this list
	 */
	public Object removeFirst()
	{
		return remove(header.next);
	}

	protected LinkedListEntry getPrev(LinkedListEntry aState)
	{
		if (size == 0)
			throw new NoSuchElementException();

		if (aState == null)
		{
		touchEntry(header.previous);
			return header.previous;
		}
		touchEntry(aState.previous);
		return aState.previous;
	}

	/**
	 * 
	 * @param o     - The element to add in front of e
	 * @param e     - The entry to insert the new element before
	 * @return      - The entry for the newly added element or throw an IllegalStateException
	 *                if mExceptionOnDuplicate is set to true and o is already in this linked list
	 */
	private LinkedListEntry addBefore(Object o, LinkedListEntry e)
	{
		LinkedListEntry newEntry = LinkedListEntryFactory.acquire();
		// Linking happens before the duplicate check, so on a duplicate the new entry is unlinked
		// and released again before the exception is thrown.
		newEntry.init(o, e, e.previous);
		touchEntry(newEntry);
		Object oCheckForEntry = mObjectToEntry.put(o, newEntry);
		if (mExceptionOnDuplicate && oCheckForEntry != null)
		{
			// Restores the map to the original entry for this element.
			mObjectToEntry.put(o, oCheckForEntry);
			newEntry.previous.next = newEntry.next;
			newEntry.next.previous = newEntry.previous;
			newEntry.previous = null;
			newEntry.next = null;
			newEntry.element = null;
			LinkedListEntryFactory.release(newEntry);
			throw new IllegalStateException("LinkedList may not contain duplicate items");
		}
		size++;
		modCount++;
		return newEntry;
	}

	protected Object remove(LinkedListEntry e)
	{
		if (e == header)
			throw new NoSuchElementException();

		Object result = e.element;
		// Removing by element key can drop the map entry of another node holding an equal element
		// when duplicates are allowed.
		mObjectToEntry.remove(result);

		e.previous.next = e.next;
		e.next.previous = e.previous;
		e.previous = null;
		e.next = null;
		e.element = null;
		// The entry goes back to the shared pool, so no reference to it may be kept after removal.
		LinkedListEntryFactory.release(e);
		size--;
		modCount++;
		return result;
	}

	private boolean isEmpty()
	{
		// A null header counts as empty, so cleanForReuse does not loop on an uninitialized list.
		return (header == null || (header == header.next));
	}

	public void cleanForReuse()
	{
		while (!isEmpty())
		{
			removeLast();
		}
		header.init(null, header, header);
		touchEntry(header);

		size	= 0;
		modCount = 0;
		mObjectToEntry.clear();
	}

	/**
	 * Returns false without copying when the array is too small; any slots beyond size are left
	 * untouched.
	 */
	public boolean toArray(Object[] aDest)
	{
		if (aDest == null || aDest.length < size)
		{
			return false;
		}
		LinkedListEntry lleCurrent = header.next;
		for (int i = 0; i < size; i++)
		{
			aDest[i] = lleCurrent.element;
			lleCurrent = lleCurrent.next;
		}
		return true;
	}

	public boolean contains(Object o)
	{
		if (o == null)
		{
			// Null elements are never reported as contained, even if one was added.
			return false;
		}
		LinkedListEntry lleCurrent = header.next;
		for (int i = 0; i < size; i++)
		{
			if (lleCurrent.element != null && o.equals(lleCurrent.element))
			{
				return true;
			}
			lleCurrent = lleCurrent.next;
		}
		return false;
	}
}
