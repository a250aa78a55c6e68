package com.lanritec.belvarex.exec.internal.util;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.data.external.clipboard.PropertyReferencePool;
import com.lanritec.belvarex.exec.external.util.MemoryEstimation;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.HashStringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation for {@link MemoryEstimation}.
 * 
 * Contains methods to calculate the size of memory used
 * by objects.
 */
public class MemoryEstimationImpl implements MemoryEstimation
{
  /**
   * Copyright string constant.
   */
  public static final String COPYRIGHT = "Copyright (c) 2009  Example Vendor Ltd."; //$NON-NLS-1$

  /**
   * Version string constant.
   */
  public static final String VERSION = ModuleVersion.register("$Id: MemoryEstimationImpl.java 0 2019-10-10 14:59:03Z - $"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(MemoryEstimationImpl.class);
    
  private MemoryEstimationImpl()
  {
  }

  /**
   * The constructor is private, so this is the only instance.
   */
  private static final MemoryEstimation gInstance = new MemoryEstimationImpl();

  /**
   * Single instance.
   *
   * @return MemoryEstimation.
   */
  public static final MemoryEstimation getInstance()
  {
  	return gInstance;  	
  }

  /**
   * <p>Estimate the size of aValue, including the size of a reference.</p>
   * <p>If the string is null, then 0 will be returned.</p>
   * <p>If aCheckStringPool is true and the string is pooled,
   * 4 bytes will be returned for the size of a reference to the string.</p>
   * <p>Otherwise 24 bytes for the String object + 2*length will be returned
   * (40 bytes for an empty string).</p>
   * @param aValue The String to measure.
   * @param aCheckStringPool boolean whether to take into account
   * whether the string is pooled.
   * @return The size of the memory used by aValue.
   */
  public final int estimateString(final String aValue, final boolean aCheckStringPool)
  {
  	return estimateString(aValue, aCheckStringPool, true);
  }
  
  /**
   * <p>Estimate the size of aValue.</p>
   * <p>If the string is null, then 0 will be returned.</p>
   * <p>If aCheckStringPool is true and the string is pooled, only
   * the size of a reference to the string will be returned (4 bytes, or 0 if
   * aIncludeReferenceOverhead is false).</p>
   * <p>Otherwise 24 bytes for the String object + 2*length will be returned
   * (40 bytes for an empty string).</p>
   * @param aValue The String to measure.
   * @param aCheckStringPool boolean whether to take into account
   * whether the string is pooled.
   * @param aIncludeReferenceOverhead Whether or not to include the size of a reference
   * @return The size of the memory used by aValue.
   */
  @Override
  public final int estimateString(final String aValue, final boolean aCheckStringPool, boolean aIncludeReferenceOverhead)
  {
    if (aValue == null)
    {
      return 0;
    }
    
    int len = aValue.length();
    
    // Size of a reference to the String, if requested
    int refOverhead = aIncludeReferenceOverhead ? 4 : 0;
    
    // With aCheckStringPool true, a pooled string costs the reference size only, regardless of
    // length.
    if (aCheckStringPool)	// check to see if the String is pooled
    {
      // The string is pooled when it is the same object as its pooled instance.
      if (System.identityHashCode(aValue) == System.identityHashCode(aValue.intern()))
      {
    	  return refOverhead;  	// no additional overhead for the string itself.
      }
      else
      {
        return 24 + len * 2; // 24 bytes for the String object + 2*length
      }
    }
    else
    {
      // 24 bytes for the String object + 2*length; an empty string
      // is estimated at 40 bytes.
      return aValue != null ? (len > 0 ? 24 + len * 2 : 40) : refOverhead;
    }
  }

  /**
   * Estimate the size of a list of strings.
   * @param aList A list of strings.
   * @return The estimated size of the list.
   */
  @Override
  public final int estimateListOfStrings (List aList)
  {
    // Start with the overhead of the array list
    int totalSize = getArrayListOverhead();

    // Walk the list of strings and add the size of each one
    for (Iterator i = aList.iterator(); i.hasNext();)
    {
      Object obj = i.next();

      if (obj instanceof String)
      {
        // Strings in a list are sized without pooling or per-reference cost; elements of other
        // types add nothing, and a null list throws.
        totalSize += estimateString((String)obj, false, false);
      }
      else if (obj instanceof String[])
      {
        String[] strObj = (String[]) obj;

        for (int idx = 0; idx < strObj.length; idx++)
        {
          totalSize += estimateString(strObj[idx], false, false);
        }
      }
    }
    return totalSize;
  }

  /**
   * Estimate the size of an array of strings. If the array is null, then 0 will be returned.
   * @param aArrayOfStrings Array of strings.
   * @param aCheckStringPool Whether or not to take into factor if the string is pooled
   * @param aIncludeReferenceOverhead Whether or not to include the overhead of a reference to the String
   * @return The size of the strings within that array.
   */
	public final int estimateArrayOfStrings (String[] aArrayOfStrings, boolean aCheckStringPool, boolean aIncludeReferenceOverhead)
	{
		int totalSize = 0;
		
		if (aArrayOfStrings != null)
		{
			for (int idx = 0; idx < aArrayOfStrings.length; idx++)
			{
				totalSize += estimateString(aArrayOfStrings[idx], aCheckStringPool, aIncludeReferenceOverhead);
			}
		}
		
		return totalSize;
	}

    /**
     * Estimate the size of an array of Booleans. If the array is null, then 0 will be returned.
     * @param aArrayOfBooleans Array of booleans.
     * @return The size of the array
     */
  	public final int estimateArrayOfBooleans (boolean[] aArrayOfBooleans)
  	{
  		if (aArrayOfBooleans != null)
  		{
  			return aArrayOfBooleans.length * getSizeOfBoolean();
  		}
  		
  		return 0;
  	}

    /**
     * Estimate the size of an array of integers.
     * @param aArrayOfInts Array of integers.
     * @return The size of the array
     */
	public final int estimateArrayOfInts (int[] aArrayOfInts)
	{
		if (aArrayOfInts != null)
		{
			return aArrayOfInts.length * getSizeOfInt();
		}
		
		return 0;
	}

	
  /**
   * Estimate the size of a property reference. 
   * @param aPropRef The property reference
   * @return The size of the property reference
   */
  @Override
  public final int estimatePropertyReference (PropertyReference.I aPropRef)
  { 
    // Pooled references are shared, so they add nothing to this object's estimate.
    if (aPropRef != null && !PropertyReferencePool.containsReference (aPropRef))
      return aPropRef.estimateSize();
    
    return 0;
  }

  /**
   * @return 40 bytes
   */
  @Override
  public final int getArrayListOverhead()
  {
    return 40;
  }	

  /**
   * Cost of a reference
   * @return 4 bytes
   */
  @Override
  public final int getArrayListEntryOverhead()
  {
    return 4;
  }	

  /**
   * Cost of each entry in a linked list.
   * @return getHashMapEntryOverhead() + 120
   */
  public final int getLinkedListEntryOverhead()
  {
    // 32 + 120 = 152 bytes per linked list entry.
    return getHashMapEntryOverhead() + 120;
  }	
  
  /**
   * @return 72 bytes
   */
  @Override
  public final int getHashSetOverhead()
  {
    return 72;
  }	

  /**
   * @return 40 bytes
   */
  @Override
  public final int getHashSetEntryOverhead()
  {
    return 40;
  }	

  /**
   * @return 56 bytes.
   */
  @Override
  public final int getHashMapOverhead()
  {
    return 56;
  }	
  
  /**
   * @return 1 byte
   */
  public final int getSizeOfBoolean()
  {
    return 1;
  }
  
  /**
   * @return 2 bytes
   */
  public final int getSizeOfChar()
  {
    return 2;
  }

  /**
   * @return 2 bytes
   */
  public final int getSizeOfShort()
  {
    return 2;
  }

  /**
   * @return 4 bytes
   */
  public final int getSizeOfInt()
  {
    return 4;
  }

  /**
   * @return 8 bytes
   */
  public final int getSizeOfLong()
  {
    return 8;
  }

  /**
   * @return 8 bytes
   */
  public final int getSizeOfFloat()
  {
    return 8;
  }

  /**
   * @return 4 bytes
   */
  @Override
  public final int getSizeOfReference()
  {
    return 4;
  }

  /**
   * @return 6 bytes
   */
  @Override
  public final int getSizeOfField()
  {
    return 6;
  }

  /**
   * @return 8 bytes
   */
  public final int getSizeOfDouble()
  {
    return 8;
  }

  /**
   * @return 24 bytes
   */
  public final int getGenericObjectOverhead()
  {
    return 24;
  }

  /** 
   * @return 32 bytes
   */  
  @Override
  public final int getHashMapEntryOverhead()
  {
    return 32;
  }	

  /**
   * Estimate the size of a Java object using it's serializable components
   * If the object does not implement "java.io.Serializable", then the basic
   * overhead of an object #getGenericObjectOverhead will be returned.<br><br>
   * 
   * @param o Object to evaluate
   * @return The amount of memory used by the given object
   */
  @Override
  public final int estimateJavaObjectSize( Object o )
  {
	  // Default to the generic overhead of an object
	  int totalSize = getGenericObjectOverhead();
	  
	  // If we have an object
	  if (o != null)
	  {
		boolean isSerializable = false;
		
	    // If the items implements the "Serializable" interface
		Class[] interfaces = o.getClass().getInterfaces();
		for (int i=0; i<interfaces.length; i++)
		{
		  // Only directly declared interfaces are checked, so a class that is Serializable only
		  // through a superclass or a parent interface gets just the 24-byte default.
		  if ( ( interfaces[i] != null ) && ( interfaces[i].getName().equals("java.io.Serializable") ) )
		  {
			isSerializable = true;
			break;
		  }
		}
		
		if (isSerializable)
		{
			try
			{
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream out = new ObjectOutputStream( bos );
				out.writeObject( o );
				out.close();
				
				// Add twice the amount of the buffer
			    totalSize += bos.toString().length()*2; 
			    bos = null;
			}
			catch (IOException ioe) 
			{
				// Fall back to the generic overhead of an object
			}			
		}
	}

    return totalSize;
  }

  /**
   * Map values are kept as decimal strings; a missing or empty value counts as 0, and a
   * non-numeric value throws NumberFormatException.
   */
  public void incrementMapValue( Map aMetaData, String aKey, int aIncrement )
  {
    if( aMetaData == null )
      return;
    
    String curValue;
    
    // Get the current value for the map entry
    if( aMetaData.containsKey( aKey ) )
      curValue = (String)aMetaData.get( aKey );
    else
      curValue = "0";
    
    // If the string is empty, make it equal to zero
    if( curValue.length() == 0 )
    	curValue = "0";
    
    // Convert it to a number and add to it
    int val = Integer.parseInt( curValue );
    val += aIncrement;
    
    // Set the new value in the map
    aMetaData.put( aKey, Integer.toString( val ));
  }

  /**
   * Estimate the sized used by the given hash map
   * @param aMap The map to evaluate
   * @return The number of bytes used
   */
  @Override
  public int estimateHashStringMap(HashStringMap aMap)
  {
    if (aMap == null)
    {
      return 0;
    }
    int size = 0;
    // No per-entry overhead is added here, unlike estimateHashMapContainingOnlyStrings; the map's
    // own estimateInternalStringSize is used instead.
    size += aMap.estimateInternalStringSize();
    size += getHashMapOverhead();
    if (aMap.size() > 0)
    {
        Iterator iter = aMap.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry entry = (Map.Entry)iter.next();

          // Get the size of the key and value
          String key = (String)entry.getKey();
          // With pooling on and no reference overhead, each pooled key and value adds 0, so the
          // total is the internal size plus 56 and the unpooled strings.
          size += estimateString( key, true, false );
          
          String value = (String)entry.getValue();
          size += estimateString( value, true, false );
        }
    }
    return size;
  }

  /**
   * <p>Estimate the size of the given HashMap, which <i>must contain only Strings</i>.
   * If any other classes other than Strings are found in the map, the returned amount 
   * may be inaccurate.</p>
   * @param aMap The map to evaluate
   * @return The size of the HashMap
   */
  @Override
  public int estimateHashMapContainingOnlyStrings(HashMap aMap)
  {
    if (aMap == null)
    {
      return 0;
    }
    int size = 0;
    size += getHashMapOverhead();
    if (aMap.size() > 0)
    {
        Iterator iter = aMap.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry entry = (Map.Entry)iter.next();
          // Each entry costs 32 bytes; a pooled key or value adds 0 because it has no reference
          // cost, so n entries of pooled strings give 56 + 32n.
          size += getHashMapEntryOverhead();
          // Get the size of the key and value
          String key = (String)entry.getKey();
          size += estimateString( key, true, false );
          
          String value = (String)entry.getValue();
          size += estimateString( value, true, false );
        }
    }
    return size;
  }
}
