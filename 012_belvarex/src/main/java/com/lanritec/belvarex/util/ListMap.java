package com.lanritec.belvarex.util;

import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
    The intent of this class is to allow you to add multiple objects into
    a "bucket" or other container, identified by a "bucket key", and the
    multiple objects stored in this "bucket" can be independently accessed
    using a second identifying key (called the object key).

    Several facilities exist to access the list; the preferred method
    uses the putIntoBucket and getBucket methods to work with a list
    exclusively.  The get method returns the List object which is used for
    containing objects; do NOT add or remove objects from this list directly,
    or the object keys will not keep in sync with the entries in the list.
*/

public class ListMap extends  HashMap
                     implements Map
{
  /**
    Copyright string.
  */
  public static final String COPYRIGHT = "Copyright (c) 2004  Pegasystems Inc.";

  /**
    Version string.
  */
  public static final String VERSION = ModuleVersion.register("$Id: ListMap.java,v 1.4 2006/04/26 21:10:16 devuser Exp $");

  /**
   * Put the specified object into the bucket identified by aKey.
   * If the bucket already holds an entry with the same (non-null) object key,
   * the object will *not* be put into the bucket (nor will the existing
   * entry be replaced).
   * @param aKey The description key which identifies the bucket into which
   * this object will be placed.
   * @param aObjectKey The description which uniquely identifies this object
   * within the bucket into which it will be placed.  If
   * two puts are done with the same key, only the first will succeed.
   * @param aValue The object to place into the bucket.
   * @return the List of entries held in the bucket.
   */

  public Object putIntoBucket(Object aKey, String aObjectKey, Object aValue)
  {
    boolean add = true;

    // Buckets are created lazily; the stored value is always a List of Entry, never the caller's
    // objects directly.
    List entryList = (List) get(aKey);
    if(entryList != null)
    {
      for (Iterator i = entryList.iterator(); i.hasNext();)
      {
        Entry entry = (Entry) i.next();
        // A null object key never matches, so entries with a null key are always added, even
        // repeatedly.
        if (entry.mKey != null && aObjectKey != null)
        {

          // Duplicate detection is a linear scan, so a put costs O(n) in the bucket size.
          if(entry.mKey.equals(aObjectKey))
          {
            // Don't add a second one of these!
            add = false;
            break;
          }
        }
      }
    }
    else
    {
      entryList = new ArrayList();
    }


    if(add)
    {
      entryList.add(new Entry(aObjectKey, aValue));
    }
    // Re-put even when the list already existed; harmless, but it is what stores a newly created
    // list.
    this.put(aKey, entryList);

    // Returns the live internal list of Entry objects, not the values; changing it bypasses the
    // duplicate check.
    return entryList;
  }

  /**
    This relatively inefficient operation returns the List of objects
    stored internally in entry-order.  You are unlikely to execute this call
    often, so it's not currently optimized.
   @param  aKey  The object in the list representing the bucket you'd like to
                  see
   @return null if there's no list whose key exactly matches the key;
           the List of objects if one does exist.  This is a COPY, so it
           is returned in the expected oldest->newest order; the List returned can
           be modified without having any impact on the list data kept by this object.
  */
  public List getBucket(Object aKey)
  {
    List l = (List)get(aKey);
    if (l == null) return null;

    // A fresh list of the stored values in insertion order, so changes to it do not reach the
    // bucket.
    List objectList = new ArrayList();
 
    for (Iterator i=l.iterator(); i.hasNext();)
    {
      Entry e = (Entry) i.next();
      objectList.add(e.mObject);
    }

    return objectList;
  }

/**
  Internal entry object, which keeps track of the object key and the object.
  Stored in the bucket which is under that identifier's entry in the HashMap.
 */
   private static class Entry implements java.io.Serializable
   {
     Entry(String aKey, Object aObject)
     {
       mKey = aKey;
       mObject = aObject;
     }
     final String  mKey;
     final Object  mObject;
   }

   static final long serialVersionUID = 1605070119251920000L;
}
