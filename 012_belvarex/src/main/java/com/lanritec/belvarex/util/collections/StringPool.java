package com.lanritec.belvarex.util.collections;

import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.ShutdownHandlerRegistry;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;

import java.lang.reflect.Method;

public class StringPool
{
  public static final String COPYRIGHT = "Copyright (c) 2004  Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: StringPool.java,v 1.12 2006/05/26 18:39:17 devuser Exp $");

  /**
   * Resolves and caches this class reference on first use; pzInitializeSelf reuses the same cached
   * field.
   */
  private static final LogHelper oLog = new LogHelper(StringPool.stringPoolClass==null?(StringPool.stringPoolClass=classForName("com.lanritec.belvarex.util.collections.StringPool")):StringPool.stringPoolClass );

  // Values for internal string pools.
  //
  private static final int[]   gPoolLengths = new int[] { 8, 16, 32, 64, 128 };
  /**
   * Initial capacity handed to each of the 37 subpools of the matching length bucket; must have
   * one entry per gPoolLengths entry.
   */
  private static final int[]   gPoolSizes   = new int[] { 631, 1511,2503,379,67 };
  /**
   * Not read by the code shown here.
   */
  private static final float[] gPoolLoad    = new float[] { 0.75f, 0.75f, 0.75f, 0.75f, 0.75f };

  // Number of subpools for each pool, segregated by first character in the string
  //
  private static final int SUBPOOL_SIZE     = 37;
  private static final int ASCII_START      = 0;
  private static final int NUM_START        = 26;
  private static final int EVERYTHING_ELSE  = 36;

  // Internal string pools.
  //
  private static final StringPoolSet[][] gPoolSets = new StringPoolSet[gPoolLengths.length][SUBPOOL_SIZE];

  // Health indicators
  private static long gInternUsed = 0;     // Return interned string
  private static long gCountTooLong = 0;   // Not cached, too long
  private static long gCountCreated = 0;   // not cached, not too long, but not found, so create.
  private static long gCountCreateInterned = 0;   // not cached, not found, used Java native String.intern()
  private static long gCountStringLookupNotFound = 0;  // plain string not found in the cache, returned as is

  static
  {
    // Initialize self
    //
    pzInitializeSelf();
  }

  /**
   * Creates the subpools and registers clear() as a shutdown handler.
   */
  public static void pzInitializeSelf()
  {
    for (int idx = 0; idx < gPoolLengths.length; idx++)
    {
      for (int j = 0; j < SUBPOOL_SIZE; j++)
      {
        gPoolSets[idx][j] = new StringPoolSet(gPoolSizes[idx]);
      }
    }

    // Clear the pools when the VM shuts down.
    Method method = ShutdownHandlerRegistry.getHandlerMethod(stringPoolClass==null?(stringPoolClass=classForName("com.lanritec.belvarex.util.collections.StringPool")):stringPoolClass,"clear");
    // clear() runs at shutdown, emptying every subpool and resetting the counters.
    ShutdownHandlerRegistry.register(method, null, "pzInitializeSelf");
  }

  /**
   * clear out the existing strings, and counters in our pool -- use with CAUTION!
   */
  public static void clear()
  {
    for (int idx = 0; idx < gPoolLengths.length; idx++)
    {
      for (int j = 0; j < SUBPOOL_SIZE; j++)
      {
        gPoolSets[idx][j].clear();
      }
    }

    gInternUsed = 0;            // Return interned string
    gCountTooLong = 0;          // Not cached, too long
    gCountCreated = 0;          // not cached, not too long, but not found, so create.
    gCountCreateInterned = 0;   // not cached, not found, used Java native String.intern()
    gCountStringLookupNotFound = 0; // plain string not found in the cache, returned as is
  }

  /**
   * Picks the subpool for a string of length len starting with aFirst, or returns null and counts
   * it as too long when len exceeds 128, the largest pool length.
   */
  private static StringPoolSet getPool(int len, char aFirst)
  {
    StringPoolSet set = null;
    // Upper-casing first makes 'a' and 'A' share a subpool; the sets still compare the full
    // strings, so case is kept in the result.
    char cFirstChar = Character.toUpperCase(aFirst);

    int nTryAlpha = cFirstChar - 'A';
    int nTryInt   = cFirstChar - '0';
    int nSubpoolIndex = ASCII_START; //0

    // ASCII A-Z
    //
    if(nTryAlpha >= ASCII_START && nTryAlpha < 26)
    {
      nSubpoolIndex = ASCII_START;
      // Letters map to subpools 0..25, e.g. 'c' becomes 'C' and lands in subpool 2.
      nSubpoolIndex += nTryAlpha;
    }
    // else if 0 to 9
    //
    else if(nTryInt >= ASCII_START &&  nTryInt <= 9)
    {
      nSubpoolIndex = NUM_START;
      // Digits map to subpools 26..35, e.g. '7' lands in subpool 33.
      nSubpoolIndex += nTryInt;
    }
    // else Everything else
    //
    else
    {
      // Any other first character shares the single last subpool, index 36, so SUBPOOL_SIZE must
      // stay 37.
      nSubpoolIndex = EVERYTHING_ELSE;
    }

    for (int idx = 0; idx < gPoolLengths.length; idx++)
    {
      // Takes the first length bucket that fits, so a 20-char string goes to the 32 pool (index 2)
      // and a 129-char string to none.
      if (len <= gPoolLengths[idx])
      {
        set = gPoolSets[idx][nSubpoolIndex];
        break;
      }
    }

    if (set == null)
    {
      // gPoolLengths doubles as the lock for all the health counters; every update and the
      // snapshot in getReport use it.
      synchronized (gPoolLengths)
      {
        gCountTooLong++;
      }
    }

    return set;
  }

  /**
   * Get a possibly interned string. The string will not be cached if it is not already cached.
   * Using this method ensures, that the string is interned in the "cache only if already present" mode.
   */
  public static String get(String key)
  {
    if (key == null) return null;
    int len = key.length();
    // An empty key always yields the literal "" and is neither counted nor looked up.
    if (len == 0) return "";
    String result = null;
    StringPoolSet set = getPool(len, key.charAt(0));
    if (set != null)
    {
      result = set.get(key);
    }
    // A miss returns the caller's own key without adding it, so get never grows the pool.
    if (result == null)
    {
      result = key;
      synchronized (gPoolLengths)
      {
        gCountStringLookupNotFound++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;
  }

  /**
   * Get a possibly interned string. The string will not be cached if it is not already cached.
   * Using this method ensures, that the string is interned in the "cache only if already present"
   * mode.
   */
  public static String get(String key, int beginidx)
  {
    // key.length() is evaluated before the null check in the three-argument form, so a null key
    // throws NullPointerException here.
    return get(key, beginidx, key.length());
  }

  /**
   * Get a possibly interned string. The string will not be cached if it is not already cached.
   * Using this method ensures, that the string is interned in the "cache only if already present"
   * mode.
   */
  public static String get(String key, int beginidx, int endidx)
  {
    if (key == null) return null;
    int len = endidx - beginidx;
    // A reversed or empty range yields "" rather than an exception from substring.
    if (len <= 0) return "";
    String result = null;
    StringPoolSet set = getPool(len, key.charAt(beginidx));
    if (set != null)
    {
      result = set.get(key, beginidx, endidx);
    }
    if (result == null)
    {
      result = key.substring(beginidx, endidx);
      synchronized (gPoolLengths)
      {
        gCountCreated++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;
  }

  /**
   * Get a possibly interned string from a StringBuffer. The string will not be cached if it is not
   * already cached. Using this method ensures, that the string is interned in the "cache only if
   * already present" mode.
   */
  public static String get(StringBuffer key)
  {
    return get(key, 0, key.length());
  }

  /**
   * Get a possibly interned string from a StringBuffer. The string will not be cached if it is not
   * already cached. Using this method ensures, that the string is interned in the "cache only if
   * already present" mode.
   */
  public static String get(StringBuffer key, int beginidx)
  {
    return get(key, beginidx, key.length());
  }

  /**
   * Get a possibly interned string from a StringBuffer. The string will not be cached if it is not
   * already cached. Using this method ensures, that the string is interned in the "cache only if
   * already present" mode.
   */
  public static String get(StringBuffer key, int beginidx, int endidx)
  {
    if (key == null) return null;
    int len = endidx - beginidx;
    if (len <= 0) return "";
    // Longer inputs would overflow the 256-char thread-local buffer, so they bypass the pool and
    // are counted both as created and as too long.
    if (len > 256)
    {
      // Too long to be worth handling.
      synchronized (gPoolLengths)
      {
        gCountCreated++;
        gCountTooLong++;
      }
      return key.substring(beginidx, endidx);
    }
    // The thread-local buffer is overwritten by the next call on this thread, so the char[]
    // get/add below must copy out of it before returning.
    char[] buf = gTLCA1.getCA();
    key.getChars(beginidx, endidx, buf, 0);

    String result = get(buf, 0, len);
    return result;
  }
  
  /**
   * Get a possibly interned string. The string will not be cached if it is not already cached.
   * Using this method ensures, that the string is interned in the "cache only if already present"
   * mode.
   */
  public static String get(char[] value, int offset, int count)
  {
    if (value == null) return null;
    if (count <= 0) return "";
    String result = null;
    // Only value[offset] is read before the range is validated; a bad offset throws
    // ArrayIndexOutOfBoundsException here.
    StringPoolSet set = getPool(count, value[offset]);
    if (set != null)
    {
      result = set.get(value, offset, count);
    }
    if (result == null)
    {
      result = new String(value, offset, count);
      synchronized (gPoolLengths)
      {
        gCountCreated++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;

  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(String key)
  {
    if (key == null) return null;
    int len = key.length();
    if (len == 0) return "";
    String result = null;
    StringPoolSet set = getPool(len, key.charAt(0));
    if (set != null)
    {
      result = set.add(key);
    }
    // A null from the set means no pool fits or the set would not take it; String.intern() still
    // gives a canonical instance.
    if (result == null)
    {
      result = key.intern();
      synchronized (gPoolLengths)
      {
        gCountCreateInterned++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(String key, int beginidx)
  {
    return add(key, beginidx, key.length());
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(String key, int beginidx, int endidx)
  {
    if (key == null) return null;
    int len = endidx - beginidx;
    if (len <= 0) return "";
    String result = null;
    StringPoolSet set = getPool(len, key.charAt(beginidx));
    if (set != null)
    {
      result = set.add(key, beginidx, endidx);
    }
    if (result == null)
    {
      result = key.substring(beginidx, endidx).intern();
      synchronized (gPoolLengths)
      {
        gCountCreateInterned++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(StringBuffer key)
  {
    return add(key, 0, key.length());
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(StringBuffer key, int beginidx)
  {
    return add(key, beginidx, key.length());
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(StringBuffer key, int beginidx, int endidx)
  {
    if (key == null) return null;
    int len = endidx - beginidx;
    if (len <= 0) return "";
    // Same 256-char buffer limit as in get; oversized input is interned natively instead of
    // pooled.
    if (len > 256)
    {
      synchronized (gPoolLengths)
      {
        gCountCreated++;
        gCountTooLong++;
      }
      return key.substring(beginidx, endidx).intern();
    }
    char[] buf = gTLCA1.getCA();
    key.getChars(beginidx, endidx, buf, 0);

    String result = add(buf, 0, len);
    return result;
  }

  /**
   * Add a string to the pool, or return an existing match. If it is not possible or not
   * appropriate to put the string into the pool, this method will intern it using the Java native
   * handling.
   */
  public static String add(char[] value, int offset, int count)
  {
    if (value == null) return null;
    if (count <= 0) return "";
    String result = null;
    StringPoolSet set = getPool(count, value[offset]);
    if (set != null)
    {
      result = set.add(value, offset, count);
    }
    if (result == null)
    {
      result = (new String(value, offset, count)).intern();
      synchronized (gPoolLengths)
      {
        gCountCreateInterned++;
      }
    }
    else
    {
      synchronized (gPoolLengths)
      {
        gInternUsed++;
      }
    }
    return result;
  }

  // 
  // Ad hoc number formatter.
  // Instrumented with xxxK, xxxM, xxxG, xxxT, and +over+ unit specifications. 
  //
  static final char spaces[] = {' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' ',' '};

  /**
   * Appends n right-justified to width w (capped at 25). Unless s is "-", values over 1024 are
   * scaled, e.g. 5,000,000 becomes 4M (5000000/1024/1024, truncated).
   */
  protected static void format(StringBuffer b, long n, int w, String s)
  {
    if (w>spaces.length) w = spaces.length;
    int ol = b.length();
    int k=0;
    boolean neg = false;
    if (n<0)
    {
      neg = true;
      // Negative counts are taken as overflow and shown with a "+over+" prefix.
      n = -n;
    }
    if (!"-".equals(s))
    {
      // Only do the KMGT conversion for count values.
      for (; k<4 && n>1024; n/=1024, k++);
    }
    if (neg)
    {
      b.append("+over+");
    }
    b.append(n);
    switch (k)
    {
      case 0:
        break;
      case 1:
        b.append("K");
        break;
      case 2:
        b.append("M");
        break;
      case 3:
        b.append("G");
        break;
      case 4:
        b.append("T");
        break;
    }
    if (s!=null && !"-".equals(s)) b.append(s);
    // Unscaled numbers get a trailing space where a unit letter would otherwise go, keeping
    // columns aligned.
    if (k==0) b.append(" ");
    int l = b.length();
    // Pads at the start of what was just appended, not the start of the buffer.
    if (w-l+ol>0) b.insert(ol, spaces, 0, w-l+ol);
  }

  protected static void rightJustify(StringBuffer b, String s, int w)
  {
    if (w>spaces.length) w = spaces.length;
    int ol = b.length();
    b.append(s);
    int l = b.length();
    if (w-l+ol>0) b.insert(ol, spaces, 0, w-l+ol);
  }

  /**
   * Generate and return a report of the status of the pools.
   */
  public static String getReport()
  {
    StringBuffer report = StringBufferFactory.acquire(4096);
    report.append("\n\nStringPool Report\n");
    StringBuffer sb = StringBufferFactory.acquire(256);
    sb.append(' ');
    report.append("   Lengths up to "+
                  "Longest cached     "+
                  "Num cached         "+
                  "Length   "+
                  "Hash lookups  "+
                  "Longest chain   "+
                  "Map capacity "+
                  "Chain/Map xpnd        "+
                  "CPU time"
                  ).append('\n');

    int numStringsCached = 0;
    double totalCpu = 0;
    boolean haveCpu = false;
    long totalHashLookups = 0;
    long totalStringLength = 0;

    for (int idx = 0; idx < gPoolLengths.length; idx++)
    {
      for (int j = 0; j < SUBPOOL_SIZE; j++)
      {
        StringPoolSet set = gPoolSets[idx][j];
        long elementSize, longestStringSize, longestListSize, numberListExpansions, numberTableExpansions,
             numberHashLookups, totalLen, mapSize;
        CpuTimer timer;
        // Fields are copied under the set's own lock so one row of the report is self-consistent.
        synchronized (set)
        {
          elementSize = set.elementSize;
          longestStringSize = set.longestStringSize;
          // Stored value appears to be zero-based, hence the +1 for display.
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
        if (timer!=null)
        {
          haveCpu = true;
          totalCpu += timer.getThreadCPUSeconds();
          cpu = timer.formatThreadCPU(false);
          // The timer is handed back to the factory once read, so it must not be used after this
          // line.
          CpuTimerFactory.release(timer);
        }
        rightJustify(sb, cpu, 15);
        report.append(sb.toString()).append('\n');
        // Resets to the single leading space appended before the loop, ready for the next row.
        sb.setLength(1);
      }//for j
    }//for idx

    long numUsed, countTooLong, countCreated, countCreateIntern, countLookup;
    synchronized(gPoolLengths)
    {
      // Cached strings are subtracted because each first add also counted a hit, leaving only
      // returns of strings already present.
      numUsed = gInternUsed - numStringsCached;
      countTooLong = gCountTooLong;
      countCreated = gCountCreated;
      countCreateIntern = gCountCreateInterned;
      countLookup = gCountStringLookupNotFound;
    }
    report.append("\n                      Strings interned and cached: "); format(report, numStringsCached, 20, "-");
    report.append("\n  Aggregate length of strings interned and cached: "); format(report, totalStringLength, 20, "-");
    report.append("\n                          Cached strings returned: "); format(report, numUsed, 20, "-");
    report.append("\n  Simple strings not found in cache, and returned: "); format(report, countLookup, 20, "-");
    report.append("\n          Strings not found in cache, and created: "); format(report, countCreated, 20, "-");
    report.append("\n Strings not found in cache, created and interned: "); format(report, countCreateIntern, 20, "-");
    report.append("\n    Strings not processed due to excessive length: "); format(report, countTooLong, 20, "-");
    report.append("\n                 Strings looked up in hash tables: "); format(report, totalHashLookups, 20, "-");
    if (haveCpu)
    {
      report.append("\n      Total CPU time for synchronized get/add ops:");
      String cpu="";
      synchronized (CpuTimer.oThrFormatNG)
      {
         cpu = CpuTimer.oThrFormatNG.format(totalCpu);
      }
      rightJustify(report, cpu, 20);
      // When totalCpu is zero the double division gives infinity, and the cast to long then yields
      // Long.MAX_VALUE.
      report.append(" (Lookups per CPU second: ").append((long)((double)totalHashLookups/totalCpu)).append(')');
    }
    StringBufferFactory.release(sb);
    report.append("\n\n");
    return StringBufferFactory.exchangeForString(report);
  }


  /**
   * Utility function to extract all known strings from the pools.
   *
   * @param strings the output array of Strings
   * @param hash the corresponding hash value
   * @param buckets the corresponding index in the hash table
   */
  public static void getContents(ListOfObject strings, ListOfInt hash, ListOfInt buckets)
  {
    for (int idx = 0; idx < gPoolLengths.length; idx++)
    {
      for (int j = 0; j < SUBPOOL_SIZE; j++)
      {
        StringPoolSet set = gPoolSets[idx][j];
        set.getContents(strings, hash, buckets);
      }
    }
  }

  /**
   * Utility function to format contents to the user. The caller provides a string containing the
   * tokens "{s}","{h}" and "{b}" which, if found, will be replaced by the actual text.
   *
   * @param sb the output StringBuffer
   * @param pattern the formatting string
   */
  public static StringBuffer formatContents(StringBuffer sb, String pattern)
  {
    // Verify the pattern, and set up the field offsets for formatting
    //
    int[] pos = new int[3];
    pos[0] = pattern.indexOf("{s}");
    pos[1] = pattern.indexOf("{h}");
    pos[2] = pattern.indexOf("{b}");

    // Bubble-sorts the three token offsets; absent tokens (-1) move to the front, so pos[2] is -1
    // only when no token is present.
    boolean swap = true;
    while (swap)
    {
      swap = false;
      for (int idx = 1; idx < pos.length; idx++)
      {
        if (pos[idx - 1] > pos[idx])
        {
          swap = true;
          int hold = pos[idx - 1];
          pos[idx - 1] = pos[idx];
          pos[idx] = hold;
        }
      }
    }
    if (pos[2] == -1)
    {
      return sb;                  // No token found in the pattern
    }

    // Create a list of nonreplaceable substrings and replaceable fields
    //
    ListOfObject segmentList = new ListOfObject(10);
    {
      int ppos = 0;
      for (int idx = 0; idx < pos.length; idx++)
      {
        if (pos[idx] > -1)
        {
          segmentList.add(pattern.substring(ppos, pos[idx]));
          // Each token is exactly three characters, so the next literal segment starts three past
          // it.
          ppos = pos[idx] + 3;
          segmentList.add(pattern.substring(pos[idx], ppos));
        }
      }
      if (ppos < pattern.length())
      {
        segmentList.add(pattern.substring(ppos));
      }
    }

    // Now acquire current values of strings, hash values and bucket indices
    //
    ListOfObject stringList = new ListOfObject();
    ListOfInt hashList = new ListOfInt();
    ListOfInt bucketList = new ListOfInt();
    getContents(stringList, hashList, bucketList);

    Object[] strings = stringList.valueTable;
    int[] hash = hashList.valueTable;
    int[] buckets = bucketList.valueTable;
    Object[] segments = segmentList.valueTable;

    // Walk through the strings, and format their values using the caller's formatting string.
    //
    for (int idx = 0; idx < strings.length; idx++)
    {
      // The list's backing array can be longer than its content, so trailing null slots are
      // skipped.
      if (strings[idx] == null) continue;
      // Sized for the pattern plus room for one string of up to 256 chars and the two numbers.
      StringBuffer b = StringBufferFactory.acquire(pattern.length() + 256 + 64);
      for (int nseg = 0; nseg < segments.length; nseg++)
      {
        String seg = (String) segments[nseg];
        // A null slot marks the end of the used part of the segment array.
        if (seg == null) break;

        if ("{s}".equals(seg))
        {
          b.append(strings[idx]);
        }
        else if ("{h}".equals(seg))
        {
          b.append(String.valueOf(hash[idx]));
        }
        else if ("{b}".equals(seg))
        {
          b.append(String.valueOf(buckets[idx]));
        }
        else
        {
          b.append(seg);
        }
      }

      sb.append(StringBufferFactory.exchangeForString(b));

    }
    return sb;
  }


  /**
   * Cached class reference for this class.
   */
  static Class stringPoolClass;

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      // Rethrown as an Error so static initialisers calling this need no checked-exception
      // handling.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /**
   * Local thread-specific allocations
   */
  private static class TLCharArray extends ThreadLocal
  {
    public char[] getCA()
    {
      char[] buf = (char[]) super.get();
      if (buf == null)
      {
        // Allocated once per thread and kept for the thread's lifetime.
        buf = new char[256]; // We care not about prompt release of these.
        super.set(buf);
        return buf;
      }
      return buf;
    }
  }

  /**
   * One 256-char buffer per thread, reused by every StringBuffer get/add; the 256 matches the
   * length cap checked before getChars, so the copy always fits.
   */
  private static TLCharArray gTLCA1 = new TLCharArray();


}
