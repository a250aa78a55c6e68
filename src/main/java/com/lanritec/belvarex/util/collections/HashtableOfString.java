package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Open-addressing table of String keys to Object values, with collisions linked through nextHash.
 * Null keys are never stored; get, put and remove return null for them.
 */
public class HashtableOfString
{
  /**
   * Version information
   */
  public static final String VERSION = ModuleVersion.register("$Id: HashtableOfString.java,v 1.4 2006/06/09 15:16:28 jdoe Exp $");

  /**
   * This factor determines how big the hashtable is. The higher this is,
   *   the bigger the hashtable and the less cluchiness you get. As this
   *   number grows you get less collisions but you waste a more space.
   */
  protected static final float DEFAULT_EXTRA = 1.75F;
  /**
   * In case no default size is supplied, allocate a default size
   */
  protected static final int DEFAULT_ALLOCATION = 13;  // Prime number, yeah!

  /**
   * <I>keyTable</I> is the array of keys.
   * Its a touch more efficient in both space and time to access the keys
   *   directly
   */
  public String[] keyTable;

  /**
   * <I>valueTable</I> is the table where values are stored.
   * Its a touch more efficient in both space and time to access the values
   *   directly
   */
  public Object[] valueTable;

  /**
   * <i>origHash</i> is an array of the hash codes of the objects stored in
   *   the table. When we do an <i>add</i> operation, we store the original
   *   hash and use the copy on a <i>contains</i> so we don't have to do
   *   the full back and forth when we keep hitting the same key and we keep
   *   missing.
   */
  protected int[] origHash;

  /**
   * <I>nextHash</I> is the array of pointers. This is only used when
   *   collisions occur. We store an index to the next spot that is
   *   associated with this one. That way, when we do an add, we have 
   *   a place in advance where we can look for available spots.
   */
  protected int[] nextHash;

  /**
   * <I>elementSize</I> is the number of elements currently in the table.
   *   This is usually the number added minus the number deleted
   */
  protected int elementSize;

  /**
   * <I>loadfactor</I> is the ratio of the table size to the threshold,
   *   i.e. how much extra room is allocated beyond the number of elements.
   */
  protected float loadFactor;

  /**
   * <I>threshold</I> is the number of element we can add so that if
   *   we go beyond this, then we need to double the size.
   */
  protected int threshold;

  /**
   * Constructor
   */
  public HashtableOfString()
  {
    init( DEFAULT_ALLOCATION, DEFAULT_EXTRA );
  }

  /**
   * Constructor
   * @param maxElements
   */
  public HashtableOfString( int maxElements )
  {
    init( maxElements, DEFAULT_EXTRA );
  }

  /**
   * Does nothing in this class.
   */
  public void setFactory( Object factory )
  {
    
  }

  /**
   * Acquire a chunk of memory
   * @param size
   * @return the chunk of memory
   */
  protected String[] acquireStringArray( int size )
  {
    return new String[size];
  }

  /**
   * Acquire a chunk of memory
   * @param size
   * @return the chunk of memory
   */
  protected Object[] acquireObjectArray( int size )
  {
    return new Object[size];
  }

  /**
   * Acquire a chunk of memory
   * @param size
   * @return the chunk of memory
   */
  protected int[] acquireIntArray( int size )
  {
    return new int[size];
  }

  /**
   * Release a chunk of memory; does nothing in this class
   * @param p_aryArray
   */
  protected void release( Object[] p_aryArray )
  {
    
  }

  /**
   * Release a chunk of memory; does nothing in this class
   * @param p_aryArray
   */
  protected void release( int[] p_aryArray )
  {
    
  }
  
  /**
   * <I>initialSize</I> is an estimated number of objects in the table,
   *   but it need not be precise.
   * <I>extra</I> is the extra number over and above the initial size
   *   which will be allocated for the table. This should be calibrated
   *   to allow space for cluchiness.
   */
  private void init( int initialSize, float extra )
  {
    // threshold is the element count that triggers a rehash; the arrays are sized larger by the
    // load factor.
    this.threshold = initialSize;
    this.loadFactor = extra;

    elementSize = 0;   // Number of elements in the table

    // Example: 13 * 1.75 = 22.75, truncated to 22 slots. With an initial size of 0 or 1 the
    // product equals the threshold, so one slot is added.
    int extraRoom = (int)(( initialSize * loadFactor ));
    if( threshold == extraRoom ) 
    { // Make sure the table is larger than the threshold
      extraRoom++;
    }

    keyTable = acquireStringArray( extraRoom + 0 );
    valueTable = acquireObjectArray( extraRoom + 0 );
    origHash = acquireIntArray( extraRoom + 0 );
    nextHash = acquireIntArray( extraRoom + 0 );


    // -1 in nextHash marks a free slot, and put relies on it to find room. -1 in origHash never
    // equals a real hash, which is never negative.
    int i = extraRoom;
    while( --i >= 0 )
    {
      nextHash[i] = origHash[i] = -1;
    }
  }

  /**
   * Called by put to bump the size of the
   *   table whenever a threshold is reached.
   */
  private void rehash()
  {
    // Only the key and value arrays survive init; the entries are then re-put into the new arrays
    // sized from elementSize.
    String[] oldKeyTable = keyTable;
    Object[] oldValueTable = valueTable;

    release( origHash );
    release( nextHash );

    // init resets elementSize to 0, and each put below counts the entry again. Example: 14 entries
    // give a threshold of 28 and 49 slots.
    init( elementSize * 2, loadFactor );

    int i = oldKeyTable.length;
    String currentKey;
    while( --i >= 0 )
    {
      if( (currentKey = oldKeyTable[i]) != null )
      {
        put( currentKey, oldValueTable[i] );
      }
    }

    release( oldKeyTable );
    release( oldValueTable );
  }

  /**
   * Erase all entries from the table
   */
  public void clear()
  {
    release( origHash );
    release( nextHash );
    release( keyTable );
    release( valueTable );

    init( DEFAULT_ALLOCATION, DEFAULT_EXTRA );
  }

  /**
   * Compute the hash code of the KEY so that it can be stored in the table
   *   so that we avoid the dreaded set to set key compare on searches
   *   NOTE: In the absence of a better scheme, we just do the Java +
   *   Modulo scheme.
   */
  protected int computeHash( String key )
  {
    if( key == null )
    { // If you want to allow these in there, you gotta fix stuff
      return -1;
    }
    // A negative hash stays negative when negated if it is Integer.MIN_VALUE; the Math.abs of the
    // remainder keeps the index in range.
    int hash = key.hashCode();
    hash = hash < 0 ? -hash : hash;
    return Math.abs( hash % keyTable.length );
  }

  /**
   * Determine if an ID is contained in the table
   */
  public boolean containsKey( String key )
  {
    return( get( key ) != null );
  }

  /**
   * Return the value stored for an ID, or null
   */
  public Object get( String key )
  {
  if( key == null )
  {
    return null;
  }

    int index, originalHash;
    String currentKey;
    index = originalHash = computeHash( key );

    // An empty home slot means the key is absent. A slot whose nextHash equals itself ends the
    // chain.
    while( ((currentKey = keyTable[index]) != null) )
    {
      // The stored hash is compared first, so equals runs only for entries that share the home
      // index.
      if( ( origHash[index] == originalHash ) &&
            currentKey.equals( key )
        )
      {
        return valueTable[index];
      }

      // This is not in this chain
      if( nextHash[index] == index )
      {
        break;
      }
      index = nextHash[index];
    }

    return null;
  }

  /**
   * Add the pair to the table.
   */
  public Object put( String key, Object value )
  {
    if( key == null )
    {  // Can't accept null key
       return null;
    }

    int index, originalHash, last;
    index = originalHash = computeHash( key );
    last = index;

    // nextHash of -1 means the slot is free. The loop follows the chain from the home slot,
    // replacing the value if the key is already there.
    while( ( nextHash[index] != -1 ) )
    { // While we are still collision bound
      if( ( origHash[index] == originalHash ) &&
          key.equals( keyTable[index] )
        )
      { // Replace an old value
        valueTable[index] = value;
        return value;
      }
    
      // the hash of this hash is the index
      if( nextHash[index] == index )
      { // This is the end of the chain
        // So we need to find a free spot to chain in
        int oldIndex = index;
        // This is a linear scan from the chain end for a free slot, wrapping at the table length.
        // It throws only after coming back to the start, so a full table fails rather than looping
        // forever.
        while( true )
        {
          index++;  // Move to the next position
          index = ( index % keyTable.length );
          if( nextHash[index] == -1 )
          {
            break;
          }
          if( index == oldIndex )
          {
            throw new RuntimeException( "HashtableOfString is full" );
          }
        }
        break;  // This is safe
      }
      // last trails index, so the new slot can be linked after the current end of the chain.
      last = index = nextHash[index];
    }


    // OK, found a spot to throw in the key/value pair
    origHash[index] = originalHash;
    // When the home slot itself was free, last equals index, so the slot links to itself as a
    // one-element chain.
    nextHash[last] = index;  // Chain me into the last guys nextHash reference
    nextHash[index] = index; // Mark me as the "end"
    keyTable[index] = key;
    valueTable[index] = value;
    elementSize++; // One more element in the table
    // The table grows only after the insert, once the count passes the threshold. The table has
    // more slots than the threshold, so a free slot still exists before this check.
    if( elementSize > threshold )
    { // Time to grow ?
      rehash();
    }
    return value;
  }

  /**
   * Remove an ID (and its associate object) from the table
   *   does not throw an exception is the ID is not in the table
   */
  public Object remove( String key )
  {
    if( key == null )
    { // Don't accept null keys
      return null;
    }

    int index, originalHash;
    String currentKey;

    // initialize
    index = originalHash = computeHash( key );
  
    while( ((currentKey = keyTable[index]) != null) )
    {
      if( ( origHash[index] == originalHash ) &&
            currentKey.equals( key )
        )
      { // YES !!, we found it
        Object result = valueTable[index];

        // Removing moves later chain elements into the freed slot, so every chain stays contiguous
        // from its home slot. An empty slot inside a chain would end lookups early.
        if( nextHash[index] == index )
        { // I'm the last one in this chain
          // The element pointing to me, if any, now ends the chain
          for( int p = nextHash.length - 1; p >= 0; p-- )
          {
            if( ( p != index ) && ( nextHash[p] == index ) )
            {
              nextHash[p] = p;
            }
          }
          nextHash[index] = -1;  // Erase me
          origHash[index] = -1;
          keyTable[index] = null;
          valueTable[index] = null;
        }
        else
        { // Other folks in this chain
          // So we should move later members of the chain
          // to the old position and relink
          int last = index;
          int prev = -1;
          // This walks to the tail, keeping prev as the element before it. prev stays -1 only if
          // the chain ends at index, which the branch above has already handled.
          while( ( last >= 0 ) )
          {
            if( last == nextHash[last] )
            { // This is the last element
              break;  // We found the last elem
            }
            prev = last;
            last = nextHash[last];
          }

          // This is a little integrity check
          if( ( last < 0 ) ||
              ( last != nextHash[prev] ) )
          { // This should never ever happen
            throw new RuntimeException( 
                          "Structural integrity check failed" +
                          " [ index: " + index +
                          ",  last: " + last + "]"
                        );
          }

          // Move each later element whose home slot leads to the hole into it, so it stays
          // reachable from its home; the slot it leaves becomes the new hole.
          int hole = index;
          for( int j = index; nextHash[j] != j; )
          {
            j = nextHash[j];
            if( reaches( origHash[j], hole ) )
            {
              origHash[hole] = origHash[j];
              keyTable[hole] = keyTable[j];
              valueTable[hole] = valueTable[j];
              hole = j;
            }
          }

          // Unlink the final hole from the element pointing to it
          int after = nextHash[hole];
          for( int p = nextHash.length - 1; p >= 0; p-- )
          {
            if( ( p != hole ) && ( nextHash[p] == hole ) )
            {
              nextHash[p] = ( after == hole ) ? p : after;
            }
          }

          // Delete the extra unused position
          nextHash[hole] = -1;  // Erase me
          origHash[hole] = -1;
          keyTable[hole] = null;
          valueTable[hole] = null;
        }
        elementSize--; // One less element in the table
        return result;
      }

      // This is not in this chain
      if( nextHash[index] == index )
      {
        break;
      }
      index = nextHash[index];
    }
    // Not in the table
    return null;
  }

  /**
   * Answer whether following the chain from the given slot reaches the target slot
   */
  private boolean reaches( int aFrom, int aTarget )
  {
    while( ( aFrom != aTarget ) && ( nextHash[aFrom] != aFrom ) )
    {
      aFrom = nextHash[aFrom];
    }
    return aFrom == aTarget;
  }

  /**
   * Return the number of elements in the table
   */
  public int size()
  {
    return this.elementSize;
  }

  /**
   * Return the string version of the object
   */
  public String toString()
  {
    // One line per slot: index, next link, stored hash, key and value. Free slots show -1 and
    // null.
    String s = "";
    int length = valueTable.length;
    for( int i=0; i < length; i++ )
    {
      s += "" + i + ": (" + nextHash[i] + " | " + origHash[i] + ") - '" + keyTable[i] + "' == '" + valueTable[i] + "'\n";
    }
    return s;
  }

  /**
   * Dump the object to System.out
   */
  public void dump()
  {
    System.out.println( toString() );
    System.out.println();
  }

  /**
   * Main method.
   */
  public static void main( String[] argv )
  {
    String[] key = new String[40];
    String[] val = new String[40];

    key[0] = "zero"; val[0] = "This is Zero";
    key[1] = "one"; val[1] = "This is One";
    key[2] = "two"; val[2] = "This is Two";
    key[3] = "three"; val[3] = "This is Three";
    key[4] = "four"; val[4] = "This is Four";
    key[5] = "five"; val[5] = "This is Five";
    key[6] = "six"; val[6] = "This is Six";
    key[7] = "seven"; val[7] = "This is Seven";
    key[8] = "eight"; val[8] = "This is Eight";
    key[9] = "nine"; val[9] = "This is Nine";
    key[10] = "ten"; val[10] = "This is Ten";
    key[11] = "eleven"; val[11] = "This is Eleven";
    key[12] = "twelve"; val[12] = "This is Twelve";
    key[13] = "thirteen"; val[13] = "This is Thirteen";
    key[14] = "fourteen"; val[14] = "This is Fourteen";
    key[15] = "fifteen"; val[15] = "This is Fifteen";
    key[16] = "sixteen"; val[16] = "This is Sixteen";
    key[17] = "seventeen"; val[17] = "This is Seventeen";
    key[18] = "eighteen"; val[18] = "This is Eighteen";
    key[19] = "ninteen"; val[19] = "This is Ninteen";
    key[20] = "twenty"; val[20] = "This is Twenty";
    key[21] = "twentyone"; val[21] = "This is TwentyOne";
    key[22] = "twentytwo"; val[22] = "This is TwentyTwo";
    key[23] = "twentythree"; val[23] = "This is TwentyThree";
    key[24] = "twentyfour"; val[24] = "This is TwentyFour";
    key[25] = "twentyfive"; val[25] = "This is TwentyFive";
    key[26] = "twentysix"; val[26] = "This is TwentySix";
    key[27] = "twentyseven"; val[27] = "This is TwentySeven";
    key[28] = "twentyeight"; val[28] = "This is TwentyEight";
    key[29] = "twentynine"; val[29] = "This is TwentyNine";
    key[30] = "thirty"; val[30] = "This is Thirty";
    key[31] = "thirtyone"; val[31] = "This is ThirtyOne";
    key[32] = "thirtytwo"; val[32] = "This is ThirtyTwo";
    key[33] = "thirtythree"; val[33] = "This is ThirtyThree";
    key[34] = "thirtyfour"; val[34] = "This is ThirtyFour";
    key[35] = "thirtyfive"; val[35] = "This is ThirtyFive";
    key[36] = "thirtysix"; val[36] = "This is ThirtySix";
    key[37] = "thirtyseven"; val[37] = "This is ThirtySeven";
    key[38] = "thirtyeight"; val[38] = "This is ThirtyEight";
    key[39] = "thirtynine"; val[39] = "This is ThirtyNine";

    // This exercises add, lookup over several sizes, removal of every third key, and a timing
    // loop. The fail flag is never reported.
    HashtableOfString test = new HashtableOfString();

    // 1. ADD tests
    int i;
    for( i=0; i < key.length/2; )
    {
      test.put( key[i], val[i] );
      i++;
    }
    boolean fail = false;
    for( i=key.length/2; i < key.length; )
    {
      if( test.containsKey( key[i] ) )
      {
        fail = true;
      }
      i++;
    }
    if( !fail )
    { // OK add works
      fail = false;
    }

// 2. Test Different Sized Hashtables
    int size;
    // Sizes 1, 6, 11 and so on each force repeated rehashes while the 40 keys are added.
    for( size = 1; size < 100; size += 5 )
    {
      test = new HashtableOfString( size );
      for( i=0; i < key.length; i++ )
      {
        test.put( key[i], val[i] );
      }
      for( i=0; i < key.length; i++ )
      {
        // With &&, get is reached only for a key that is absent. Its null result would then throw.
        if( !test.containsKey( key[i] ) &&
            !(test.get( key[i] ).equals( val[i] ))
          )
        {
          fail = true;
        }
      }
    }

    // 3. Remove tests
    test = new HashtableOfString( 40 );
    for( i=0; i < key.length; i++ )
    {
      test.put( key[i], val[i] );
    }
    for( i=0; i < key.length; i += 3 )
    {
      test.remove( key[i] );
    }

    fail = false;
    for( i=0; i < key.length; i++ )
    {
      if( test.containsKey( key[i] ) )
      {
        if( !(test.get( key[i] ).equals( val[i] )) )
        {
          fail = true;
        }
      }
      else
      {
        // Every third key (i % 3 == 0) was removed; every other key must still be present.
        if( (i%3) != 0 )
        { // Shouldn't be in here
          fail = true;
        }
      }
    }
    // 4. Lookup loop
    int j,k;
    for( j=0; j < 1000; j++ )
    {
      for( k=0; k < 1000; k++ )
      {
        for( i=0; i < key.length; i++ )
        {
          test.get( key[i] );
        }
      }
    }
  }
}
