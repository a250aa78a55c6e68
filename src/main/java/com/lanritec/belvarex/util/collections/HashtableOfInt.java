/*
 * Maps int keys to object values using parallel key and value arrays, with open addressing and
 * linear probing that starts at the key modulo the array length. A key slot holding 0 counts as
 * empty, so 0 both ends each probe and marks free space. put grows the arrays through rehash once
 * the count exceeds threshold; there is no removal.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public final class HashtableOfInt {

	public static final String COPYRIGHT = "Copyright (c) 2005 Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: HashtableOfInt.java,v 1.2 2006/04/26 21:10:38 user3 Exp $");
	
	private static final LogHelper oLog = new LogHelper(HashtableOfInt.cachedClass == null ? ( HashtableOfInt.cachedClass = loadClass("com.lanritec.belvarex.util.collections.HashtableOfInt") ) : HashtableOfInt.cachedClass);

	public int[] keyTable;
	public Object[] valueTable;
	public int elementSize = 0; // number of elements in the table
	int threshold;

public HashtableOfInt() {
	this(13);
}
public HashtableOfInt(int size) {
	// Sizing matches the other tables: the default 13 gives 22 slots, and a size that truncates to
	// itself gets one extra slot.
	threshold = size;
	// size represents the expected number of elements
	int extraRoom = (int) (size * 1.75f);
	if (threshold == extraRoom)
		extraRoom++;
	this.keyTable = new int[extraRoom];
	this.valueTable = new Object[extraRoom];
}
public boolean containsKey(int key) {
	int index = key % valueTable.length;
	int currentKey;
	while ((currentKey = keyTable[index]) != 0) {
		if (currentKey == key) return true;
		index = (index + 1) % keyTable.length;
	}
	return false;
}
public Object get(int key) {
	int index = key % valueTable.length;
	int currentKey;
	while ((currentKey = keyTable[index]) != 0) {
		if (currentKey == key) return valueTable[index];
		index = (index + 1) % keyTable.length;
	}
	return null;
}
/**
 * Returns the value passed in, not the one it replaces, both for an update and for a new key.
 */
public Object put(int key, Object value) {
	int index = key % valueTable.length;
	int currentKey;

	while ((currentKey = keyTable[index]) != 0) {
		if (currentKey == key) {
			valueTable[index] = value;
			return value;
		}
		index = (index + 1) % keyTable.length;
	}
	keyTable[index] = key;
	valueTable[index] = value;

	// assumes the threshold is never equal to the size of the table
	if (++elementSize > threshold) rehash();
	return value;
}
private void rehash() {
	// Every nonzero key is reinserted through put on the new table. That put never rehashes, since
	// n keys stay under threshold 2n. For example, the 14th key of a default table gives threshold
	// 28 and 49 slots.
	HashtableOfInt newHashtable = new HashtableOfInt(elementSize * 2); // double the number of expected elements
	int i = keyTable.length;
	while (--i >= 0)
		if (keyTable[i] != 0)
			newHashtable.put(keyTable[i], valueTable[i]);

	this.keyTable = newHashtable.keyTable;
	this.valueTable = newHashtable.valueTable;
	this.threshold = newHashtable.threshold;
}
public int size() {
	return elementSize;
}
public String toString() {
	String s = "";
	Object object;
	for (int i = 0, length = valueTable.length; i < length; i++)
		if ((object = valueTable[i]) != null)
		s += keyTable[i] + " -> " + object.toString() + "\n";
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
