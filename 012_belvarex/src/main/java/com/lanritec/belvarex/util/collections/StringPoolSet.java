/*
 * Pools strings so that equal character sequences map to one interned String instance, taking
 * input as a whole String, a String range or a char array range. Every public get and add funnels
 * into doLookup, which hashes the characters, finds a bucket in keyTable and scans that bucket's
 * entry array. With add set, a miss stores a new Entry, growing the bucket or the whole table as
 * needed; without it, a miss returns null. Strings longer than MAX_STRING_SIZE bypass the table
 * and go straight to String.intern. Counters such as elementSize and longestStringSize are updated
 * under the same lock that guards the table.
 */
package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.engine.factory.ThreadLocalCharArrayFactory;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.util.PerfTimer;

/**
 * doLookup and rehash are not synchronized themselves and depend on the synchronized public
 * methods holding the lock while they run.
 */
public class StringPoolSet
{
    public static final String COPYRIGHT = "Copyright (c) 2004  Example Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: StringPoolSet.java,v 1.12 2006/04/26 21:10:38 jdoe Exp $");

    private static final LogHelper oLog = new LogHelper(StringPoolSet.class);

    private final static int INITIAL_KEY_SIZE = 67;
    private final static int INITIAL_LIST_SIZE = 8;
    /**
     * The threshold is the bucket count times this factor, so the default 67 buckets allow 201
     * entries before a rehash, about three per bucket.
     */
    private final static float INITIAL_LOAD_FACTOR = 3.0f;

    public final static int MAX_STRING_SIZE = 256;

    private final static boolean timeStrings = false;
    private final static boolean timeChars = false;
    private final static boolean doTiming =
        StringPoolSet.timeStrings || StringPoolSet.timeChars || false;

    /**
     * Per-thread scratch buffers of MAX_STRING_SIZE chars; String keys are copied into one so
     * doLookup can work on a char array, and every acquire is paired with a release.
     */
    private static ThreadLocalCharArrayFactory gTLCA1
        = new ThreadLocalCharArrayFactory("StringPoolSet char[]",
                                          StringPoolSet.MAX_STRING_SIZE);

    /**
     * Each bucket is either null or an array of entries packed from index 0, so the first null
     * slot marks the end of the live entries.
     */
    public Entry[][] keyTable;

    public int elementSize;

    protected int threshold;

    /**
     * No pooled string is longer than this, so lookups can reject longer keys without hashing; it
     * never exceeds MAX_STRING_SIZE.
     */
    public int longestStringSize;
    /**
     * Holds the highest slot index ever filled in any bucket, not a count; -1 means nothing has
     * been stored.
     */
    public int longestListSize;

    public int numberListExpansions;
    public int numberTableExpansions;

    /**
     * Number of lookups performed against the hash table.
     **/
    public long numberHashLookups;

    public long totalStringLength;
    public PerfTimer mTimer;

    /**
     * Holds one pooled string, its hash, its length, a private char copy used for comparison, and
     * oddBound to split the comparison loop.
     */
    class Entry {
        int hash;
        int len;
        int oddBound;
        char[] text;
        String value;

        private Entry() { }

        Entry(char[] value, int offset, int count, int hashcode) {
            String newval = new String(value, offset, count).intern();
            hash = hashcode;
            len = newval.length();
            text = newval.toCharArray();
            this.value=newval;
            // oddBound is count rounded down to a multiple of ten, for example 23 gives 20 and 7
            // gives 0.
            this.oddBound = (count >= 10) ? count - (count % 10) : 0;
        }
    };

    public StringPoolSet() {
        this(INITIAL_KEY_SIZE, INITIAL_LOAD_FACTOR);
    }

    public StringPoolSet(int size) {
        this(size, INITIAL_LOAD_FACTOR);
    }

    public StringPoolSet(int size, float loadFactor)
    {
        if(size <= 0) {
            size = INITIAL_KEY_SIZE;
        }
        this.elementSize = 0;
        this.threshold = (int)(size * loadFactor);
        longestListSize = -1;
        longestStringSize = 0;
        numberListExpansions = 0;
        numberTableExpansions = 0;
        numberHashLookups = 0;
        totalStringLength = 0;
        this.keyTable = new Entry[size][];
    }

    public synchronized void clear()
    {
        elementSize = 0;
        longestListSize = -1;
        longestStringSize = 0;
        numberListExpansions = 0;
        numberTableExpansions = 0;
        numberHashLookups = 0;
        totalStringLength = 0;
        // The bucket count is kept, so the existing threshold still fits the new empty table.
        keyTable = new Entry[keyTable.length][];
    }

    public synchronized String get(String key)
    {
        int len = key.length();

        if (len <= 0) {      // key is a constant string "" or case of substring->""
            return "";
        } else if( len > MAX_STRING_SIZE ) {
            // Over-long keys are interned and returned even by a lookup, unlike the char-array and
            // range forms, which return null for them.
            return key.intern();
        }
        char[] buf = gTLCA1.acquire();
        key.getChars(0, len, buf, 0);
        // String.hashCode uses the same 31*h+c formula as doLookup's loop, so the precomputed hash
        // lands in the same bucket as a hash computed from chars.
        String result = doLookup(false, buf, 0, len, key.hashCode());
        gTLCA1.release(buf);
        return result;
    }

    public String get(String key, int beginidx)
    {
        return this.get(key, beginidx, key.length());
    }

    /**
     * beginidx is inclusive, endidx exclusive.
     */
    public synchronized String get(String key, int beginidx, int endidx)
    {
        int len = endidx - beginidx;    // Substring semantics: char beginidx is
        //                              inclusive, char endidx is exclusive

        if( len > 0 && len <= this.longestStringSize && this.elementSize != 0) {

            char[] buf = gTLCA1.acquire();
            key.getChars(beginidx, endidx, buf, 0);
            // A hash of 0 makes doLookup compute the hash from the copied range.
            String result = doLookup(false, buf, 0, len, 0);
            gTLCA1.release(buf);
            return result;
        }

        // An empty range, a range longer than any pooled string, or an empty pool gives null here,
        // rather than the "" that get(String) returns for an empty key.
        return null;
    }

    public synchronized String get(char[] value, int offset, int count)
    {
        return doLookup(false, value, offset, count, 0);
    }

    public synchronized String add(String key)
    {
        int len = key.length();

        if (len <= 0) {      // key is a constant string "" or case of substring->""
            return "";
        } else if( len > MAX_STRING_SIZE ) {
            return key.intern();
        }
        char[] buf = gTLCA1.acquire();
        key.getChars(0, len, buf, 0);
        String result = doLookup(true, buf, 0, len, key.hashCode());
        gTLCA1.release(buf);
        return result;
    }

    public String add(String key, int beginidx)
    {
        return this.add(key, beginidx, key.length());
    }

    public synchronized String add(String key, int beginidx, int endidx)
    {
        int len = endidx - beginidx;    // Substring semantics: char beginidx is
        //                              inclusive, char endidx is exclusive

        if( len <= 0 ) {
            // An empty or inverted range returns null, unlike add(String), which returns "" for an
            // empty key.
            return null;
        } else if ( len > MAX_STRING_SIZE ) {
            return key.substring(beginidx, endidx).intern();
        }

        char[] buf = gTLCA1.acquire();
        key.getChars(beginidx, endidx, buf, 0);
        String result = doLookup(true, buf, 0, len, 0);
        gTLCA1.release(buf);
        return result;
    }

    public synchronized String add(char[] value, int offset, int count)
    {
        // The Entry builds its String from a copy of the chars, so later changes to the caller's
        // array do not affect the pool.
        return doLookup(true, value, offset, count, 0);
    }

    private String doLookup(boolean add, char[] value, int offset, int count, int valueHash)
    {
        String newval = null;
        Entry currentKey;
        Entry[] newList;
        Entry[] currentList;

        try {
            // strings longer than MAX_STRING_SIZE are never pooled
            if (count > MAX_STRING_SIZE) {
                return add ? new String(value, offset, count).intern() : null;
            }

            // A lookup cannot succeed if the key is longer than every stored string or nothing is
            // stored, so it returns before hashing.
            if (!add &&
                (count > this.longestStringSize ||
                 this.elementSize == 0)) {
                return null;
            }

            this.numberHashLookups++;
            int hash = 0;

            // A zero valueHash means "compute it"; a key whose real hash is 0 is simply recomputed
            // to 0.
            if (valueHash != 0) {
                hash = valueHash;
            }  else {
                for (int i = 0 ; i < count ; i++)
                    hash = 31*hash + (int)value[offset + i];
            }

            // Masking the sign bit keeps the index non-negative, for example hash -5 becomes
            // 2147483643, which is 45 modulo 67.
            int index = (hash & 0x7FFFFFFF) % keyTable.length;

            if (((currentList = this.keyTable[index]) == null)) {
                if (!add) {
                    return null;
                }
                // Buckets are created lazily, and only when adding.
                currentList = this.keyTable[index] = new Entry[INITIAL_LIST_SIZE];
            }

            for (int idx = 0; idx < currentList.length; idx++) {
                if((currentKey = currentList[idx]) != null) {
                    if ((currentKey.len == count) && (currentKey.hash == hash)) {

                        // Only entries with matching length and hash are compared, from the last
                        // char down; with count 23, indices 22 to 20 are checked singly, then 19
                        // to 10 and 9 to 0 in unrolled groups of ten.
                        int inPos = count - 1;
                        int oddBound = currentKey.oddBound;

                        // compare the chars above the last multiple of ten one at a time
                        while (inPos >= oddBound && currentKey.text[inPos] == value[offset + inPos]) {
                            inPos--;
                        }

                        if (inPos < oddBound) {
                            // 10-way unroll of contents check for the remaining chars
                            for (;;) {
                                // Every char matched, so the existing pooled instance is returned.
                                if (inPos < 0) {
                                    return currentKey.value;
                                }
                                // inPos is decremented before the right side is evaluated, so the
                                // +1 addresses the same index as the left side.
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                                if (currentKey.text[inPos--] != value[offset+inPos+1]) break;
                            }
                        }
                    }
                } else {
                    // Because entries are packed, the first null slot means the key is absent from
                    // this bucket.
                    if (!add) {
                        return null;
                    }
                    newval = (currentKey = new Entry(value,offset,count, hash)).value;
                    currentList[idx] = currentKey;
                    if(this.longestListSize < idx) {
                        this.longestListSize = idx;
                    }
                    break;
                }

            }

            // A lookup that scanned a full bucket without a match ends here.
            if (!add) {
                return null;
            }

            // Every slot was occupied and none matched, so the bucket doubles, for example 8 to
            // 16, and the entry goes into the first new slot, index 8.
            if (newval == null) {
                int idx = currentList.length;
                newList = new Entry[idx*2];
                System.arraycopy(currentList, 0, newList, 0, idx);
                this.keyTable[index] = newList;
                newval = (currentKey = new Entry(value, offset, count, hash)).value;
                newList[idx] = currentKey;
                this.numberListExpansions++;
                if (this.longestListSize < idx) {
                    this.longestListSize = idx;
                }
            }

            int newlen = newval.length();
            if(this.longestStringSize < newlen) {
                this.longestStringSize = newlen;
            }

            this.totalStringLength += newlen;
            // A rehash happens once the count passes threshold, for example on the 202nd string
            // with default settings.
            if (++this.elementSize > this.threshold) {
                rehash();
            }


            return newval;
        }  finally {
        }
    }


    private void rehash()
    {
        // The new table doubles the buckets, but its threshold uses INITIAL_LOAD_FACTOR whatever
        // factor this pool was built with.
        StringPoolSet newHashtable = new StringPoolSet(this.keyTable.length*2);

        for (int index = 0; index < keyTable.length; index++) {
            Entry[] currentList = keyTable[index];
            if (currentList != null) {
                for (int idx = 0; idx < currentList.length; idx++) {
                    Entry currentKey;
                    if ((currentKey = currentList[idx]) == null) {
                        break;
                    }
                    // Re-adding the stored value rebuilds its entry in the new table; the string
                    // is already interned and within the size limit, so the same instance is kept.
                    newHashtable.add(currentKey.value);
                }
            }
        }

        //transfer information
        this.keyTable = newHashtable.keyTable;
        // elementSize and totalStringLength stay as they are because the same strings were
        // reinserted; the list statistics come from the rebuilt table.
        this.threshold = newHashtable.threshold;

        this.numberTableExpansions++;
        this.numberListExpansions += newHashtable.numberListExpansions;
        this.longestListSize = newHashtable.longestListSize;
        this.longestStringSize = newHashtable.longestStringSize;
    }

    /**
     * Return the number of unique strings in the pool
     * @return int
     */
    public int size() {
        return this.elementSize;
    }

    public synchronized CpuTimer getTimingData() {
        // Returns null when mTimer is unset.
        return( this.mTimer != null ? this.mTimer.getDeltaTime().copy() : null );
    }

    public synchronized void getContents(ListOfObject strings, ListOfInt hash, ListOfInt buckets)
    {
        boolean haveList = false;

        if (strings != null) {
            haveList = true;
            // Each list is only appended to; capacity is reserved for one more item per pooled
            // string.
            strings.ensureCapacity(strings.size() + elementSize);
        }

        if (hash != null) {
            haveList = true;
            hash.ensureCapacity(hash.size() + elementSize);
        }

        if (buckets != null) {
            haveList = true;
            buckets.ensureCapacity(buckets.size() + elementSize);
        }

        // With no lists requested, the table is not scanned.
        if (!haveList)
            return;

        for (int index = 0; index < keyTable.length; index++) {
            Entry[] currentList = keyTable[index];
            if (currentList != null) {
                for (int idx = 0; idx < currentList.length; idx++) {
                    Entry currentKey = currentList[idx];
                    if (currentKey == null)
                        break;
                    if (strings != null)
                        strings.add(currentKey.value);
                    if (hash != null)
                        hash.add(currentKey.hash);
                    // The three lists stay parallel: the nth item of each describes the same
                    // entry, and buckets records its keyTable index.
                    if (buckets != null)
                        buckets.add(index);
                }
            }
        }


    }


}
