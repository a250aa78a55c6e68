/*
 * Keeps a set of distinct Strings in one open-addressed array. It probes linearly from the key's
 * absolute hash code modulo the array length until it finds an equal key or an empty slot.
 * contains, get, add and remove all walk the same probe chain, so a null slot ends every search.
 * add grows the array through rehash once the count passes threshold. remove rebuilds the whole
 * table after each deletion, so that no probe chain is cut short by the new gap.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

/********************************************************************************
 *
 * Description:
 * Hash table where the hash map keys are String's. Value's are not stored.
 * Uses open addressing with linear probing.
 *
 ********************************************************************************/

public class HashsetOfString implements Cloneable
{
  public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: HashsetOfString.java,v 1.4 2006/04/26 21:10:38 user3 Exp $");

  private static final LogHelper oLog = new LogHelper(HashsetOfString.cachedClass == null ? ( HashsetOfString.cachedClass = loadClass("com.lanritec.belvarex.util.collections.HashsetOfString") ) : HashsetOfString.cachedClass);

  // to avoid using Enumerations, walk the individual tables skipping nulls
  public String[] keyTable;

  public int elementSize = 0; // number of elements in the table
  int threshold;

public HashsetOfString() {
	this(37);
}
/**
 * The array is 1.75 times size, truncated, so the default 37 gives 64 slots. When truncation makes
 * it equal to size, as 1 does, one slot is added so that an empty slot can still end a probe.
 */
public HashsetOfString(int size) {
	threshold = size;
	// size represents the expected number of elements
	int extraRoom = (int) (size * 1.75f);
	if (threshold == extraRoom)
		extraRoom++;
	this.keyTable = new String[extraRoom];
}

/**
 * Walks aSource's slots and adds each non-null key. add skips keys already present, and this set
 * may rehash along the way.
 */
public void addAll( HashsetOfString aSource )
{
  for( int i = 0; i < aSource.keyTable.length; i++ )
    if( aSource.keyTable[ i ] != null )
      add( aSource.keyTable[ i ] );
}

public Object clone() throws CloneNotSupportedException 
{ 
    HashsetOfString result;
    
    // super.clone copies fields shallowly, so keyTable is replaced with a fresh copy. This keeps
    // the clone's adds and removes out of this set's array.
    result = (HashsetOfString)super.clone();
	result.elementSize = this.elementSize;
	result.threshold = this.threshold;

    int length = this.keyTable.length;

	result.keyTable = new String[ length ];
	System.arraycopy( this.keyTable, 0, result.keyTable, 0, length );

	return result;
}

public boolean contains(String key) {
	int hash = key.hashCode();
	hash = ((hash >= 0) ? hash : -hash);
	int length = keyTable.length;
	int index = hash % length;
	String currentKey;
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

public String get(String key) 
{
  int hash = key.hashCode();
  hash = ((hash >= 0) ? hash : -hash);
  int length = keyTable.length;
  int index = hash % length;
  String currentKey;
  // Returns the stored instance, which equals key but need not be the same object.
  while ((currentKey = keyTable[index]) != null) {
    if ( currentKey.equals( key ))
      return keyTable[ index ]; 
    index = (index + 1) % length;
  }
  return null;
}

public boolean add(String key) 
{
	int hash = key.hashCode();
    hash = ((hash >= 0) ? hash : -hash);
    int length = keyTable.length;
    int index = hash % length;
    String currentKey;
    while ((currentKey = keyTable[index]) != null) {
        if ( currentKey.equals( key ))
        	return false;
        index = (index + 1) % length;
    }
    keyTable[index] = key;
    
    // The count is checked after the key is placed, so with the default 37 the 38th add triggers
    // rehash.
    if (++elementSize > threshold)
        rehash();
    return true;
}

public boolean remove(String key) 
{
  int hash = key.hashCode();
  hash = ((hash >= 0) ? hash : -hash);

  int length = keyTable.length;
  int index = hash % length;
  String currentKey;
  while ((currentKey = keyTable[index]) != null) 
  {
    if ( currentKey.equals( key )) // match
    {
      elementSize--;
      keyTable[index] = null;
      // The table is rebuilt at twice the remaining count.
      rehash();
      return true;
    }
    index = (index + 1) % length;
  }
  return false;
}


private void rehash() {

  // The nested add never rehashes again, because the new set takes n keys against a threshold of
  // 2n. For example, 38 keys give threshold 76 and 133 slots.
  HashsetOfString newHashtable = new HashsetOfString(elementSize * 2); // double the number of expected elements
    int i = keyTable.length;
    String currentKey;
    while (--i >= 0)
    {
    	if ((currentKey = keyTable[i]) != null)
    	{
		    // make sure currentKey is in newHashtable
        newHashtable.add( currentKey );
    	}
    }
    this.keyTable = newHashtable.keyTable;
    this.threshold = newHashtable.threshold;
}

public int size() 
{
	return elementSize;
}

public String toString() 
{
	String s = "";
	// Keys appear in slot order, one per line, not in insertion order.
	StringBuffer sb = StringBufferFactory.acquire(elementSize * 256);
	for (int i = 0, length = keyTable.length; i < length; i++)
		if (keyTable[i] != null)
		    sb.append(keyTable[i]).append("\n");
	s = StringBufferFactory.exchangeForString(sb);
	return s;
}

private static Class cachedClass;

/**
 * Turns a missing class into NoClassDefFoundError. The oLog initializer stores the result in
 * cachedClass.
 */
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
