package com.lanritec.belvarex.exec.internal.util.collections;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Open-addressed string table: each slot holds one entry, and entries whose hashes share a home
 * slot are linked through nextHash.
 */
public class HashtableOfString
{

private static final String VERSION = ModuleVersion.register("$Id: HashtableOfString.java 99841 2014-07-31 16:59:29Z JohnSample $");

   /**
    * Slot arrays are sized to capacity times this factor, so some slots stay free beyond the
    * threshold.
    */
   protected final static float DEFAULT_EXTRA = 1.75f;
   protected final static int   DEFAULT_ALLOCATION = 13;

   public String[]              keyTable;
   public Object[]              valueTable;

   /**
    * origHash holds each entry's home slot, or -1 for an empty slot. Entries from different home
    * slots can share a chain, so lookups compare this value as well as the key.
    */
   protected int[]              origHash;
   /**
    * nextHash holds the next slot in the chain. -1 marks an empty slot, and a slot that points to
    * itself ends its chain.
    */
   protected int[]              nextHash;
   protected int                elementSize;
   protected float              loadFactor;
   protected int                threshold;


   // No-op.
   public void setFactory(Object aFactory)
      {
      }

   // This is part of the "factory" interface.
   protected String[] acquireStringArray(int aSize)
      {
      return new String[aSize];
      }

   // This is part of the "factory" interface.
   protected Object[] acquireObjectArray(int aSize)
      {
      return new Object[aSize];
      }

   // This is part of the "factory" interface.
   protected int[] acquireIntArray(int aSize)
      {
      return new int[aSize];
      }

   // This is part of the "factory" interface.
   protected void release(Object[] aArray)
      {
      }

   // This is part of the "factory" interface. 
   protected void release(int[] aArray)
      {
      }
      
   /**
    * Resets the count and allocates fresh arrays. threshold is the entry count that triggers
    * rehash, and the arrays are larger by the extra factor.
    */
   private void init(int aSize, float aExtra)
      {
      int extraRoom;

      threshold = aSize;
      loadFactor = aExtra;
      elementSize = 0;

      // The default is 13 * 1.75 = 22.75, which truncates to 22 slots.
      extraRoom = (int) ((float) aSize * loadFactor);

      // A small size can leave no spare room, for example 1 * 1.75 truncates to 1, or 0 stays 0.
      // One slot is added so the probe in put can still find a free place.
      if (threshold == extraRoom)
         extraRoom += 1;

      // Note: If the acquired arrays were not sufficiently zeroed
      // (or the origHash array is not zeroed), there's a serious problem.
      // The valueTable/keyTable arrays must have null entries to
      // ensure that we detect the end of our linked list properly.
      keyTable = acquireStringArray(extraRoom);
      valueTable = acquireObjectArray(extraRoom);

      origHash = acquireIntArray(extraRoom);
      nextHash = acquireIntArray(extraRoom);

      // Every slot starts marked empty (-1); get and put rely on this marker to find free slots
      // and chain ends.
      for (int i = extraRoom - 1; i >= 0; i--)
         origHash[i] = nextHash[i] = -1;
      }

   /**
    * Grows the table to twice the current entry count and reinserts every old key. init resets
    * elementSize to 0, so put counts the entries again.
    */
   private void rehash()
      {
      String[] oldKeys;
      Object[] oldValues;
      String currentKey;

      oldKeys = keyTable;
      oldValues = valueTable;

      release(origHash);
      release(nextHash);
      //do not release key or value tables as they are used below

      init(elementSize*2, loadFactor);
      
      // Entries are taken straight from the old key array, so chain order is not preserved; each
      // key is rehashed against the new length.
      for (int i = oldKeys.length; --i >= 0;)
      // copy elements in chains
         if ((currentKey = oldKeys[i]) != null)
            put(currentKey, oldValues[i]);
            
            
      release(oldKeys);
      release(oldValues);
      }

   public HashtableOfString()
      {
      super();
      init(DEFAULT_ALLOCATION, DEFAULT_EXTRA);
      }

  /**
   * The capacity is given as aSize. 
   * Load factor is DEFAULT_EXTRA.
   * @param aSize Specifies the initial capacity.
   */
   public HashtableOfString(int aSize)
      {
      super();
      init(aSize, DEFAULT_EXTRA);
      }

   /**
    * Discards all entries and returns to the default allocation, not to the capacity given at
    * construction.
    */
   public void clear()
      {
      // use release methods to return objects to pools.
      release(origHash);
      release(nextHash);
      release(keyTable);
      release(valueTable);
      // allocate new arrays
      init(DEFAULT_ALLOCATION, DEFAULT_EXTRA);
      }

   /**
    * Maps a key to its home slot in the range 0 to keyTable.length - 1, or to -1 for a null key.
    */
   protected int computeHash(String aKey)
      {
      int rVal;
      if (aKey == null)
         {
         rVal = -1; // cannot map a null key
         }
      else
         {
         rVal = aKey.hashCode();
         rVal = (rVal < 0) ? -rVal : rVal;
         rVal = rVal % keyTable.length;
         }
      return rVal;
      }

   /**
    * A key mapped to a null value reports as absent.
    */
   public boolean containsKey(String aKey)
      {
      return this.get(aKey) != null;
      }

   public Object get(String aKey)
      {
      String currentKey;
      int index, rootindex;

      if (aKey == null)
         return null;

      index = computeHash(aKey);
      rootindex = index;
      // The walk starts at the home slot and follows nextHash. A null key slot or a self-link ends
      // the search.
      while ((currentKey = keyTable[index]) != null)
         {
         if ((origHash[index] == rootindex) && currentKey.equals(aKey))
            return valueTable[index];
         if (nextHash[index] == index)
            // no more entries
            return null; // no value found
         index = nextHash[index];
         }

      return null; // no value found
      }

   /**
    * Returns aValue, not the previous value. A null key is ignored and returns null.
    */
   public Object put(String aKey, Object aValue)
      {
      int index, rootindex, linkindex;

      if (aKey == null)
         return null;

      // Compute the hashing key
      index = computeHash(aKey);
      rootindex = index;
      linkindex = index;
      // A home slot that is already empty is used directly; since linkindex equals index there,
      // the new node links to itself.
      while (nextHash[index] != -1)
         {
         // already exists
         if ((origHash[index] == rootindex) && aKey.equals(keyTable[index]))
            {
            valueTable[index] = aValue;
            return aValue;
            }
         // last element of equal elements
         if (nextHash[index] == index)
            {
            do
               {
               // At the chain end, the probe scans forward with wraparound for any empty slot. If
               // it comes back to the chain tail, no slot is free.
               index = ((index + 1) % keyTable.length); // look for an empty spot
               }
            while ((nextHash[index] != -1) && (index != linkindex));

            if (index == linkindex)
               throw new RuntimeException("HashtableOfString is full");
            // break as soon as we find a place to insert it in our chain
            break;
            }
         index = nextHash[index];
         linkindex = index;
         }

      origHash[index] = rootindex; // put this hash key in our origHash bin
      // The old chain tail is linked forward to the new node, and the new node becomes the
      // terminator.
      nextHash[linkindex] = index; // link last entry in this chain to this node
      nextHash[index] = index; // null terminate our chain
      keyTable[index] = aKey; // place this key in the key table
      valueTable[index] = aValue; // and this value
      // The count goes past threshold only after the insert, so a rehash always runs with the new
      // entry already in place.
      if (++elementSize > threshold)
         rehash();
      return aValue;
      }

   /**
    * Returns the removed value or null. Slots are kept compact by moving later chain nodes into
    * the freed slot, so no empty hole is left mid-chain.
    */
   public Object remove(String aKey)
      {
      String currentKey;
      int index, rootindex, last, prev;

      if (aKey == null)
         return null;

      index = computeHash(aKey);
      rootindex = index;
      while ((currentKey = keyTable[index]) != null)
         {
         if ((origHash[index] == rootindex) && currentKey.equals(aKey))
            {
            //found the entry
            Object rVal;
            rVal = valueTable[index];
            if (nextHash[index] == index)
               {
               // This is the only entry in this bin, remove this node;
               // the node pointing to it, if any, now ends the chain.
               for (int p = nextHash.length - 1; p >= 0; p--)
                  {
                  if ((p != index) && (nextHash[p] == index))
                     nextHash[p] = p;
                  }
               nextHash[index] = -1;
               origHash[index] = -1;
               keyTable[index] = null;
               valueTable[index] = null;
               }
            else
               {
               // This node is a link in a chain; check the chain's
               // structure first.
               // Find last node in this chain
               last = index;
               prev = -1;
               // Walks to the node that links to itself, tracking the node before it.
               while ((last >= 0) && (last != nextHash[last]))
                  {
                  prev = last;
                  last = nextHash[last];
                  }
               if ((last < 0) || (last != nextHash[prev]))
                  {
                  // Probably means that our prev->entry link structure is not coherent
                  throw new RuntimeException("Structural integrity check failed [ index: " + index + ",  last: " + last + "]");
                  }
               // Move each later node whose home slot leads to the hole
               // into it, so it stays reachable from its home; the slot
               // it leaves becomes the new hole.
               int hole = index;
               for (int j = index; nextHash[j] != j;)
                  {
                  j = nextHash[j];
                  if (reaches(origHash[j], hole))
                     {
                     origHash[hole] = origHash[j];
                     keyTable[hole] = keyTable[j];
                     valueTable[hole] = valueTable[j];
                     hole = j;
                     }
                  }
               // Unlink the final hole from the node pointing to it
               // and null it out.
               int after = nextHash[hole];
               for (int p = nextHash.length - 1; p >= 0; p--)
                  {
                  if ((p != hole) && (nextHash[p] == hole))
                     nextHash[p] = (after == hole) ? p : after;
                  }
               nextHash[hole] = -1;
               origHash[hole] = -1;
               keyTable[hole] = null;
               valueTable[hole] = null;
               // and finally, we're done.
               }
            elementSize--;
            return rVal;
            }
         if (nextHash[index] == index)
            // no more entries
            return null; // no value found
         // Step to next node in this chain
         index = nextHash[index];
         }

      return null; // no value found
      }

   /**
    * Answers whether following the chain from the given slot reaches the target slot.
    */
   private boolean reaches(int aFrom, int aTarget)
      {
      while ((aFrom != aTarget) && (nextHash[aFrom] != aFrom))
         aFrom = nextHash[aFrom];
      return aFrom == aTarget;
      }

   public int size()
      {
      return elementSize;
      }

   /**
    * Debug listing of every slot, including empty ones, showing the next link, the home slot, the
    * key and the value.
    */
   public String toString()
      {
      String s = "";
      int length = valueTable.length;
      for (int i = 0; i < length; i++)
         s += i + ": (" + nextHash[i] + " | " + origHash[i] + ") - '" + keyTable[i] + "' == '" + valueTable[i] + "'\n";
      return s;
      }

   public void dump()
      {
      System.out.println(toString());
      System.out.println();
      }

   public static void main(String[] args)
      {
      String[] key = new String[40];
      String[] val = new String[40];
      HashtableOfString test;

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

      // Now do the real basic test of contains, put, get, and remove - none of this rehash stuff
      test = new HashtableOfString();

      // first test basic functionality
      for (int i = 0; i < (key.length / 2); i++)
         {
         test.put(key[i], val[i]);
         }
      // this one does a containsKey() - make sure it doesn't contain it...
      boolean failed = false;
      for (int i = (key.length / 2); i < key.length; i++)
         {
         if (test.containsKey(key[i]))
            {
            failed = true;
            }
         }
      if (!failed)
         failed = false;

      // Now test constructors and rehashing capabilities
      for (int capacity = 1; capacity < 100; capacity += 5)
         {
         test = new HashtableOfString(capacity);
         for (int i = 0; i < key.length; i++)
            test.put(key[i], val[i]);

         // this one does a get()-should always work!
         for (int i = 0; i < key.length; i++)
            {
            if (!test.containsKey(key[i]))
               if (!test.get(key[i]).equals(val[i]))
                  {
                  failed = true;
                  }
            }
         }

      // finally, do a remove check
      test = new HashtableOfString(40);
      for (int i = 0; i < key.length; i++)
         {
         test.put(key[i], val[i]);
         }
      // remove every third entry
      for (int i = 0; i < key.length; i += 3)
         {
         test.remove(key[i]);
         }
      failed = false;
      //all the non-removed entries should still be there
      for (int i = 0; i < key.length; i++)
         {
         if (test.containsKey(key[i]))
            {
            if (!test.get(key[i]).equals(val[i]))
               failed = true;
            }
         else if (i % 3 != 0)
            failed = true;
         }
      // use this loop for speed tests
      for (int j = 0; j < 1000; j++)
         {
         for (int i1 = 0; i1 < 1000; i1++)
            {
            for (int i2 = 0; i2 < key.length; i2++)
               test.get(key[i2]);

            }
         }
      }
}
