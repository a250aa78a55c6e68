package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A collection that speeds up retrieving objects that have a one to
 * one relationship between a key and a value.
 */

public class HashtableOfString
{
    public static final String VERSION = ModuleVersion.register("$Id: HashtableOfString.java 0 2019-10-10 14:59:03Z - $");

    /**
     * Slot count is the element threshold times this factor, so the table keeps spare slots for
     * chaining.
     */
    protected static final float DEFAULT_EXTRA = 1.75f;

    protected static final int DEFAULT_ALLOCATION = 0xD;

    /**
     * Each slot holds a key, value, the home index it hashed to (origHash) and the next slot in
     * its chain (nextHash); -1 in nextHash means empty, and a slot pointing to itself ends a
     * chain.
     */
    public String[] keyTable;
    public Object[] valueTable;
	protected int[] origHash;
	protected int[] nextHash;
    protected int elementSize;
    protected float loadFactor;
    protected int threshold;

public HashtableOfString ()
{
	this.init(DEFAULT_ALLOCATION, DEFAULT_EXTRA);
}

public HashtableOfString ( int size )
{
	this.init(size, DEFAULT_EXTRA);
}

/**
 * No-op hook; the arrays are always allocated directly.
 */
public void setFactory ( final Object factory )
{
}

protected String[] acquireStringArray ( final int size )
{
	return new String[size];
}

protected Object[] acquireObjectArray ( final int size )
{
	return new Object[size];
}

protected int[] acquireIntArray ( final int size )
{
	return new int[size];
}

protected void release ( final Object[] array )
{
}

protected void release ( final int[] array )
{
}

/**
 * 	Ensure consistent init for rehash and constructor.
 */
private void init (final int size, final float extra)
{
	this.threshold = size;
	this.loadFactor = extra;
	this.elementSize = 0;
	// Example: size 13 gives 13 * 1.75 = 22 slots, with a threshold of 13 elements.
	int extraRoom = (int) (size * this.loadFactor);
	// Keeps at least one slot beyond the threshold, for example size 0 gives 1 slot rather than 0.
	if (this.threshold == extraRoom)
	{
		 extraRoom++; // should not be equal
	}
	this.keyTable = this.acquireStringArray(extraRoom);
	this.valueTable = this.acquireObjectArray(extraRoom);
	this.origHash = this.acquireIntArray(extraRoom);
	this.nextHash = this.acquireIntArray(extraRoom);
	for (int i = extraRoom-1; i >=0; i--)
	{
		this.nextHash[i] = this.origHash[i] = -1;

	}
}

/*
 * Reallocates the table for twice the current element count and rehashes the entries
 */

private void rehash ()
{
	final String[] oldKeys = this.keyTable;
	final Object[] oldValues = this.valueTable;
	this.release(this.origHash);
	this.release(this.nextHash);
	// New threshold is twice the count, so with 14 elements the table becomes 28 * 1.75 = 49
	// slots.
	this.init(this.elementSize * 2,  this.loadFactor);

	// Entries are reinserted with put, which recomputes home indexes against the new table length.
	for (int i = oldKeys.length; --i >= 0;)
	{
		String currentKey;

		if ((currentKey = oldKeys[i]) != null)
		{
			this.put(currentKey, oldValues[i]);
		}
	}

	this.release(oldKeys);
	this.release(oldValues);
}
/*
 * Flushes all entries from the receiver.
 */

public void clear ()
{
	this.release(this.origHash);
	this.release(this.nextHash);
	this.release(this.keyTable);
	this.release(this.valueTable);

	this.init(DEFAULT_ALLOCATION,  DEFAULT_EXTRA);
}

protected int computeHash ( final String key )
{
	// Return the computed hash for this key which must be between 0 and
	// keyTable.length.

    /*
     * No hash codes will exist for a null key, so we simply report a value <0.
     */
	if (key == null)
	    return -1;
	
	int hash = key.hashCode();

	// Negation keeps the index non-negative except for Integer.MIN_VALUE, whose negation is still
	// negative.
	hash = (hash < 0 ? -hash : hash);
	return (hash % this.keyTable.length);
}
public boolean containsKey (final String key)
{
	return this.get(key) != null;
}
public Object get (final String key)
{
	if (key == null)
	    return null;
	
	int index = this.computeHash(key);
	final int originalHash = index;
	String currentKey;
	while ((currentKey = this.keyTable[index]) != null)
	{

		// Both the home index and the key must match, because a chain can pass through slots
		// filled from other home indexes.
		if ((this.origHash[index] == originalHash) && currentKey.equals(key))
		{
			return this.valueTable[index];
		}
		else if (this.nextHash[index] == index)
		{

			break;
		}
		index = this.nextHash[index];
	}

	return null;
}
/*
 * Puts the specified object into the receiver, using the key for the
 * hashing. Answer back the object that was put in the receiver.
 */
public Object put (final String key, final Object value)
{
	if (key == null)
	    return null;
	
	// Compute the hash code
	int index = this.computeHash(key);

	// Search through the secondary hash list
	final int originalHash = index;
	int lastFollowed = index;
	// Follows the chain starting at the home slot until an empty slot or the chain's end is
	// reached.
	while (this.nextHash[index] != -1)
	{
		if ((this.origHash[index] == originalHash) && key.equals(this.keyTable[index]))
		{
		    this.valueTable[index] = value;
			return value;
		}

		// At the chain's end, probe forward linearly for an empty slot; going round to the last
		// followed slot means no slot is free.
		if (this.nextHash[index] == index)
		{
			while (true)
			{
				index = (index+1) % this.keyTable.length;
				final int n = this.nextHash[index];
				if (n != -1)
				{
				   if (index == lastFollowed)
				   {
				      throw new RuntimeException("HashtableOfString is full");
				   }
				   continue;
				}
				break;
			}
			break;
		}
		lastFollowed = index = this.nextHash[index];

	}

	this.origHash[index]  = originalHash;
	// Links the new slot onto the end of the chain and marks it as the new end.
	this.nextHash[lastFollowed] = index;
	this.nextHash[index] = index;
	this.keyTable[index] = key;
	this.valueTable[index] = value;

	this.elementSize++;
	// Growth happens after insertion, so the table briefly holds threshold + 1 elements.
	if (this.elementSize > this.threshold)
	{
		this.rehash();
	}
	return value;
}

/*
 * Removes the object from the hashtable, using the key. Answer back the object removed from the hashtable.
 */
public Object remove(final String key)
{
	if (key == null)
	    return null;
	
	int index = this.computeHash(key);
	final int originalHash = index;
	String currentKey;
	while ((currentKey = this.keyTable[index]) != null)
	{
		if ((this.origHash[index] == originalHash) && currentKey.equals(key))
		{
			final Object result = this.valueTable[index];
			// A slot that ends its chain is emptied; the slot pointing to it, if any, then ends
			// the chain.
			if (this.nextHash[index] == index)
			{
				// Remove if not in chain:
				for (int p = this.nextHash.length - 1; p >= 0; p--)
				{
					if ((p != index) && (this.nextHash[p] == index))
						this.nextHash[p] = p;
				}
				this.nextHash[index] = this.origHash[index] = -1;
				this.keyTable[index] = null;
				this.valueTable[index] = null;

			}
			else
			{       int     last = index;
			        int     prev = -1;
			        
			        // Walks to the chain's last slot, remembering its predecessor, to check the
			        // chain's structure.
			        while(    (last >= 0)
			            && (last != this.nextHash[last])
			            )
			        {
			            prev = last;
			            last = this.nextHash[last];
			        }
			        
			        // Fails if the walk ends without the predecessor linking to the last slot.
			        if(!(    (last >= 0)
                              && (last == this.nextHash[prev])))
			        {
			            throw new RuntimeException("Structural integrity check failed [ index: "+index+",  last: "+last+"]");
			        }
			        
				// Move each later entry whose home slot leads to the hole into it, so it stays
				// reachable from its home; the slot it leaves becomes the new hole.
				int hole = index;
				for (int j = index; this.nextHash[j] != j;)
				{
					j = this.nextHash[j];
					if (this.reaches(this.origHash[j], hole))
					{
						this.origHash[hole] = this.origHash[j];
						this.keyTable[hole] = this.keyTable[j];
						this.valueTable[hole] = this.valueTable[j];
						hole = j;
					}
				}
			        
				// Unlink the final hole from every slot pointing to it and empty it.
				final int after = this.nextHash[hole];
				for (int p = this.nextHash.length; --p >= 0;)
				{
					if ((p != hole) && (this.nextHash[p] == hole))
					{
						this.nextHash[p] = (after == hole) ? p : after;
					}
				}
                this.nextHash[hole] = -1;
                this.origHash[hole]  = -1;
                this.keyTable[hole] = null;
                this.valueTable[hole] = null;
			}
			this.elementSize--;
			return result;
		}
		else if (this.nextHash[index] == index)
		{
			// Not found
			break;
		}
		else
		{
			index = this.nextHash[index];
		}
	}

	return null;
}


/*
 * Answer whether following the chain from the given slot reaches the target slot.
 */
private boolean reaches ( int from, final int target )
{
	while ((from != target) && (this.nextHash[from] != from))
	{
		from = this.nextHash[from];
	}
	return from == target;
}

/*
 * Return the number of entries in the table.
 */

public int size()
{
	return this.elementSize;
}

public String toString()
{
    String s = "";
    final int length = this.valueTable.length;
    for ( int i = 0; i < length; i++ )
    {
        s += ("" + i + ": (" + this.nextHash[i] + " | " + this.origHash[i] + ") - '" + this.keyTable[i] + "' == '" + this.valueTable[i] + "'\n");
    }
    return s;
}

public void dump()
{
	System.out.println( this.toString() );
	System.out.println();
}

public static void main(String[] args)
{
	String[] key = new String[40];
	String[] val = new String[40];
	
	key[0] = "zero";
	key[1] = "one";
	key[2] = "two";
	key[3] = "three";
	key[4] = "four";
	key[5] = "five";
	key[6] = "six";
	key[7] = "seven";
	key[8] = "eight";
	key[9] = "nine";
	key[10] = "ten";
	key[11] = "eleven";
	key[12] = "twelve";
	key[13] = "thirteen";
	key[14] = "fourteen";
	key[15] = "fifteen";
	key[16] = "sixteen";
	key[17] = "seventeen";
	key[18] = "eighteen";
	key[19] = "ninteen";
	key[20] = "twenty";
	key[21] = "twentyone";
	key[22] = "twentytwo";
	key[23] = "twentythree";
	key[24] = "twentyfour";
	key[25] = "twentyfive";
	key[26] = "twentysix";
	key[27] = "twentyseven";
	key[28] = "twentyeight";
	key[29] = "twentynine";
	key[30] = "thirty";
	key[31] = "thirtyone";
	key[32] = "thirtytwo";
	key[33] = "thirtythree";
	key[34] = "thirtyfour";
	key[35] = "thirtyfive";
	key[36] = "thirtysix";
	key[37] = "thirtyseven";
	key[38] = "thirtyeight";
	key[39] = "thirtynine";
	
	val[0] = "This is Zero";
	val[1] = "This is One";
	val[2] = "This is Two";
	val[3] = "This is Three";
	val[4] = "This is Four";
	val[5] = "This is Five";
	val[6] = "This is Six";
	val[7] = "This is Seven";
	val[8] = "This is Eight";
	val[9] = "This is Nine";
	val[10] = "This is Ten";
	val[11] = "This is Eleven";
	val[12] = "This is Twelve";
	val[13] = "This is Thirteen";
	val[14] = "This is Fourteen";
	val[15] = "This is Fifteen";
	val[16] = "This is Sixteen";
	val[17] = "This is Seventeen";
	val[18] = "This is Eighteen";
	val[19] = "This is Ninteen";
	val[20] = "This is Twenty";
	val[21] = "This is TwentyOne";
	val[22] = "This is TwentyTwo";
	val[23] = "This is TwentyThree";
	val[24] = "This is TwentyFour";
	val[25] = "This is TwentyFive";
	val[26] = "This is TwentySix";
	val[27] = "This is TwentySeven";
	val[28] = "This is TwentyEight";
	val[29] = "This is TwentyNine";
	val[30] = "This is Thirty";
	val[31] = "This is ThirtyOne";
	val[32] = "This is ThirtyTwo";
	val[33] = "This is ThirtyThree";
	val[34] = "This is ThirtyFour";
	val[35] = "This is ThirtyFive";
	val[36] = "This is ThirtySix";
	val[37] = "This is ThirtySeven";
	val[38] = "This is ThirtyEight";
	val[39] = "This is ThirtyNine";
	
	// Self-test: default table, insert half the keys, then check the other half are absent.
	HashtableOfString test = new HashtableOfString();
	
	for ( int i = 0; i < key.length / 2; i++ )
	{
		test.put(key[i],val[i]);
	}
	
	boolean failed = false;
	for ( int i = (key.length / 2); i < key.length; i++ )
	{
		if ( test.containsKey(key[i]) )
		{
			failed = true;
		}
	}
	if ( !failed )
	{
		failed = false;
	}
	
	// Rebuilds with small capacities 1, 6, 11 ... 96 so that repeated rehashing is exercised.
	for ( int capacity = 1; capacity < 100; capacity += 5 )
	{
		test = new HashtableOfString(capacity);
		for ( int i = 0; i < key.length; i++ )
		{
			test.put(key[i],val[i]);
		}
		
		for ( int i = 0; i < key.length; i++ )
		{
			if ( test.containsKey(key[i]) )
			{
				// Good
			}
			else
			{
				if ( test.get(key[i]).equals(val[i]) )
				{
					// good
				}
				else
				{
					failed = true;
				}
			}
		}
	}

	test = new HashtableOfString(40);
	for ( int i = 0; i < key.length; i++ )
	{
		test.put(key[i],val[i]);
	}
	
	// Removes every third key (0, 3, 6 ...), then checks only those are gone and the rest keep
	// their values.
	for ( int i = 0; i < key.length; i+=3 )
	{
		test.remove(key[i]);
	}
	
	failed = false;
	for ( int i = 0; i < key.length; i++ )
	{
		if ( test.containsKey(key[i]) )
		{
			if ( test.get(key[i]).equals(val[i]) == false )
			{
				failed = true;
			}
		}
		else
		{
			if ( (i % 3) != 0 )
			{
				failed = true;
			}
		}
	}
	
	for ( int j = 0; j < 1000; j++ )
	{
		for ( int k = 0; k < 1000; k++ )
		{
			for ( int i = 0; i < key.length; i++ )
			{
				test.get(key[i]);
			}
		}
	}
}
}
