/*
 * Maps object keys to int values in parallel key and value arrays, using open addressing with
 * linear probing from the key's absolute hash code. put grows the table and removeKey rebuilds it
 * after every deletion, both through rehash. rehash places the live entries into the scratch
 * arrays keyRehash and valueRehash. When the size stays the same, those arrays are copied back,
 * cleared and kept for the next rebuild; when the table grows, they become the live tables.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.util.Arrays;

/********************************************************************************
 *
 * Description:
 * HashtableOfIntValues is an optimized hash table that maps Object's to int's.
 * The default size is 37; the tables are sized 1.75 times the expected number
 * of elements, and the table is rehashed when that number is exceeded.
 * NO_VALUE is returned for keys that are not present.
 *
 ********************************************************************************/

public class HashtableOfIntValues implements Cloneable {
	
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: HashtableOfIntValues.java,v 1.2 2006/04/26 21:10:38 user3 Exp $");
	
	private static final LogHelper oLog = new LogHelper(HashtableOfIntValues.cachedClass == null ? ( HashtableOfIntValues.cachedClass = loadClass("com.lanritec.belvarex.util.collections.HashtableOfIntValues") ) : HashtableOfIntValues.cachedClass);

	public final static int NO_VALUE = Integer.MIN_VALUE;

	public Object[] keyTable;
	public int[] valueTable;
	/**
	 * These scratch arrays and the target threshold are used only inside rehash. Between calls the
	 * buffers are either null or fully cleared.
	 */
	private Object[] keyRehash;
	private int[] valueRehash;
	private int thresholdRehash;
	public int elementSize = 0; // number of elements in the table
	int threshold;

public HashtableOfIntValues() {
	this(37);
}
public HashtableOfIntValues(int size) {
	threshold = size;
	// size represents the expected number of elements
	int extraRoom = (int) (size * 1.75f);
	if (threshold == extraRoom)
		extraRoom++;
	this.keyTable = new Object[extraRoom];
	this.valueTable = new int[extraRoom];
	this.keyRehash = null;
	this.valueRehash = null;
	this.thresholdRehash = 0;
}

public Object clone() throws CloneNotSupportedException 
{ 
    HashtableOfIntValues result;
    
    result = (HashtableOfIntValues)super.clone();
	result.elementSize = this.elementSize;
	result.threshold = this.threshold;

    int length = this.keyTable.length;

	result.keyTable = new Object[ length ];
	System.arraycopy( this.keyTable, 0, result.keyTable, 0, length );

    length = this.valueTable.length;

    result.valueTable = new int[ length ];
    System.arraycopy( this.valueTable, 0, result.valueTable, 0, length );

	// The clone receives this object's scratch buffers through super.clone. This side therefore
	// drops its references, so the two objects never share them.
	this.keyRehash = null;
	this.valueRehash = null;
	this.thresholdRehash = 0;

	return result;
}

public boolean containsKey(Object key) {
	int hash = key.hashCode();
	hash = ((hash >= 0) ? hash : -hash);
	int length = keyTable.length;
	int index = hash % length;
	Object currentKey;
	while ((currentKey = keyTable[index]) != null) {
		if ( currentKey.equals( key )) 
			return true;
		index = (index + 1) % length;
	}
	return false;
}

/*
 * Find the matching key
 */
public int get(Object key) 
{
  int hash = key.hashCode();
  hash = ((hash >= 0) ? hash : -hash);
  int length = keyTable.length;
  int index = hash % length;
  Object currentKey;
  while ((currentKey = keyTable[index]) != null) {
    if ( currentKey.equals( key ))
      return valueTable[ index ]; 
    index = (index + 1) % length;
  }
  // A key stored with the value NO_VALUE reads the same as an absent key.
  return NO_VALUE;
}

public int put(Object key, int value) {
	int hash = key.hashCode();
    hash = ((hash >= 0) ? hash : -hash);
    int length = keyTable.length;
    int index = hash % length;
    Object currentKey;
    while ((currentKey = keyTable[index]) != null) {
        if ( currentKey.equals( key )) 
        {
            valueTable[index] = value;
			return value;
        }
        index = (index + 1) % length;
    }
    keyTable[index] = key;
    valueTable[index] = value;

    // assumes the threshold is never equal to the size of the table
    if (++elementSize > threshold) 
    	rehash();
    return value;
}

public int removeKey(Object key) 
{
  int hash = key.hashCode();
  hash = ((hash >= 0) ? hash : -hash);
  int length = keyTable.length;
  int index = hash % length;
  Object currentKey;
  while ((currentKey = keyTable[index]) != null) 
  {
    if ( currentKey.equals( key )) // match
    {
	  int value = valueTable[index];
      elementSize--;
      keyTable[index] = null;
      // The rehash that follows rebuilds the probe chains, which this new gap would otherwise cut
      // short.
      valueTable[index] = NO_VALUE;
      rehash();
      return value;
    }
    index = (index + 1) % length;
  }
  return NO_VALUE;
}

private void rehash() {
    // With no entries left, the only slot in use was already cleared, so there is nothing to
    // rebuild.
    if ( this.elementSize == 0 ) return;
    
    // keep the current size unless the element count has outgrown it
    this.thresholdRehash = this.threshold;
    // Only growth changes the size. The 38th put into a default table gives thresholdRehash 76 and
    // 133 slots, while a removal keeps 37 and 64.
    if ( this.elementSize > this.threshold )
    {
    	this.thresholdRehash = this.elementSize * 2;
    }

    // This is the constructor's sizing formula. For an unchanged threshold, extraRoom therefore
    // equals keyTable.length, and the copy-back below lines up slot for slot.
    int extraRoom = (int) (this.thresholdRehash * 1.75f);
    if (this.thresholdRehash == extraRoom)
    	extraRoom++;
    	
    if ( ( this.keyRehash == null ) || ( this.keyRehash.length < extraRoom ))
    {
    	this.keyRehash = new Object[extraRoom];
    	this.valueRehash = new int[ extraRoom ];
    }

    outer:
    for( int i = this.keyTable.length, index; --i >= 0; ) 
    {
        Object currentKey;
        if ( ( currentKey = this.keyTable[ i ] ) != null )
        {
         	// put key/value in the rehash tables
            int hash = currentKey.hashCode();
            hash = ((hash >= 0) ? hash : -hash);
            int length = this.keyRehash.length;
            index = hash % length;
            Object testKey;
            while ((testKey = this.keyRehash[ index ]) != null ) 
            {
				if ( testKey.equals( currentKey ))
				{
					// An equal key that is already placed is kept, and this one is skipped.
					continue outer;
				}
                index = (index + 1) % length;
            }
            this.keyRehash[ index ] = currentKey;
            this.valueRehash[ index ] = this.valueTable[ i ];
        }
	}

    if ( this.threshold == this.thresholdRehash )
    {
		int length = this.keyTable.length;
		// Same-size path: the entries are copied into the live arrays, then the buffers are
		// cleared so the next rebuild starts from empty slots.
		System.arraycopy( this.valueRehash, 0, this.valueTable, 0, length );
		System.arraycopy( this.keyRehash, 0, this.keyTable, 0, length );
		Arrays.fill( valueRehash, 0 );
		Arrays.fill( keyRehash, null );
    }else
    {
      // Growth path: the buffers become the live tables. Their references are dropped here, so a
      // later rebuild allocates new ones.
      this.keyTable = this.keyRehash;
      this.valueTable = this.valueRehash;
      this.keyRehash = null;
      this.valueRehash = null;
    }
    this.threshold = this.thresholdRehash;
}

public int size() {
	return elementSize;
}

public String toString() 
{
	String s = "";
	StringBuffer sb = StringBufferFactory.acquire(elementSize * 512);
	Object key;
	for (int i = 0, length = valueTable.length; i < length; i++)
		if ( ( key = keyTable[ i ] ) != null )
		    sb.append(key).append(" -> ").append(valueTable[i]).append("\n");
	s = StringBufferFactory.exchangeForString(sb);
	return s;
}

private static Class cachedClass;

static Class loadClass(String className) 
{
  try 
  {
    return Class.forName(className);
  } 
  catch (ClassNotFoundException e) 
  {
    throw new NoClassDefFoundError(e.getMessage());
  }
}

}
