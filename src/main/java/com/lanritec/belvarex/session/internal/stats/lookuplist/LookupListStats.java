/*
 * Counts every lookup list call seen by this collector and, while this class's log writes info,
 * logs the call's number with its arguments sorted by key. The count rises even while logging is
 * off, so the numbers in the log can skip.
 */
package com.lanritec.belvarex.session.internal.stats.lookuplist;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.session.internal.stats.StatsCollector;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Statistics of lookup list calls: each call's details are written to the log of this class,
 * with the number of calls the JVM has made so far. They are on when that log writes info.
 */
public class LookupListStats implements StatsCollector {

   private static final LogHelper oLog = new LogHelper(LookupListStats.class);

   /**
    * Calls seen by this instance. Incremented atomically, so concurrent callers each get a
    * distinct number, starting at 1.
    */
   private final AtomicLong mCalls = new AtomicLong();

   /** On or off for the JVM, by the level of this class's log when it is asked */
   public static boolean isLookupListStatsEnabled() {
      return oLog.isInfoEnabled();
   }

   @Override
   public void logCall(final Map args) {
      long call = mCalls.incrementAndGet();
      // The level is checked on every call, so a change of log level takes effect with the next
      // call.
      if (oLog.isInfoEnabled()) {
         // Sorted, so that the lines of one kind of call read alike
         oLog.info("Lookup list call " + call + ": " + new TreeMap<Object, Object>(args));
      }
   }
}
