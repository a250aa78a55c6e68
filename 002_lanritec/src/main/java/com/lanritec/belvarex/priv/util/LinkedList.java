/*
 * A doubly linked, circular list with a sentinel header, whose next is the head and whose previous
 * is the tail. An empty list has the header pointing at itself. Entries come from the shared
 * LinkedListEntryFactory pool and are released to it on removal. A HashMap from element to entry
 * makes remove, moveToHeadOfList and the age queries direct lookups instead of scans. When ages
 * are recorded, reading the head or tail, moving an element to the head or adding it stamps its
 * entry with the current time. removeLastIfOlderThan uses that stamp to drop the tail only once it
 * is old enough.
 */
package com.lanritec.belvarex.priv.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashMap;
import java.util.NoSuchElementException;

public class LinkedList
{
    public static final String COPYRIGHT = "Copyright (c) 2005 Example Software Ltd.";
    public static final String VERSION = ModuleVersion.register("$Id: LinkedList.java 0 2019-10-10 14:59:52Z - $");

    /**
     * Number of stored elements, not counting the header.
     */
    private int size;
    private int modCount;
    /**
     * When false, touchEntry does nothing and removeLastIfOlderThan throws.
     */
    private final boolean mRecordAges;
    private final boolean mExceptionOnDuplicate;

    private LinkedListEntry header;

    /**
     * Keys use the elements' equals and hashCode; a null element is a valid HashMap key.
     */
    private HashMap mObjectToEntry = new HashMap();

    /**
     * Defaults to recording ages and rejecting duplicates.
     */
    public LinkedList()
    {
        this(true, true); 
    }

    public LinkedList(boolean aRecordAges, boolean aExceptionOnDuplicate)
    {
        mRecordAges = aRecordAges;
        mExceptionOnDuplicate = aExceptionOnDuplicate;
        // The header is pooled as well; init(null, header, header) makes both its links point at
        // itself, the empty-list shape.
        header = LinkedListEntryFactory.acquire();
        header.init(null, header, header);
        touchEntry(header);
    }

    private void touchEntry(LinkedListEntry aEntry)
    {
        if (mRecordAges)
        {
            aEntry.touch();
        }
    }

    public int size()
    {
        return size;
    }

    public void addFirst ( Object o )
    {
        addBefore( o, header.next );    
    }

    public void addLast ( Object o )
    {
        addBefore( o, header );
    }

    public boolean remove ( Object o )
    {
            // A hit unlinks in constant time; only a miss pays for the linear scan below.
            LinkedListEntry lleCheck = ( LinkedListEntry ) mObjectToEntry.get( o );
            if ( lleCheck != null )
            {
                remove( lleCheck );
                return true;
            }

            // not indexed: fall back to a linear search of the list

            if (o == null) {
                for (LinkedListEntry e = header.next; e != header; e = e.next) {
                    if (e.element==null) {
                        remove(e);
                        return true;
                    }
                }
            } else {
                for (LinkedListEntry e = header.next; e != header; e = e.next) {
                    if (o.equals(e.element)) {
                        remove(e);
                        return true;
                    }
                }
            }
            return false;
    }

    /**
     * Returns the entry's last touch time in milliseconds, or -1 when the element is not in the
     * map.
     */
    public long getElementAccessedTime(Object o)
    {
        LinkedListEntry lle = (( LinkedListEntry ) mObjectToEntry.get( o ));
        if (lle!=null)
        {
            return lle.getAccessedTime();
        }

        return -1L;
    }
    
    /**
     * Calls touch directly rather than touchEntry, so the stamp is updated even when mRecordAges
     * is false.
     */
    public void touchElementStored(Object o)
    {
         LinkedListEntry lle = (( LinkedListEntry ) mObjectToEntry.get( o ));
        if(lle!=null)
        {
            lle.touch();
        }
    }
    
    // moves a stored element to the head of the list; returns false if it is not stored
    public boolean moveToHeadOfList(Object o)
    {
            LinkedListEntry lleCheck = ( LinkedListEntry ) mObjectToEntry.get( o );
            if (lleCheck==null)
            {
                return false; // not found
            }
            if (lleCheck == header)
            {
                throw new IllegalStateException(); // cannot be this
            }
            if (lleCheck == header.next)
            {
                touchEntry(header.next);
                return true; // already there
            }

            // this will  almost certainly break for duplicates
            lleCheck.previous.next = lleCheck.next;
            // Together with the previous line this closes the gap where the entry was.
            lleCheck.next.previous = lleCheck.previous;

            // Reads the old head before header.next is overwritten; the last step then points the
            // old head back at the moved entry.
            lleCheck.next = header.next;
            header.next = lleCheck;
            lleCheck.previous = header;
            lleCheck.next.previous = lleCheck;

            touchEntry(lleCheck);
            modCount++;

            return true;
    }

    /**
     * Counts as an access: the head entry's age is refreshed before the element is returned.
     */
    public Object getFirst ( )
    {
        if (size==0)
        {
            throw new NoSuchElementException();
        }
        touchEntry(header.next);
        return header.next.element;
    }

    public Object getLast ( )
    {
        if (size==0)
        {
            throw new NoSuchElementException();
        }      
        touchEntry(header.previous);
        return header.previous.element;
    }

    /**
     * Passing -1 skips every age check; on an empty list header.previous is the header itself, so
     * remove throws NoSuchElementException.
     */
    public Object removeLast()
    {
        return removeLastIfOlderThan(-1); // don't check age

    }

    /**
     * aMinAge is a cutoff timestamp in milliseconds. For example, with the tail touched at 1000, a
     * cutoff of 1500 removes it, while 900 returns null and leaves the list unchanged. Any
     * negative value removes the tail unconditionally, before the empty and age-recording checks
     * run.
     */
    public Object removeLastIfOlderThan(long aMinAge)
    {
        if (aMinAge < 0L)
        {
            return remove(header.previous);
        }
        if (size == 0)
        {
            throw new NoSuchElementException();
        }
        if (!mRecordAges) // sanity...coding error
        {
            throw new IllegalStateException("removeLastIfOlderThan cannot be used with a LinkedList that is not configured to record entry age");
        }
        if (header.previous.age <= aMinAge) // not too " young" to be removed
        {
            return removeLast();
        }
        return null;
    }

    public Object removeFirst ( )
    {
        return remove(header.next);
    }

    /**
     * Walks backwards: null starts at the tail, otherwise the predecessor of aState is returned,
     * and the returned entry is touched.
     */
    protected LinkedListEntry getPrev(LinkedListEntry aState)
    {
        if (size==0)
        {
            throw new NoSuchElementException();
        }
        if (aState == null)
        {
            touchEntry(header.previous);
            return header.previous;
        }
        touchEntry(aState.previous);
        return aState.previous;
    }

    /**
     * A rejected duplicate restores the map, unlinks and releases the new entry linked in by init,
     * and throws before size changes.
     */
    private LinkedListEntry addBefore ( Object o , LinkedListEntry e )
    {
        LinkedListEntry newEntry = LinkedListEntryFactory.acquire();
        // init links the new entry between e.previous and e, so addFirst (e = head) inserts after
        // the header and addLast (e = header) inserts at the tail.
        newEntry.init( o, e, e.previous );
        touchEntry(newEntry);
        // With duplicates allowed, the map now points at the newest entry while the older equal
        // entry stays linked but is reachable only by the linear scan in remove(Object).
        Object oCheckForEntry = mObjectToEntry.put( o, newEntry );
        if (mExceptionOnDuplicate && oCheckForEntry!=null)
        {
            mObjectToEntry.put( o, oCheckForEntry ); //restore and throw
            newEntry.previous.next = newEntry.next;
            newEntry.next.previous = newEntry.previous;
            newEntry.previous = null;
            newEntry.next = null;
            newEntry.element = null;
            LinkedListEntryFactory.release( newEntry );
            throw new IllegalStateException("LinkedList may not contain duplicate items");
        }
        size++;
        modCount++;
        return newEntry;
    }

    /**
     * Unlinks e, drops its map key, releases it to the pool and returns its element; e must not be
     * used after this.
     */
    protected Object remove ( LinkedListEntry e )
    {
        if ( e == header )
        {
            throw new NoSuchElementException(); 
        }

            Object result = e.element;

            // Removes by element, so the map loses the key even if it pointed at another equal
            // entry.
            mObjectToEntry.remove( result );

            e.previous.next = e.next;
            e.next.previous = e.previous;

            // Cleared before release so the pooled entry keeps no references into this list or to
            // the element.
            e.previous = null;
            e.next = null;
            e.element = null;

            LinkedListEntryFactory.release( e );

            size--;
            modCount++;

            return result;
    }

    private boolean isEmpty()
    {
        return (header==null || header == header.next);
    }

    /**
     * Drains through removeLast so every entry goes back to the pool, then resets the header and
     * counters for another use.
     */
    public void cleanForReuse()
    {
        while (!isEmpty())
        {
            removeLast();
        }  
        header.init(null,header,header);
        touchEntry(header);
        size=0;
        modCount=0;
        mObjectToEntry.clear(); 
    }

    /**
     * Returns false without writing when the array is null or shorter than size; otherwise copies
     * head to tail into the first size slots and leaves the rest untouched.
     */
    public boolean toArray (Object[] aDest)
    {
        if ( aDest == null || aDest.length < size )
        {
            return false;
        }
        LinkedListEntry lleCurrent = header.next;
        for ( int i = 0; i < size; i++ )
        {
            aDest[i] = lleCurrent.element;
            lleCurrent = lleCurrent.next;
        }
        return true;
    }

    /**
     * Scans with equals and ignores the map; a null argument always gives false, even when a null
     * element is stored.
     */
    public boolean contains (Object o)
    {
        if ( o != null )
        {
            LinkedListEntry lleCurrent = header.next;

            for ( int i = 0; i < size; i++ )
            {
                if ( lleCurrent.element != null &&
                     o.equals( lleCurrent.element ) )
                {
                    return true;
                }
                lleCurrent = lleCurrent.next;
            }
        }
        return false;
    }
}
