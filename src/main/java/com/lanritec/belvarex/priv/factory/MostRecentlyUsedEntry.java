package com.lanritec.belvarex.priv.factory;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Entry type stored in a MostRecentlyUsedList (MRU list). 
 * Provides a consistent interface used by the MRU list that 
 * handles most of the operations (adding and removal) functionality.
 * <p>
 * An MRU list is not a Map type structure. When an entry is added that 
 * is already in the list, it is moved to the head of the list. Otherwise 
 * the entry is added at the head of the MRU list. Entries are pruned 
 * starting from the tail of the list.
 * <p>
 * For every object that is added to an MRU list - the '<i>touch()</i>' 
 * method MUST be called to establish the time it was initially accessed
 * for the purposes of age limiting.  
 * <p>
 * In order to be used in a MostRecentlyUsedList, the class implementing 
 * this interface must be able to handle all of its details of inserting
 * removing and releasing itself where applicable. 
 *   
 */
public interface MostRecentlyUsedEntry
{
	/**
	 * Registering this id at interface load makes every implementation's file version visible
	 * through ModuleVersion without code in each implementing class.
	 */
	final String VERSION = ModuleVersion.register("$Id: MostRecentlyUsedEntry.java 85565 2014-03-28 17:27:13Z DanaReyes $");

	/**
	 *	Method called by the MRU whenever the entry is added to the list. 
	 *  It establishes the initial accessed time. Once an item is added 
	 *  calling this method will reset the timer. 
	 */
	public void touch();

	/**
	 *	Used by the MostRecentlyUsedList to compare the last accessed time
	 *  in part to determine whether the entry should be purged. 
	 * @return a long equal to the system millis time for the time it was 
	 * last accessed
	 */
	public long getAccessedTime();
	
	/**
	 *	Called by the MostRecentlyUsedList when it encounters an object 
	 *  for purging. An implementation where the element in the Linked 
	 *  list is an isolated wrapper around another object could release 
	 *  that object here, or perform any specific additional 
	 *  cleanup/decrementing needed.
	 * @return true if entry was removed, return false otherwise. (Example
	 * a false return would be if entry was in use by another thread.)
	 */
	public boolean dropEntry();
}
