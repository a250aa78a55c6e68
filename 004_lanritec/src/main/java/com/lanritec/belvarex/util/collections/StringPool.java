package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.lang.reflect.Method;

public class StringPool {
    public static final String COPYRIGHT 
    	= "Copyright (c) 2004  Example Software Corp.";

    public static final String VERSION =
        ModuleVersion.register("$Id: StringPool.java,v 1.14 2006/11/01 22:42:51 jdoe Exp $");

    private static final LogHelper oLog =
    	new LogHelper(StringPool.class);

    /**
     * Called once from the static block; it fills every length/letter slot, so gPoolSets never
     * holds null after class initialization.
     */
    public static void pzInitializeSelf() {
        for (int idx=0; idx<gPoolLengths.length; ++idx) {
            for (int j=0; j<SUBPOOL_SIZE; ++j) {
                gPoolSets[idx][j] = new StringPoolSet(gPoolSizes[idx]);
            }
        }
        final Method method 
        	= ShutdownHandlerRegistry.getHandlerMethod(StringPool.class, "clear");
        // Registers clear() so the pools and counters are emptied at shutdown.
        ShutdownHandlerRegistry.register(method, null, "pzInitializeSelf");
        gTrackUse =
            Settings.getAsBoolean("collections/stringpool/detailedcounters", false);
        if (gTrackUse) {
            oLog.infoForced(
                "StringPool detailed counters activated.  This may negatively impact system scalability.  To disable, use prconfig setting: " +
                "<env name=\"collections/StringPool/DetailedCounters\" value=\"false\"/>");
        }
    }
    
    /**
     * Empties each pooled set and resets the counters, but leaves gTrackUse as it was.
     */
    public static void clear() {
        for (int idx=0; idx<gPoolLengths.length; ++idx) {
            for (int j=0; j<SUBPOOL_SIZE; ++j) {
                gPoolSets[idx][j].clear();
            }
        }
        gInternUsed = 0;
        gCountTooLong = 0;
        gCountCreated = 0;
        gCountCreateInterned = 0;
        gCountStringLookupNotFound = 0;
    }
    
    // the idea is that we have sets for strings of a maximum length;
    //   gPoolLengths specifies the max length, and gPoolSets specifies
    //   the corresponding set object.  Strings of different lengths are 
    //   interned in different pools, in order for their length, too, to 
    //   speed pool lookup --- only a few of these sets are needed in 
    //   order to satisfy the request 
    private static final int[] gPoolLengths = { 8, 16, 32, 64, 128 };
    
    // and let the initial size be dependent on that expected length;
    //   the longer the string, the fewer of them we expect; these 
    //   sizes are hard-coded and tuned to some specific assumptions 
    //   and circumstances
    private static final int[] gPoolSizes = { 631, 1511, 2503, 379, 67 };
    /**
     * Every pool uses the same 0.75 load factor.
     */
    private static final float[] gPoolLoad = { 0.75F, 0.75F, 0.75F, 0.75F, 0.75F };

    // we subdivide the pools by a subdivision of the alphabet, in order
    //   to optimize access; here are the constants, namely:
    //     the size of the subpool;
    //     index of `A' or 0, the start of the 0..25 letter indexes
    //     index of `0' or 26
    //     index of everything else or 36
    // we assume that usual strings contain relatively few arithmetic and
    //   punctuation characters, therefore the separate `everything else'
    //   pool for them
    private static final int SUBPOOL_SIZE = 37;
    /**
     * Slot layout per length bucket: 0-25 for letters A-Z, 26-35 for digits, 36 for everything
     * else.
     */
    private static final int ASCII_START = 0; // first subindex
    private static final int NUM_START = 26; // index of `0'
    private static final int EVERYTHING_ELSE = 36; // everything else

    // the function gPoolLengths.length defines the number of length
    //    subpools; this is just an explicit form
    private static final StringPoolSet[][] gPoolSets = 
    	new StringPoolSet[gPoolLengths.length][SUBPOOL_SIZE];
    
    /**
     * Returns the appropriate StringPoolSet for this String based upon key length and key's first char.
     * @param len the expected length of the key to be looked up; out of the key length
     *  we determine the appropriate pool
     * @param aFirst the first character of the key, so that different kinds of keys
     *  will search different subpools, to make things somewhat faster
     * @return the pool that should hold the given key, irrespective of whether the
     *  key was actually found already there, or null if the key is too long
     */
    private static StringPoolSet getPool(final int len, final char aFirst) {
        StringPoolSet set = null;

        // the first char determines which part of the pool to look in
        char cFirstChar = Character.toUpperCase(aFirst);

        int nSubpoolIndex = 0;
        // Works on the upper-cased char, so 'b' and 'B' both give 1, '7' gives 26+7=33, and '_' or
        // any non-ASCII letter falls to 36.
        int nTryAlpha = cFirstChar - 'A';
        int nTryInt = cFirstChar - '0';
        if (nTryAlpha>=0 && nTryAlpha<26) {
            nSubpoolIndex = ASCII_START + nTryAlpha;
        } else if (nTryInt>=0 && nTryInt<=9) {
            nSubpoolIndex = NUM_START + nTryInt;
        } else {
            nSubpoolIndex = EVERYTHING_ELSE;
        }
 
        // discover the minimum pool size that can accommodate this string
        for (int idx=0; idx<gPoolLengths.length; ++idx) {
            if (len <= gPoolLengths[idx]) {
                set = gPoolSets[idx][nSubpoolIndex];
                break;
            }
        }
        // A null result here means the key is longer than the largest bucket; it is only counted
        // when detailed counters are on.
        if (set == null && gTrackUse) {
            // gPoolLengths doubles as the single lock for all the static usage counters; every
            // counter update and the report snapshot must use it.
            synchronized (gPoolLengths) {
                ++gCountTooLong;
            }
        }

        return set;
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * @param key a String that is to be looked up in the pool
     * @return a pool key equal to key, if found, or key itself if not found;
     *  null for a null key and an empty string for an empty key
     */
    public static String get(final String key) {
        if (key==null) {
            return null;
        }

        final int len = key.length();
        if (len == 0) {
            return "";
        }

        String result = null;
        final StringPoolSet set = getPool(len, key.charAt(0));
        if (set != null) {
            result = set.get(key);
        }
        
        // A miss returns the caller's own key unchanged, with no copy and nothing added to the
        // pool.
        if (result == null) {
            result = key;
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountStringLookupNotFound; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }
        
        return result;
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * @param key a String that is to be looked up in the pool
     * @param beginidx beginning index of the substring within key
     * @return a pool key equivalent to key.substring(beginidx) if 
     *  found, or a newly created substring if not found
     */
    public static String get(final String key, final int beginidx) {
        return get(key, beginidx, key.length());
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * @param key a String that is to be looked up in the pool
     * @param beginidx beginning index of the substring within key
     * @param endidx ending index of the substring within key
     * @return a pool key equivalent to key.substring(beginidx, endidx)
     *  if found, or a newly created substring if not found; null for a
     *  null key and an empty string for an empty or negative range
     */
    public static String get(final String key, final int beginidx,final int endidx) {
        // same as other get, but only accept part of it
        if (key==null) {
            return null;
        }

        final int len = endidx - beginidx;
        if (len <= 0) {
            return "";
        }

        String result = null;
        final StringPoolSet set = getPool(len, key.charAt(beginidx));
        if (set != null) {
            result = set.get(key, beginidx, endidx);
        }

        // Unlike get(String), a miss here must build the substring, so it counts as created rather
        // than as a plain lookup miss.
        if (result == null) {
            result = key.substring(beginidx, endidx);
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreated; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }

        return result;
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * Similar to {@link #get(String)}, with the added twist that the key is a StringBuffer.
     */
    public static String get(final StringBuffer key) {
        return get(key, 0, key.length());
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * Similar to {@link #get(String)}, with the added twist that the key is a StringBuffer.
     */
    public static String get(final StringBuffer key, final int beginidx) {
        return get(key, beginidx, key.length());
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present.
     * Similar to {@link #get(String)}, with the added twist that the key is a StringBuffer.
     */
    public static String get(final StringBuffer key, final int beginidx,final int endidx) {
        // same as other get, except for the conversion to chars; important
        //   to keep this a drop-in replacement for String version
        if (key==null) {
            return null;
        }

        final int len = endidx - beginidx;
        if (len <= 0) {
            return "";
        }

        // longer keys do not fit the per-thread buffer
        if (len > 256) {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreated; ++gCountTooLong; }
            }
            return key.substring(beginidx,endidx);
        }

        // The buffer is shared by every call on this thread, so it is only valid until this call
        // returns; the 256-char guard above keeps getChars within its bounds.
        char[] buf = gTLCA1.getCA();
        key.getChars(beginidx, endidx, buf, 0);
        // get(char[],...) either returns a pooled instance or builds a new String from the chars,
        // so the result never depends on later reuse of buf.
        final String result = get(buf, 0, len);
        // buf is one per thread
        return result;
    }

    /**
     * Retrieves from the pool, without adding the value into the pool
     *  if the value is not already present. 
     * Similar to {@link #get(String)}, with the added twist that the key is a char[].
     */
    public static String get(final char[] value, final int offset,final int count) {
        // same as other get, except working on a char array
        if (value==null) {
            return null;
        }

        if (count <= 0) {
            return "";
        }

        String result = null;
        final StringPoolSet set = getPool(count, value[offset]);
        if (set != null) {
            result = set.get(value, offset, count);
        }

        if (result == null) {
            result = new String(value, offset, count);
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreated; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }

        return result;
    }

    /**
     * Adds the String key to the StringPool, if it is not already there,
     *  and returns that instance of key that resides in the StringPool.
     */
    public static String add(final String key) {
        String result = null;

        if (key==null) {
            return null;
        }

        final int len = key.length();
        if (len == 0) {
            return "";
        }

        final StringPoolSet set = getPool(len, key.charAt(0));
        if (set != null) {
            result = set.add(key);
        }

        // Keys too long for any pool are still canonicalized through String.intern, so add never
        // returns a non-canonical instance.
        if (result == null) {
            result = key.intern();
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreateInterned; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }

        return result;
    }

    /**
     * Adds the substring of key to the StringPool, if it is not already there,
     *  and returns that instance of this substring that resides in the StringPool.
     * Similar to {@link #add(String)}, with the additional specification that
     *  only the substring is interned, since that is the intent provided; the
     *  StringPool is expected to resize as necessary for the volume of different
     *  subfragments that will be found
     */
    public static String add(final String key, final int beginidx) {
        return add(key, beginidx, key.length());
    }

    /**
     * Adds the substring of key to the StringPool, if it is not already there,
     *  and returns that instance of this substring that resides in the StringPool.
     */
    public static String add(final String key, final int beginidx,final int endidx) {
        // same as other one, but only on the substring
        if (key==null) {
            return null;
        }

        final int len = endidx - beginidx;
        if (len <= 0) {
            return "";
        }

        String result = null;
        final StringPoolSet set = getPool(len, key.charAt(beginidx));
        if (set != null) {
            result = set.add(key, beginidx, endidx);
        } 

        if (result == null) {
            result = key.substring(beginidx, endidx).intern();
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreateInterned; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }

        return result;
    }

    /**
     * Adds the contents of key to the StringPool, if it is not already there,
     *  and returns that instance of this contents that resides in the StringPool.
     * Similar to {@link #add(String)}, with the added twist that the key is a StringBuffer.
     */
    public static String add(final StringBuffer key) {
        return add(key, 0, key.length());
    }

    /**
     * Adds the contents of key to the StringPool, if it is not already there,
     *  and returns that instance of this contents that resides in the StringPool.
     * Similar to {@link #add(String,int)}, with the added twist that the key is a StringBuffer.
     */
    public static String add(final StringBuffer key, final int beginidx) {
        return add(key, beginidx, key.length());
    }

    /**
     * Similar to {@link #add(String,int)}, with the added twist that the key is a StringBuffer.
     */
    public static String add(final StringBuffer key, final int beginidx,final int endidx) {
        // same as other one, except for the conversion to chars
        if (key==null) {
            return null;
        }

        final int len = endidx - beginidx;
        if (len <= 0) {
            return "";
        }

        // longer keys do not fit the per-thread buffer
        if (len > 256) {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreated; ++gCountTooLong; }
            }
            return key.substring(beginidx,endidx).intern();
        }

        // Same per-thread buffer as in get; add(char[],...) copies the chars into any String it
        // keeps, so buf can be overwritten by the next call.
        char[] buf = gTLCA1.getCA();
        key.getChars(beginidx, endidx, buf, 0);
        final String result = add(buf, 0, len);
        // buf is one per thread
        return result;
    }

    /**
     * Adds the given character array, if it is not already there,
     *  and returns that string that resides in the StringPool.
     * Similar to {@link #add(String,int,int)}, with the added twist that the key is a char[]
     */
    public static String add(final char[] value, final int offset,final int count) {
        String result = null;

        if (value==null) {
            return null;
        }

        if (count <= 0) {
            return "";
        }

        final StringPoolSet set = getPool(count, value[offset]);
        if (set != null) {
            result = set.add(value, offset, count);
        }

        if (result == null) {
            result = (new String(value, offset, count)).intern();
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gCountCreateInterned; }
            }
        } else {
            if (gTrackUse) {
                synchronized (gPoolLengths) { ++gInternUsed; }
            }
        }

        return result;
    }

    static final char[] spaces =
        { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
          ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
          ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ', 
          ' ' };
    
    protected static void format(final StringBuffer b, long n,
            int w, final String s) {
        // right-justifies n in a field of width w, scaling it by K/M/G/T
        //   unless s is "-"
        
        if (w > spaces.length) w = spaces.length;
        
        final int ol = b.length();
        int k = 0;
        boolean neg = false;
        
        // make negatives positive -- preserve the parameters; if this
        //   overflows, nothing can be done
        if (n < 0) {
            // Negative counts are flagged with the "+over+" prefix rather than a minus sign.
            neg = true;
            n = -n;
        }
        
        // rounding behavior is undefined, these are deliberately
        //   being made not pretty
        if ( ! "-".equals(s)) {
            // Scales by 1024 at most four times, so T is the largest suffix; the test is n>1024,
            // so 1024 itself stays unscaled. For example, 5000000 becomes 4882K and then 4M.
            for ( ; k<4 && n>1024; n/=1024, ++k) ;
        }
        
        if (neg) b.append("+over+");
        
        b.append(n);
        switch (k) {
            case 1: b.append("K"); break;
            case 2: b.append("M"); break;
            case 3: b.append("G"); break;
            case 4: b.append("T"); break;
        }
        if (s != null && ! "-".equals(s)) b.append(s);
        // Unscaled numbers get a trailing space, so they line up with scaled ones that end in a
        // one-letter suffix.
        if (k == 0) b.append(" ");
        
        final int l = b.length();
        // The padding goes in at the start of the text just appended, which right-justifies it
        // without disturbing earlier columns in b.
        if (w-l+ol > 0) b.insert(ol, spaces, 0, w-l+ol);
    }
    
    protected static void rightJustify(final StringBuffer b, final String s, int w) {
        if (w > spaces.length) w = spaces.length;
        
        final int ol = b.length();
        b.append(s);
        
        final int l = b.length(); 
        if (w-l+ol > 0) b.insert(ol, spaces, 0, w-l+ol);
    }

    /**
     * Generates and returns some very interesting statistics for this StringPool.
     * Sorry, no toString operation.
     */
    public static String getReport() {
        final StringBuffer report = StringBufferFactory.acquire(4096);
        report.append("\n\nStringPool Report\n");

        StringBuffer sb = StringBufferFactory.acquire(256);
        // The leading space is a fixed left margin; setLength(1) below clears each row while
        // keeping it.
        sb.append(' ');
        report.append("   Lengths up to Longest cached     Num cached"
                + "         Length   Hash lookups  Longest chain   Map capacity"
                + " Chain/Map xpnd        CPU time\n");
        int numStringsCached = 0;
        double totalCpu = 0;
        boolean haveCpu = false;
        long totalHashLookups = 0;
        long totalStringLength = 0;
        
        for (int idx = 0; idx < gPoolLengths.length; ++idx) {
            for (int j=0; j<SUBPOOL_SIZE; ++j) {
                final StringPoolSet set = gPoolSets[idx][j];
    
                // read the statistics of the set under its own lock
                final long elementSize, longestStringSize, longestListSize,
                numberListExpansions, numberTableExpansions, numberHashLookups,
                totalLen, mapSize;
                CpuTimer timer;
    
                // snapshot of object is good enough; we don't promise to return
                //   fresh data unless some others are idle, or we add more synch
                synchronized (set) {
                    elementSize = set.elementSize;
                    longestStringSize = set.longestStringSize;
                    // The stored value is one less than the chain length shown, so one is added
                    // for the report.
                    longestListSize = set.longestListSize+1;
                    numberListExpansions = set.numberListExpansions;
                    numberTableExpansions = set.numberTableExpansions;
                    numberHashLookups = set.numberHashLookups;
                    totalLen = set.totalStringLength;
                    mapSize = set.keyTable.length;
                    timer = set.getTimingData();
                }
                
                format(sb, gPoolLengths[idx], 15, "-");
                format(sb, longestStringSize, 15, "-");
                format(sb, elementSize, 15, "-");
                format(sb, totalLen, 15, "-");
                format(sb, numberHashLookups, 15, "-");
                format(sb, longestListSize, 15, "-");
                format(sb, mapSize, 15, "-");
    
                format(sb, numberListExpansions, 10, "-");
                sb.append('/');
                format(sb, numberTableExpansions, 4, "-");
                
                numStringsCached += elementSize;
    
                totalHashLookups += numberHashLookups;
                totalStringLength += totalLen;
                
                String cpu = "<Unknown>";
                if (timer != null) {
                    haveCpu = true;
                    totalCpu += timer.getThreadCPUSeconds();
                    cpu = timer.formatThreadCPU(false);
                    // Each timer taken from the set is returned to the factory once its values are
                    // read.
                    CpuTimerFactory.release(timer);
                }
                rightJustify(sb, cpu, 15);
    
                report.append(sb.toString()).append('\n');
                sb.setLength(1);
            }
        }
        
        long numUsed = 0, countTooLong = 0, countCreated = 0, countCreateIntern = 0;
        long countLookup = 0;
        if (gTrackUse) {
            synchronized (gPoolLengths) {
                // Counts only cache hits beyond the strings currently held, so it can be negative
                // when few lookups have hit.
                numUsed = gInternUsed - numStringsCached;
                countTooLong = gCountTooLong;
                countCreated = gCountCreated;
                countCreateIntern = gCountCreateInterned;
                countLookup = gCountStringLookupNotFound;
            }
        }

        report.append("\n                      Strings interned and cached: ");
        format(report, numStringsCached, 20, "-");
        report.append("\n  Aggregate length of strings interned and cached: ");
        format(report, totalStringLength, 20, "-");
        
        if (gTrackUse) {
            report.append("\n                          Cached strings returned: ");
            format(report, numUsed, 20, "-");
            report.append("\n  Simple strings not found in cache, and returned: ");
            format(report, countLookup, 20, "-");
            report.append("\n          Strings not found in cache, and created: ");
            format(report, countCreated, 20, "-");
            report.append("\n Strings not found in cache, created and interned: ");
            format(report, countCreateIntern, 20, "-");
            report.append("\n    Strings not processed due to excessive length: ");
            format(report, countTooLong, 20, "-");
        } else {
            report.append("\n  Detailed counters not available.  Activate with prconfig setting "
                    + "<env name=\"collections/StringPool/DetailedCounters\" value=\"true\"/>.");
        }
        
        report.append("\n                 Strings looked up in hash tables: ");
        format(report, totalHashLookups, 20, "-");
        if (haveCpu) {
            report.append("\n      Total CPU time for synchronized get/add ops:");
            String cpu = "";
            // The shared number format is used under its own lock.
            synchronized (CpuTimer.oThrFormatNG) {
                cpu = CpuTimer.oThrFormatNG.format(totalCpu);
            }
            rightJustify(report, cpu, 20);
            // totalCpu is a double, so a zero total gives an infinite quotient instead of
            // throwing; the cast then clamps it to Long.MAX_VALUE.
            report.append(" (Lookups per CPU second: ").append((long)(totalHashLookups / totalCpu)).append(')');
        }
        
        StringBufferFactory.release(sb);
        report.append("\n\n");
        return StringBufferFactory.exchangeForString(report);
    }

    /** 
     * Run a traverse over entire contents of StringPool, generating instance information
     */
    public static void getContents
        (final ListOfObject strings, final ListOfInt hash,
                final ListOfInt buckets
        ) 
    {
        for (int idx = 0; idx < gPoolLengths.length; ++idx) {
            for (int j=0; j<SUBPOOL_SIZE; ++j) {                
                final StringPoolSet set = gPoolSets[idx][j];
                set.getContents(strings, hash, buckets);
            }
        }
    }

    public static StringBuffer formatContents(StringBuffer sb, String pattern) {
        // gather positions, sort them into ascending order,
        //   pull string apart into list containing these items,
        //   run through all instances, appending to string buffer the pattern
        //   after filling it, and then push it off into sb
        //
        final int[] pos = new int[3];
        // Only the first occurrence of each placeholder is found; any later repeats stay as
        // literal text.
        pos[0] = pattern.indexOf("{s}");
        pos[1] = pattern.indexOf("{h}");
        pos[2] = pattern.indexOf("{b}");

        // sort, by moving up greatest ...  can be made smarter
        boolean swap = true;
        // Sorts the three positions in ascending order; missing ones (-1) move to the front.
        while (swap) {
            swap = false;
            for (int idx = 1; idx < pos.length; ++idx) {
                if (pos[idx-1] > pos[idx]) {
                    swap = true;
                    final int hold = pos[idx-1];
                    pos[idx-1] = pos[idx];
                    pos[idx] = hold;
                }
            }
        }

        // now see how many are relevant
        if (pos[2] == -1) return sb;

        // Found sorted relevant pattern elements.  Make chunks easily searchable.  
        //
        final ListOfObject segmentList = new ListOfObject(10);
        int ppos = 0;
        for (int idx = 0; idx<pos.length; ++idx) {
            if (pos[idx] > -1) {
                segmentList.add(pattern.substring(ppos, pos[idx]));
                // Every placeholder is 3 chars long. For "{s}={h}\n" the segments are "", "{s}",
                // "=", "{h}", "\n".
                ppos = pos[idx]+3;
                segmentList.add(pattern.substring(pos[idx], ppos));
            }
        }
        if (ppos < pattern.length()) {
            segmentList.add(pattern.substring(ppos));
        }
    
        // now ready for lists of items
        final ListOfObject stringList = new ListOfObject();
        final ListOfInt hashList = new ListOfInt();
        final ListOfInt bucketList = new ListOfInt();
        getContents(stringList, hashList, bucketList);
        // The backing tables can have unused trailing slots, which is why null strings are skipped
        // and a null segment ends the loop.
        final Object[] strings = stringList.valueTable;
        final int[] hash = hashList.valueTable;
        final int[] buckets = bucketList.valueTable;
        final Object[] segments = segmentList.valueTable;
    
        for (int idx = 0; idx<strings.length; ++idx) {
            if (strings[idx] == null) continue;
            final StringBuffer b = StringBufferFactory.acquire(pattern.length()+256+64);
            for (int nseg = 0; nseg < segments.length; ++nseg) {
                String seg = (String) segments[nseg];
                if (seg==null)
                    break;
                if ("{s}".equals(seg))
                    b.append(strings[idx]);
                else if ("{h}".equals(seg))
                    b.append(String.valueOf(hash[idx]));
                else if ("{b}".equals(seg))
                    b.append(String.valueOf(buckets[idx]));
                else 
                    b.append(seg);
            }
            // Each formatted line is appended directly, so any separator must come from the
            // pattern itself.
            sb.append(StringBufferFactory.exchangeForString(b));
        }
        return sb;
    }

    // usage counters, guarded by gPoolLengths
    private static long gInternUsed = 0;
    private static long gCountTooLong = 0;
    private static boolean gTrackUse = false;
    private static long gCountCreated = 0;
    private static long gCountCreateInterned = 0;
    private static long gCountStringLookupNotFound = 0;

    static {
        // This block must stay below the counter fields: static initializers run in textual order,
        // so if it came before them, the "= false" and "= 0" initializers would run afterwards and
        // undo the gTrackUse value read from settings.
        pzInitializeSelf();
    }

    /**
     * Per-thread scratch array, created lazily on first use and kept for the life of the thread.
     */
    private static class TLCharArray extends ThreadLocal {
        // per-thread scratch buffer of 256 chars, used to look up
        //   StringBuffer contents without creating a String first
        protected TLCharArray() { } 

        public char[] getCA() {
            char[] sb = (char[]) super.get();
            if (sb == null) {
                sb = new char[256];
                super.set(sb);
                return sb;
            }
            return (sb);
        }
    }
    private static TLCharArray gTLCA1 = new TLCharArray();
}
