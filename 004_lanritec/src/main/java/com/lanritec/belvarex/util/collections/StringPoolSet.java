package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PerfTimer;

/**
 * StringPoolSet implements a set with the added capability to return the unique
  * interned representation of any string added if that string has already
 * been inserted. Each cell of the hash table holds an array of entries, where
 * the array should only be just large enough to hold the required number of collisions.
 * <p>
 * One of the main differences between this set and a standard java.util.HashSet
 *  is the ability to return an existing instance of a string without creating a 
 * second copy.  This may be used to avoid the costs of creating the String
 * value from various substring methods of other objects and so may be useful
 * when parsing large amounts of data.
 */
 
public class StringPoolSet
{
  /** Current CVS revision, automatically updated on checkin */
  static public final String VERSION = ModuleVersion.register("$Id: StringPoolSet.java,v 1.13 2007/04/18 21:01:07 rroe Exp $");
  static public final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";

  /**
   * Default table length; used also when a caller passes a size of zero or less.
   */
  private static final int INITIAL_KEY_SIZE = 67;
  private static final int INITIAL_LIST_SIZE = 8;
  /**
   * Average entries per cell before the table doubles; 67 cells at 3.0 gives a threshold of 201
   * strings.
   */
  private static final float INITIAL_LOAD_FACTOR = 3.0f;

  public StringPoolSet()
  {
    this(INITIAL_KEY_SIZE, INITIAL_LOAD_FACTOR);
  }

  public StringPoolSet(int aInitialSize)
  {
    this(aInitialSize, INITIAL_LOAD_FACTOR);
  }


  public StringPoolSet(int aInitialSize, float aInitialLoadFactor)
  {
    super();
		if (aInitialSize <= 0)
		  aInitialSize = INITIAL_KEY_SIZE;
    elementSize = 0;
		longestListSize = -1;
		longestStringSize = 0;
		numberListExpansions = 0;
		numberTableExpansions = 0;
		numberHashLookups = 0;
		totalStringLength = 0;

		// Threshold is the element count that triggers rehash, e.g. 67 * 3.0 = 201.
		threshold = (int)(aInitialSize * aInitialLoadFactor);

    keyTable = new Entry[ aInitialSize ][];
  }

  public synchronized void clear()
  {
    this.elementSize = 0;
		longestListSize = -1;
		longestStringSize = 0;
		numberListExpansions = 0;
		numberTableExpansions = 0;
		numberHashLookups = 0;
		totalStringLength = 0;
    // After clear the table is empty but keeps its length, so threshold still matches it and
    // the set can be reused.
    this.keyTable = new Entry[ keyTable.length ][];
  }

  /**
   * Empty input returns "" without touching the table, and strings longer than MAX_STRING_SIZE go
   * to String.intern instead of the pool because mBuffer holds only 256 chars.
   */
  public synchronized String get(String aValue)
  {
	int len = aValue.length();
	if(len <= 0){
		return "";
	}
	if (len > MAX_STRING_SIZE)
	{
		return aValue.intern();
	}
	else
	{
		char[] buf = mBuffer;
		aValue.getChars(0,len,buf,0);
	    // Passing the String's own hash skips recomputing it; doLookup computes the same value for
	    // the char form, so both forms find the same entry.
	    String result = doLookup(false, buf, 0, len, aValue.hashCode());
		return result;
	}
  }
  
  /** Lookup the whole string following from any index offset */
  public String get(String aValue, int aOffset)
  { return get(aValue, aOffset, aValue.length());
  }

  /** Lookup just a substring. */
  public synchronized String get(String aValue, int aOffset, int aEndIdx)
  {
		// Answers null without hashing when the span is empty, longer than any stored string, or
		// the set is empty.
		int len = aEndIdx - aOffset;
		if ((len > 0) && (len <= longestStringSize) &&(elementSize != 0))
		{
		char[] buf = mBuffer;
		aValue.getChars(aOffset,aEndIdx,buf,0);
	    // A hash of 0 tells doLookup to compute the hash itself from the chars.
	    String result = doLookup(false, buf, 0, len, 0);
		return result;
		}
		return null;
  }

  /**
   * The caller's array is read in place; no copy into mBuffer is made.
   */
  public synchronized String get(char[] aValue, int aOffset, int aLength)
  {
	return doLookup(false, aValue, aOffset, aLength, 0);
  }

  public synchronized String add(String aValue)
  {
	int len = aValue.length();
	if(len <= 0){
		return "";
	}
	if (len > MAX_STRING_SIZE)
	{
		return aValue.intern();
	}
	else
	{
		char[] buf = mBuffer;
		aValue.getChars(0,len,buf,0);
	    String result = doLookup(true, buf, 0, len, aValue.hashCode());
		return result;
	}
  }
  public String add(String aValue, int aOffset)
  { return add(aValue, aOffset, aValue.length());
  }

  public synchronized String add(String aValue, int aOffset, int aEndIdx)
  {
    // Unlike add(String), an empty span returns null rather than "".
    int len = aEndIdx - aOffset;
	if (len <= 0) {
	  return null;
	}
    else if(len > MAX_STRING_SIZE)
    {
      return aValue.substring(aOffset, aEndIdx).intern();
    }
	else
	{
		char[] buf = mBuffer;
		aValue.getChars(aOffset,aEndIdx,buf,0);
	    String result = doLookup(true, buf, 0, len, 0);
		return result;
	}
  }

  public synchronized String add(char[] aValue, int aOffset, int aLength)
  {
	return doLookup(true, aValue, aOffset, aLength, 0);
  }
  
  /**
   * Looks up, and when aDoAdd is set inserts, the chars aValue[aOffset .. aOffset+aLength).
   * Returns the pooled String, or null on a miss when not adding. Callers must hold the instance
   * lock.
   */
  private String doLookup(boolean aDoAdd, char[] aValue, int aOffset, int aLength, int aKnownHashcode)
  {
      if (aLength > MAX_STRING_SIZE)
      if (aDoAdd)
        return new String(aValue,aOffset,aLength).intern();
      else
        return null;
         
    // No stored string is longer than longestStringSize, so a longer probe cannot match.
    if (!aDoAdd && ((aLength > longestStringSize) || (elementSize == 0)))
		  return null;

	  numberHashLookups++;
      int hash = 0;

	  // A real hash of exactly 0 is recomputed here, which gives the same 0, so the result is
	  // unchanged.
	  if (aKnownHashcode != 0) {
	    hash = aKnownHashcode;
	  } else {
       // replicate the Java hashcode algorithm to avoid requiring an actual String object!
       for (int i = 0; i < aLength;i++)
       { hash = 31 * hash + aValue[aOffset + i];
       }
	  }
	  
      // Masking the sign bit keeps the index non-negative even when the hash overflowed to a
      // negative value.
      int index = (hash & 0x7fffffff) % keyTable.length;
      Entry[] currentList = keyTable[index];
      Entry currentKey;
      if (currentList == null)
      { if (aDoAdd)
          { currentList = keyTable[index] = new Entry[INITIAL_LIST_SIZE];
          } else return null;
      }
	  String newval = null;
      entries:
      for (int idx= 0; idx < currentList.length; idx++)
        {
          // Cells fill from index 0 with no removal, so the first null slot ends the used part of
          // the list.
          if (((currentKey = currentList[idx]) != null))
          { // now make sure the stored string is character for character the same as the input args, that avoids
            // allocating actual String or even char[] for a possible match
            if ((currentKey.len == aLength) && (currentKey.hash == hash))
            { 
                // Do check from end of string to beginning.  This is faster as the end of a string is likely to be unique
                int k = aLength - 1;
			    // oddBound is len rounded down to a multiple of 10, e.g. 23 gives 20: chars 22..20
			    // are compared singly, then 19..0 in blocks of ten, so k never goes below 0 within
			    // a block.
			    int oddLen = currentKey.oddBound;
				// first check the characters beyond the last multiple of 10 one at a time
				while (k >= oddLen)
				{ if (currentKey.text[k] != aValue[aOffset + k]) continue entries;
				  k--;
				}
				// now check the remaining characters 10 at a time
				while (k >= 0)
					{ if ((currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					   || (currentKey.text[k] != aValue[aOffset + k--])
					) continue entries;
            }
              // Reached only when every char matched, so the caller gets the existing instance.
              return currentKey.value;
            }
          }
          else
          { // a free slot in the list, so add the new string here
            if (aDoAdd)
            { currentKey = new Entry(aValue, aOffset, aLength, hash);
			  newval = currentKey.value;
			  currentList[idx] = currentKey;
			  if (longestListSize < idx)
				  longestListSize = idx;
            }
            else
            { return null;
            }
            // After inserting, the scan stops; newval non-null marks that a slot was found.
            break;
          }
        }

	    if (aDoAdd)
	    { 
	      // newval still null means every slot was occupied, since a match would already have
	      // returned.
	      if (newval == null)
	      { // *** Full List: double the list and add the new string after the copied entries
		    int idx0 = currentList.length;
		    // Lists double, e.g. 8 to 16, and the new entry goes at the first fresh index so the
		    // used slots stay contiguous.
		    Entry[] newList = new Entry[idx0*2];
		    System.arraycopy(currentList, 0, newList, 0, idx0);
		    keyTable[index] = newList;

            currentKey = new Entry(aValue, aOffset, aLength, hash);
			newval = currentKey.value;
		    newList[idx0] = currentKey;
          numberListExpansions++;
		  if (longestListSize < idx0)
			  longestListSize = idx0;
		  }
            
 		  int newlen = newval.length();
		  if (longestStringSize < newlen) {
		    longestStringSize = newlen;
		  }
		  totalStringLength += newlen;

          // Counting happens only for new strings; a duplicate add returned earlier and changes no
          // statistics.
          if (++elementSize > threshold)
          { rehash();
          }
		  return newval;
		}
				
    return null;
  }

  /**
   * Rebuilds into a table of twice the length by re-adding every value, then adopts its table,
   * threshold and maxima. The temporary set's own counts stay behind, so elementSize and
   * totalStringLength here are kept.
   */
  private void rehash()
  { StringPoolSet newHashtable = new StringPoolSet((keyTable.length * 2));
    Entry currentKey;
    for (int index = 0; index < keyTable.length; index++)
    { Entry[] currentList = keyTable[index];
      if (currentList == null) continue;

      for (int idx = 0; idx < currentList.length; idx++)
        { if ((currentKey = currentList[idx]) != null)
            { newHashtable.add(currentKey.value);
            }
          else break;
        }
    }
    this.keyTable = newHashtable.keyTable;
    this.threshold = newHashtable.threshold;
		numberTableExpansions++;
		numberListExpansions += newHashtable.numberListExpansions;
		longestListSize = newHashtable.longestListSize;
		longestStringSize = newHashtable.longestStringSize;
  }
  
  public int size()
  { return elementSize;
  }
  
  synchronized public CpuTimer getTimingData()
  {
	CpuTimer result = null;
	if (mTimer != null) {
		result = mTimer.getDeltaTime().copy();
	}
	return result;
  }
  
  /**
   * Appends each stored value, its hash and its cell index to whichever lists are non-null; with
   * all three null nothing is read.
   */
  synchronized public void getContents(ListOfObject aValue, ListOfInt aHash, ListOfInt aBucket)
  {
    boolean haveList = false;
    if (aValue != null)
    { haveList = true;
      aValue.ensureCapacity(aValue.size() + elementSize);
    }
    if (aHash != null)
    { haveList = true;
      aHash.ensureCapacity(aHash.size() + elementSize);
    }
    if (aBucket != null)
    { haveList = true;
      aBucket.ensureCapacity(aBucket.size() + elementSize);
    }

    if (!haveList) return;

    Entry currentKey;
    for (int index = 0; index < keyTable.length; index++)
    { Entry[] currentList = keyTable[index];
      if (currentList == null) continue;

      for (int idx = 0; idx < currentList.length; idx++)
        { if ((currentKey = currentList[idx]) != null)
            {
              if (aValue != null)
              { aValue.add(currentKey.value);
              }
              if (aHash != null)
              { aHash.add(currentKey.hash);
              }
              if (aBucket != null)
              { aBucket.add(index);
              }
            }
          else break;
        }
    }
  }
  
  // Helper Objects
  class Entry
  {
	int len;
	String value;
	char[] text;
	int hash;
	int oddBound;

    private Entry()
    {
    }

    /**
     * Stores the interned String, its char copy for comparison, and oddBound for the ten-at-a-time
     * check in doLookup.
     */
    Entry(char[] aValue, int aOffset, int aLength, int aHash)
    {
		String newval = new String(aValue, aOffset, aLength).intern();
	
		this.hash = aHash;
		this.len = newval.length();
	  	this.text = newval.toCharArray();
	  	this.value = newval;
		this.oddBound = (aLength >= 10) ? (aLength - (aLength % 10)) : 0;
    }


  }
  
  public int elementSize;
  
  public int longestStringSize;
  public int longestListSize;
	public int numberListExpansions;
	public int numberTableExpansions;
	public long numberHashLookups;
  public long totalStringLength;
  protected int threshold;

  /**
   * Shared scratch space for copying a String's chars; only valid under the instance lock, which
   * every caller takes.
   */
  private final char[] mBuffer = new char[MAX_STRING_SIZE];
  public Entry[][] keyTable;
  
  public PerfTimer mTimer;
  
	static public final int MAX_STRING_SIZE = 256;
  static private final boolean timeStrings = false;
  static private final boolean timeChars = false;
  static private final boolean doTiming = false;  
}
