package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ListMap maps each key to a bucket (a list) of values. Within a bucket each value
 * is identified by an object key; a value whose non-null object key is already
 * present in the bucket is not added again.<br><br>
 *  
 * <code><pre>
 * ListMap myMap = new ListMap();
 * myMap.putIntoBucket(aClassLoader, aClassLoader.getClass().getName(), myObject);
 * 
 * // Get the values stored for a specific class loader
 * List myObjects = myMap.getBucket(aClassLoader);
 * </pre></code>
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ListMap extends HashMap implements Map
{
	/**
	 * Copyright string constant.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2004  Example Vendor Ltd."; //$NON-NLS-1$

	/**
	 * Version string constant.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ListMap.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

	// The map must stay serializable, and each bucket holds Entry objects, so anything placed in a
	// bucket is part of that state.
	static final long serialVersionUID = 1605070119251920000L;  

	
	/**
	 * Add an object for an item in the value-object map
	 * @param aKey Map key
	 * @param aObjectKey - Key of specific item
	 * @param aValue
	 * @return the bucket list for aKey
	 */
	public Object putIntoBucket(Object aKey, String aObjectKey, Object aValue)
	{
		List entryList;
		
		boolean add = true;
		
		entryList = (List)get(aKey);
		
		if (entryList != null)
		{
			// If the bucket already exists
			
			// new up an iterator and walk the list of items in this bucket 
			for (Iterator i = entryList.iterator(); i.hasNext();) 
			{
				Entry entry = (Entry)i.next();
				// A null object key is never treated as a duplicate, so each call with a null key
				// adds another entry.
				if (entry.mKey != null && aObjectKey != null)
				{
					if (entry.mKey.equals(aObjectKey))
					{
						add = false;
						break ;
					}
				}
			}
		}
		else
		{
			// If the bucket doesn't already exist, new up a list for it
			entryList = new ArrayList();	
			add = true;
		}
	
		if (add)
		{
			// If the object wasn't found in this bucket, add it now
			entryList.add(new Entry(aObjectKey, aValue));
		}
		
		// Map it. Return the bucket
		put(aKey, entryList);	
		// The returned list holds Entry objects, not the stored values; getBucket is the way to
		// read the values.
		return entryList;
	}
	
	/**
	 * Get the bucket
	 * @param aKey Map key
	 * @return List of Object
	 */
	public List getBucket(Object aKey)
	{
		// The entries stored for this key
    List l = (List) get( aKey );
    
    if ( l == null )
    {
    	return( null );
    }

    // A fresh list is returned each time, so changing it does not change the bucket.
    List objectList = new ArrayList();
  	
  	for ( Iterator i = l.iterator(); i.hasNext(); )
  	{
			Entry e = ( Entry ) i.next();
			
			objectList.add( e.mObject );
  	}

  	return( objectList );
	}

	

	/**
	 * Entry definition for value-object map
	 */
	private static class Entry implements java.io.Serializable
	{
		final String mKey;
		final Object mObject;
	
		/** 
		 * Create an entry 
		 */
		Entry( String aKey, Object aObject )
		{
			mKey       = aKey;
			mObject    = aObject;
		}
	}
 
}
