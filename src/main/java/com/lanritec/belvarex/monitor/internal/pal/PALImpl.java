/*
 * Keeps one requestor's performance statistics as a list of value objects that lines up, position
 * by position, with the shared list of statistic definitions; each definition's getIdx is its
 * position in both. The constructor either restores a list returned earlier by passivateData or
 * builds fresh values by definition type. The convenience and interaction methods reach values
 * through getStatVal, which hands out shared dummy objects while collection is off for the
 * requestor. getStats first has prepareForGetStats write general, optional and requestor-creation
 * data onto a new page, then has populateStats add each value onto it. getLUStatistic copies the
 * same values into a snapshot keyed by LUStatName, and the timer stack from getTimerStack is
 * shared with callers and read by isTiming.
 */
package com.lanritec.belvarex.monitor.internal.pal;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.CacheContainer;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.external.timers.CpuTimerFactory;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.LUStatName;
import com.lanritec.belvarex.monitor.external.pal.LUStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALCountAverage;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALDurationStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALElapsedDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatType;
import com.lanritec.belvarex.monitor.external.pal.PALStatistic;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticValue;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Each instance belongs to exactly one requestor, passed to the constructor; getStats and
 * accumulateAnotherPAL synchronize on the instance, while the increment and timing methods do not.
 */
public final class PALImpl implements IPAL
{
    //--------------------------------------------------------------------------
    // Static class members
    //--------------------------------------------------------------------------

    private static final String VERSION = ModuleVersion.register("$Id: PALImpl.java 190484 2016-05-03 08:55:22Z devuser $");

    //--------------------------------------------------------------------------
    // Instance data members
    //--------------------------------------------------------------------------

    private static final LogHelper oLog = new LogHelper(PALImpl.class);

    /**Array list of statistic values corresponding to the statistics described
     * in the PALStatisticFinder object*/
    private ArrayList mStatValList;     //value of each statistic
    /**
     * Decides in getStatVal whether real or dummy values are used, and supplies the identity,
     * thread and page data written by fillInGeneralData and the usage snapshot taken by
     * clearStats.
     */
    private IPRRequestor mRequestor;


    //--------------------------------------------------------------------------
    // Special conditional statistic objects
    // returned by getStatVal when the stats are disabled.
    // Those objects will be incremented but are dummies so they dont matter
    //--------------------------------------------------------------------------
    private static final PALCountAverageImpl gDummyAvgCount = new PALCountAverageImpl(true);

    /**
     * These dummies are static, so every requestor without collection shares them; whatever is
     * added to them is never written to any page or snapshot this class builds.
     */
    private static final PALCountImpl gDummyCount = new PALCountImpl(true);

    //this instances should not be used, use the instances
    //held and created by PAL itself
    private static final PALDurationImpl gDummyDuration = new PALDurationImpl(null,
      null, true, true, false);

    /**
     * A value type without a dummy here would make getStatVal return null while collection is off.
     */
    private static final PALElapsedDurationImpl gDummyElapsedDuration = new PALElapsedDurationImpl(true);


    //a flag (always used) indicating whether the timer values
    //are mutually exclusive, as configured or not
    private boolean mUseMutuallyExclusiveTimers = false;

    /***this stack is used to track nested timer firings*/
    private Stack mTimerStack = new Stack();

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
    public PALImpl(PRRequestor aRequestor, Object aPassivatedData)
    {
        // The requestor must implement IPRRequestor or construction fails with a
        // ClassCastException.
        mRequestor = (IPRRequestor) aRequestor;
        // Read once per instance with a default of true, replacing the field's false initializer,
        // so a later change to the setting only affects PALImpl objects created afterwards.
        mUseMutuallyExclusiveTimers
          = PREngineProvider.getExec().getSettings().getAsBoolean(
              "pal/usemutuallyexclusivetimers", true);

        //prep the static stat finder
        PALStatisticFinderImpl.getInstance();
        // The order of this list defines every index used by getStatVal, populateStats,
        // logTimerStats and accumulateAnotherPAL.
        List mStats = PALStatisticImpl.getStatList();

        //initialize the stat value accumulation list
        if (aPassivatedData != null && (aPassivatedData instanceof ArrayList))
        {
            // The passivated list itself becomes this instance's storage; only its length is
            // checked, not the types of its entries.
            mStatValList = (ArrayList) aPassivatedData;
            // Example: if the definitions grew from 40 to 42 entries, a restored 40-entry list is
            // discarded here and fresh zeroed values are built below.
            if (mStatValList.size() != mStats.size())
            {
                //size is wrong; the stats object might have been changed or upgraded
                oLog.error("Passivated PAL data has incorrect length, ignored");
                mStatValList = null;
            }
        }
        // Reached when there is no passivated data, it is not an ArrayList, or its length did not
        // match.
        if (mStatValList == null)
        {
            mStatValList = new ArrayList(mStats.size());

            // Exactly one value is added per definition, and every definition must have one of the
            // four types below, so that position n in this list still belongs to the definition
            // whose getIdx is n.
            Iterator statIter = mStats.iterator();
            while (statIter.hasNext())
            {
                PALStatisticImpl stat = (PALStatisticImpl)statIter.next();
                PALStatType type = stat.getType();

                if (type == PALStatType.oCount)
                {
                    mStatValList.add(new PALCountImpl());
                }
                else if (type == PALStatType.oDuration)
                {
                    //duration stats use the configured mutual exclusion
                    //unless the statistic is never mutually exclusive
                    boolean useMutuallyExclusiveTimers
                      = stat.mNeverMutuallyExclusive == false && mUseMutuallyExclusiveTimers;
                    // Each duration value holds its definition and this PAL. It is mutually
                    // exclusive only when the node setting is on and the definition is not marked
                    // never mutually exclusive; with the setting on and the flag set, the result
                    // is false.
                    mStatValList.add(
                      new PALDurationImpl(
                        stat, this,
                        useMutuallyExclusiveTimers,
                        false,
                        ((PALDurationStatisticImpl)stat).overrideCpuTimerLevelSettings()));
                }
                else if (type == PALStatType.oAverageCount)
                {
                    mStatValList.add(new PALCountAverageImpl());
                }
                else if (type == PALStatType.oElapsedDuration)
                {
                    mStatValList.add(new PALElapsedDurationImpl());
                }
            }
        }
    }



    //--------------------------------------------------------------------------
    // Overridden methods
    //--------------------------------------------------------------------------

    @Override
    public LUStatName stringToEnum(String palName)
    {
        // getLUStatistic treats a null result as a statistic with no LUStatName counterpart.
        return LUStatName.lookup(palName);
    }

    /** true, if the string in question contains an upper-case letter
     * @param s The string to check. */
    private static boolean containsUpper(final String s)
    {
        // Stops at the first upper-case character; an empty string yields false and a null string
        // throws.
        for (final char c : s.toCharArray())
        {
            if (Character.isUpperCase(c))
            {
                return true;
            }
        }
        return false;
    }



    /**returns the live stack of the timers being used.
    */
    @Override
    public Stack getTimerStack()
    {
        // The stack itself is returned, not a copy, so pushes and pops by callers are what
        // isTiming later sees.
        return mTimerStack;
    }

    @Override
    public Object passivateData()
    {
        // The copy is shallow: count, average and elapsed entries are the same objects as the live
        // ones, and only the duration entries are replaced below.
        ArrayList statCopy = new ArrayList(mStatValList);
        for (int idx = 0; idx < statCopy.size(); idx++)
        {
            PALStatisticValue stat = (PALStatisticValue)statCopy.get(idx);
            if (stat instanceof PALDuration)
            {
                //clone all Durations, stop them (so that the accumulated wall
                //time is exactly that passivated)
                stat = ((PALDurationImpl)stat).copyAndStop();
                statCopy.set(idx, stat);
            }
        }

        // The constructor accepts this list back as aPassivatedData as long as the number of
        // definitions has not changed.
        return statCopy;
    }

    @Override
    public ClipboardPage getStats()
    {
        // With an empty set, fillInOptionalData writes "0" for pxEstimatedRequestorDataSize
        // instead of computing the estimate.
        return getStats(Collections.EMPTY_SET);
    }

    /** Logs the wall time of every duration statistic. */
    @Override
    public void logTimerStats()
    {
      // Definitions and values are walked in lockstep, with statIdx as the position in
      // mStatValList.
      Iterator statIter = PALStatisticImpl.getStatList().iterator();
      int statIdx = 0;

      // Format then parse rounds to the format's fraction digits and drops grouping; for example
      // 2.0 comes back as the string "2" and 1.23456 as "1.235" under the usual default of three
      // fraction digits.
      NumberFormat nf = NumberFormat.getInstance();

      Map timerData = new HashMap();

      while (statIter.hasNext())
      {
          final PALStatisticBaseImpl stat = (PALStatisticBaseImpl)statIter.next();
          final PALStatisticValue statVal = (PALStatisticValue)mStatValList.get(statIdx);

          if (statVal instanceof PALDuration)
          {
              final PALDurationStatistic durationStat = (PALDurationStatistic)stat;
              final PALDuration duration = (PALDuration)statVal;

              final CpuTimer times = duration.getTimes();
              try
              {
                  if (durationStat.getWallTimePropertyName() != null)
                  {
                      // Only the wall time is logged; CPU seconds and non-duration statistics are
                      // left out of the map.
                      timerData.put(durationStat.getWallTimePropertyName(), nf.parse(
                          nf.format(times.getWallSeconds())).toString());
                  }
              }
              catch (final ParseException ignore) {} //shouldn't get parse exception anyway...
          }

          statIdx++;
      }

      // infoForced writes the map however the log level is set.
      oLog.infoForced(StringUtils.concat(0, "timerdata:", timerData));
    }

  /**
         * Builds a new stats page and fills it with the current statistic values.
         * @return ClipboardPage
         */
        @Override
        public synchronized ClipboardPage getStats(Set aOptionalStats)
        {
        // Building and filling run under this instance's lock, the same lock accumulateAnotherPAL
        // takes.
        ClipboardPage statPage = prepareForGetStats(aOptionalStats);

        // false makes populateStats strip the helper _sum and _count properties, so the page shows
        // only the averages.
        populateStats(statPage,false);

        return statPage;
    }

    @Override
    public void populateStats(ClipboardPage statPage, boolean aRetainSumCounts)
    {
        // Can be called several times on one page with different PALs; each call adds its own
        // values to any value already on the page instead of replacing it.
        Iterator statIter = PALStatisticImpl.getStatList().iterator();
        int statIdx = 0;

        NumberFormat nf = NumberFormat.getInstance();
        // The parse after each format turns a locale-specific string such as "1,5" back into a
        // Number whose toString gives "1.5", so the stored text can be read by Double.valueOf on a
        // later merge.
        nf.setGroupingUsed(false);

        while (statIter.hasNext())
        {
            final PALStatistic stat = (PALStatistic)statIter.next();
            final PALStatisticValue statVal = (PALStatisticValue)mStatValList.get(statIdx);

            if (statVal instanceof PALDuration)
            {
                //if the values are already in the clipboardpage, we add them to each other.
                //this way we get accumulation of stats of the parentpalimpl for free
                final PALDurationStatistic durationStat = (PALDurationStatistic)stat;
                final PALDuration duration = (PALDuration)statVal;

                final CpuTimer times = duration.getTimes();
                try
                {
                    if (durationStat.getWallTimePropertyName() != null)
                    {
                        double aWallSeconds = times.getWallSeconds();
                        // A value left on the page by an earlier call; null or blank means this is
                        // the first contribution.
                        String currValue = getPropertyValue(statPage, durationStat.getWallTimePropertyName());
                        if (currValue != null && !"".equals(currValue.trim()))
                        {
                          // Example: the page holds "0.5" and this PAL measured 1.25 seconds, so
                          // 1.75 is written back.
                          aWallSeconds += Double.valueOf(currValue);
                        }
                        // The rounded sum replaces the property, and the entry code chosen for a
                        // non-count value is set along with it.
                        setPropertyValueWithEntryCode(statPage, durationStat.getWallTimePropertyName(),
                            nf.parse(nf.format(aWallSeconds)).toString(), statVal);

                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("PAL Stat: " + durationStat.getWallTimePropertyName() + " Val: "
                            		+ statPage.getString(durationStat.getWallTimePropertyName()));
                        }
                    }
                    // CPU uses the thread CPU seconds of the same timer and is merged the same way
                    // as wall time.
                    if (durationStat.getCPUPropertyName() != null)
                    {
                        double aCPUSeconds = times.getThreadCPUSeconds();
                        String currValue = getPropertyValue(statPage, durationStat.getCPUPropertyName());
                        if (currValue != null && !"".equals(currValue.trim()))
                        {
                          aCPUSeconds += Double.valueOf(currValue);
                        }
                        setPropertyValueWithEntryCode(statPage, durationStat.getCPUPropertyName(),
                            nf.parse(nf.format(aCPUSeconds)).toString(), statVal);
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("PAL Stat: " + durationStat.getCPUPropertyName() + " Val: "
                            		+ statPage.getString(durationStat.getCPUPropertyName()));
                        }
                    }
                }
                catch (final ParseException ignore) {} //ignored
            }
            else if (statVal instanceof PALCount)
            {
                //if the values are already in the stats page, we add them to each
                //other.  This way we get accumulation of stats of the parent palimpl
                //for free
                int aPALCount = ((PALCount)statVal).getCount();
                // Counts are merged by integer addition; an earlier value that is not an integer
                // makes Integer.valueOf throw a NumberFormatException.
                String currValue = getPropertyValue(statPage, stat.getPropertyName());
                if (currValue != null && !"".equals(currValue.trim()))
                {
                  aPALCount += (Integer.valueOf(currValue)).intValue();
                }
                setPropertyValueWithEntryCode(statPage, stat.getPropertyName(),
                    String.valueOf(aPALCount), statVal);
            }
            else if (statVal instanceof PALCountAverage)
            {
                //since averages can't be added directly, we keep
                //count and sum as well as the average.
                long aSum = ((PALCountAverage)statVal).getSum();
                int aCount = ((PALCountAverage)statVal).getCount();
                long aAverage = ((PALCountAverage)statVal).getAverage();
                // Only a stored sum marks an earlier entry; a stored count alone does not trigger
                // the recomputation below.
                boolean aEntryExists = false;
                String currSum = getPropertyValue(statPage, stat.getPropertyName() + "_sum");
                if (currSum != null && !"".equals(currSum.trim()))
                {
                  aSum += Long.valueOf(currSum).longValue();
                  aEntryExists = true;
                }
                String currCount = getPropertyValue(statPage, stat.getPropertyName() + "_count");
                if (currCount != null && !"".equals(currCount.trim()))
                {
                  // The compound += narrows the long result back to int without a check.
                  aCount += Long.valueOf(currCount).longValue();
                }
                // With an earlier sum the average is rebuilt from the merged totals, using integer
                // division; example: stored sum 300 and count 3 plus this PAL's sum 100 and count
                // 1 give 400 / 4 = 100, and a sum of 7 over 2 gives 3.
                if (aEntryExists && aCount != 0)
                {
                  aAverage = aSum / aCount;
                }
                setPropertyValueWithEntryCode(statPage, stat.getPropertyName(),
                    String.valueOf(aAverage), statVal);

                 // When the helpers are removed, a later populateStats on this page finds no sum
                 // and writes its own average in place of the merged one.
                 if (aRetainSumCounts)
                  {
                        setPropertyValueWithEntryCode(statPage,
                                stat.getPropertyName() + "_count", String.valueOf(aCount), statVal);
                        setPropertyValueWithEntryCode(statPage,
                                stat.getPropertyName() + "_sum", String.valueOf(aSum), statVal);
                  }
                  else
                  {
                        statPage.remove(stat.getPropertyName() + "_count");
                        statPage.remove(stat.getPropertyName() + "_sum");
                  }
            }
            else if (statVal instanceof PALElapsedDuration)
            {
                // Elapsed seconds are written with String.valueOf, without the format and parse
                // rounding used for durations.
                double aPALSeconds = ((PALElapsedDuration)statVal).getSeconds();
                String currValue = getPropertyValue(statPage, stat.getPropertyName());

                // isBlank covers both null and whitespace-only values, as the trim checks above
                // do.
                if (! StringUtils.isBlank(currValue))
                {
                  aPALSeconds += Double.valueOf(currValue).doubleValue();
                }
                setPropertyValueWithEntryCode(statPage, stat.getPropertyName(),
                    String.valueOf(aPALSeconds), statVal);
            }

            // Advanced for every definition, including types with no branch here, so positions
            // stay aligned.
            statIdx++;
        }
    }

    @Override
    public ClipboardPage prepareForGetStats(Set aOptionalStats)
    {
        // A new page is acquired for each call; getStats hands it to its caller.
        ClipboardPageAPI statPage = (ClipboardPageAPI) ClipboardPageFactory.acquire();

        statPage.putStringNoIdentifierCheck("pxObjClass",
            "Code-Pega-PAL");

        // General data is written first, then the optional estimate, then the five creation
        // counters below.
        fillInGeneralData(statPage);
        fillInOptionalData(aOptionalStats, statPage);

        IPRNode node = (IPRNode)PREngineProvider.getSession().getNodeContainer();
        // The node's array must hold at least five entries; each becomes a property named "px",
        // then the requestor type name for that index, then "Created".
        int[] nPALStats = node.getRequestorCreationStats();
        //only the first 5 requestor types are reported
        for (int i = 0; i < 5; i++)
        {
            statPage.putString(
                StringUtils.concat(0, "px",
                    PREngineProvider.getSession().static_PRNodeImpl().getRequestorTypeName(i),
                    "Created"
                    ),
                Integer.toString(nPALStats[i])
                );
        }

        return statPage;
    }

    /**
     * Every statistic value written by populateStats goes through here: counts get one entry code,
     * all other value types the other, and then the value is set.
     */
    private void setPropertyValueWithEntryCode(
        ClipboardPage aTargetPage,
        String aPropName,
        String aPropValue,
        PALStatisticValue aPALStatValue)
    {
        // The property is fetched by name and cast, so the page must support ClipboardPropertyAPI
        // for the entry code to be set.
        ClipboardPropertyAPI prop =
            (ClipboardPropertyAPI) aTargetPage.getProperty(aPropName);

        if (aPALStatValue instanceof PALCount)
        {
            prop.setEntryCode("sNY");
        }
        else
        {
            prop.setEntryCode("sRY");
        }
        prop.setValueOverride(aPropValue, false, false, true, true);
    }

    private String getPropertyValue(ClipboardPage aTargetPage, String aPropName)
    {
      // Returns null when the property is absent, which populateStats treats the same as a blank
      // value.
      return aTargetPage.getStringIfPresent(aPropName);
    }

    @Override
    public LUStatistic getLUStatistic()
    {
          // A fresh snapshot is acquired and filled from the live values; nothing is cleared or
          // stopped.
          LUStatistic mCurrentSnapShot = PREngineProvider.getMon().getLUStatisticFactory().acquire();

          Iterator statIter = PALStatisticImpl.getStatList().iterator();
    while (statIter.hasNext())
    {
                Object s = statIter.next();
                PALStatistic stat = (PALStatistic) s;
                // A duration definition can feed two snapshot entries, wall time and thread CPU
                // time, each only if its property name maps to an LUStatName.
                if (stat instanceof PALDurationStatisticImpl) {
                    LUStatName wallName = stringToEnum(((PALDurationStatistic) s).getWallTimePropertyName());
                    LUStatName cpuName = stringToEnum(((PALDurationStatistic) s).getCPUPropertyName());
                    if (wallName != null) {
                    mCurrentSnapShot.setLUStatistic(wallName,getStatWallSeconds(stat));
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("PALDurationStat without a property name detected in PALImpl.getLUStatistic(). " +
                                    "Potentially a non-LUStat PALStat: "
                            + stat.getPropertyName() + " Val: " + getStatWallSeconds(stat) + " : " +
                                getStatThreadCPUSeconds(stat));
                        }
                    }
                    if (cpuName != null) {
                        mCurrentSnapShot.setLUStatistic(cpuName,getStatThreadCPUSeconds(stat));
                    }
                } else {
                    // Other definitions map by their single property name; names without an
                    // LUStatName only produce a debug log line.
                    LUStatName name = stringToEnum(stat.getPropertyName());
                    if (name != null) {
                        mCurrentSnapShot.setLUStatistic(name,getStatValueForLUStats(stat));
                    } else {
                        if (oLog.isDebugEnabled()) {
                            oLog.debug("PALStat without a property name detected in PALImpl.getLUStatistic(). Potentially a non-LUStat PALStat: "
                        + stat.getPropertyName() + " Val: " + getStatValueForLUStats(stat));
            }
                    }
                    }
             }
        // Process CPU is not one of the per-requestor values, so it is read from a temporary timer
        // that is released straight after.
        CpuTimer processCPUTime = getTimerForpxProcessCPU();
        mCurrentSnapShot.setLUStatistic(LUStatName.pxProcessCPU,processCPUTime.getProcessCPUSeconds());
        CpuTimerFactory.release(processCPUTime);

        return mCurrentSnapShot;
    }

    private double getStatValueForLUStats(PALStatistic theStat)
    {
        double value;
    // Looked up by getIdx; a value matching none of the three types, such as a duration, yields 0.
    Object someStat = mStatValList.get(theStat.getIdx());
    if (someStat instanceof PALCount)
    {
          PALCount thisStat = (PALCount)someStat;
          value = thisStat.getCount();
        }
    else
    {
          if (someStat instanceof PALElapsedDuration)
          {
                  PALElapsedDuration elapsedStat = (PALElapsedDuration)someStat;
                  value = elapsedStat.getSeconds();
                }
          else
          {
                        if (someStat instanceof PALCountAverage)
                        {
                    PALCountAverage thisStat = (PALCountAverage)someStat;
                    value = thisStat.getAverage();
                          }
                else
                {
                    //is inapplicable
                    value = 0;
                          }
                  }
            }
        return value;
        }

  private int getStatAverage(PALStatistic theStat)
        {
        // Narrows the long average to int.
        return (int)((PALCountAverage)mStatValList.get(theStat.getIdx())).getAverage();
        }

    private double getStatWallSeconds(PALStatistic theTimer)
            {
        // Reads the live timer of the duration at the definition's index; the cast fails if that
        // value is not a duration.
        return ((PALDuration)mStatValList.get(theTimer.getIdx())).getTimes().getWallSeconds();
            }

    private double getStatThreadCPUSeconds(PALStatistic theTimer)
            {
        return ((PALDuration)mStatValList.get(theTimer.getIdx())).getTimes().getThreadCPUSeconds();
                }

    private void fillInOptionalData(Set aStats, ClipboardPage aStatPage)
    {
        // The requestor's data size is estimated only when the caller asks for it by name;
        // otherwise "0" is written so the property is always present.
        if (aStats.contains("pxEstimatedRequestorDataSize"))
        {
            aStatPage.putString("pxEstimatedRequestorDataSize",
                String.valueOf(mRequestor.estimateDataSize()));
        }
        else
        {
            aStatPage.putString("pxEstimatedRequestorDataSize",
            "0");
        }
    }

    @Override
    public ClipboardPage getStats(String aConnectionID, String aThreadName)
    {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException();
    }

    //call through to clear everything...
    @Override
    public void clearStats()
    {
        // The no-argument form always records a usage snapshot before clearing.
        clearStats(true);
    }

    @Override
    public void clearStats(boolean aTakeUsageSnapshot)
    {
        // The snapshot is taken first, so it sees the values as they were before the reset below.
        if ( aTakeUsageSnapshot )
        {
            ( (IPRRequestor)mRequestor ).getMonRequestorState().takeUsageSnapshot("PALCLEAR");
        }

        // Values are cleared in place rather than replaced, so any object already handed out by
        // getStatVal keeps working and is reset too.
        Iterator statValIter = mStatValList.iterator();
        while (statValIter.hasNext())
        {
            PALStatisticValue statVal = (PALStatisticValue) statValIter.next();
            statVal.clear();
        }
    }

/// BEGIN CONVENIENCE METHODS

    @Override
    public void incrementConnectCount()
    {
        ((PALCount) getStatVal(PALStatisticFinderImpl.getInstance().getConnectCount())).increment();
    }

    /**
     * Like the other convenience methods, this goes through getStatVal, so while collection is off
     * the increment lands on the shared dummy count.
     */
    @Override
    public void incrementAlertCount()
    {
        ((PALCount) getStatVal(PALStatisticFinderImpl.getInstance().getAlertCount())).increment();
    }

    @Override
    public void incrementExceptionCount()
    {
        ((PALCount) getStatVal(PALStatisticFinderImpl.getInstance().getExceptionCount())).increment();
    }

    /**
     * Should be paired with stopTimingConnect on the same requestor so the connect duration is
     * stopped again.
     */
    @Override
    public void startTimingConnect()
    {
        ((PALDuration) getStatVal(PALStatisticFinderImpl.getInstance().getConnectElapsed())).startRecursiveTiming();
    }

    @Override
    public void stopTimingConnect()
    {
        ((PALDuration) getStatVal(PALStatisticFinderImpl.getInstance().getConnectElapsed())).stopTiming();
    }

/// END CONVENIENCE METHODS




    /**
      Returns the value of the given statistic for this requestor.  When the
      requestor does not collect PAL statistics, a shared dummy value of the
      statistic's type is returned instead.

      @param aStat the statistic to retrieve.
      @return PALStatisticValue associated with the statistic indicated.
    */
    @Override
    public PALStatisticValue getStatVal(PALStatistic aStat)
    {
        // Collection is checked on every call, so switching it for the requestor takes effect at
        // the next lookup.
        IPRRequestor reqCurrent = mRequestor;

        if (reqCurrent.getMonRequestorState().arePALStatsCollected())
        {
            return (PALStatisticValue)mStatValList.get(aStat.getIdx());
        }
        else
        {
            if (oLog.isDebugEnabled()) {
                oLog.debug("Returning a dummy object for "+aStat.getPropertyName()+" for requestor "+mRequestor.getId());
            }

            // The dummy is chosen by the definition's type, matching the value class the caller
            // will cast to.
            if (aStat.getType() == PALStatType.oAverageCount)
            {
                return gDummyAvgCount;
            }
            else if (aStat.getType() == PALStatType.oCount)
            {
                return gDummyCount;
            }
            else if (aStat.getType() == PALStatType.oDuration)
            {
                return gDummyDuration;
            }
            else if (aStat.getType() == PALStatType.oElapsedDuration)
            {
                return gDummyElapsedDuration;
            }
        }

        // Only reached while collection is off and the type matches none of the four dummies.
        return null;
    }


    // Callers must release the acquired timer.
    private CpuTimer getTimerForpxProcessCPU()
    {
        // Each timer acquired here must be handed back to CpuTimerFactory.release, as
        // getLUStatistic and fillInGeneralData do.
        return CpuTimerFactory.acquire(true, true);
    }

    private void fillInGeneralData(ClipboardPage aPALPage)
    {
        // A fixed version string written on every page.
        aPALPage.putString("pxPALVersion", "06-01");
        IPRRequestor requestorImpl = mRequestor;
        // Uses the requestor's current thread if it has one; otherwise the thread of its last
        // thread name is fetched or created.
        final PRThread thrHandle = requestorImpl.getThread() != null ?
                requestorImpl.getThread() : requestorImpl.getOrCreateThread(requestorImpl.getLastThreadName());

        long currentTime = System.currentTimeMillis();
        // The wall clock at the time the page is built, formatted by PRDateFormat.formatIDT.
        aPALPage.putString("pxPALWall", PRDateFormat.formatIDT(currentTime));

        final ClipboardPage nodePage = thrHandle.getNodePage();
        aPALPage.putString("pxSystemName", (nodePage.getString("pxSystemName")));
        aPALPage.putString("pxSystemNode", (nodePage.getString("pxSystemNode")));
        // The same format and parse rounding as in populateStats is applied to the process CPU
        // seconds.
        final CpuTimer pxProcessCPUTimer = getTimerForpxProcessCPU();
        try
        {
            NumberFormat nf = NumberFormat.getInstance();
            aPALPage.putString("pxProcessCPU", (nf.parse(
                nf.format(pxProcessCPUTimer.getProcessCPUSeconds())).toString()));
            if (oLog.isDebugEnabled())
            {
                oLog.debug("PAL Stat: pxProcessCPU Val: " + (nf.parse(
                    nf.format(pxProcessCPUTimer.getProcessCPUSeconds())).toString()));
            }
        }
        catch (final ParseException ignore) {} //ignored
        // Placed after the try so the timer is returned even when parsing fails.
        CpuTimerFactory.release(pxProcessCPUTimer);
        aPALPage.putString("pxProcessStartWall", nodePage.getString("pxProcessStartedWall"));

        // The name of the Java thread building the page is stored as the process ID.
        aPALPage.putString("pxProcessID", Thread.currentThread().getName());

       final ClipboardPage requestorPage = mRequestor.getRequestorPage();
       aPALPage.putString("pxRequestorID", mRequestor.getId());
       aPALPage.putString("pxRequestorStart", requestorPage.getString("pxRequestorStart"));
       aPALPage.putString("pyUserIdentifier", requestorPage.getString("pyUserIdentifier"));
       aPALPage.putString("pyUserName", requestorPage.getString("pyUserName"));
       aPALPage.putString("pxSystemPort", requestorPage.getString("pxReqServerPort"));
       aPALPage.putString("pxPassivationAt", requestorPage.getString("pxPassivationAt"));
       aPALPage.putString("pxActivationAt", requestorPage.getString("pxActivationAt"));


        final ClipboardPage threadPage = thrHandle.getThreadPage();

        aPALPage.putString("pxThreadID", threadPage.getString("pxThreadName"));
        // The number of page names on the thread, written as a decimal string.
        aPALPage.putString("pxPagesNamed", thrHandle.getPageNames().size() + "");


        final CacheContainer theCache = PREngineProvider.getData().getCacheContainer();
        // Cache figures are copied from the first results entry of the cache statistics page.
        final ClipboardPage cacheStats = theCache.getCacheStatistics().getPage(".pxResults(1)");
        // Three outcomes: "On", "Off Thread" when only this thread has caching off, and "Off
        // Global" when caching is off everywhere.
        if (theCache.enabledGlobally())
        {
            if (thrHandle.getCacheEnabled())
            {
                aPALPage.putString("pxCacheEnabled", "On");
            }
            else
            {
                aPALPage.putString("pxCacheEnabled", "Off Thread");
            }
        }
        else
        {
            aPALPage.putString("pxCacheEnabled", "Off Global");
        }

        aPALPage.putString("." + "pxCacheTarget", cacheStats.getString("pxCacheTarget"));
        aPALPage.putString("." + "pxCacheLimit", cacheStats.getString("pxCacheLimit"));
        aPALPage.putString("." + "pxCacheMax", cacheStats.getString("pxCacheMax"));
        aPALPage.putString("." + "pxCachedInstances", cacheStats.getString("pxCachedInstances"));
        aPALPage.putString("." + "pxCacheHighWaterMark", cacheStats.getString("pxCacheHighWaterMark"));
        aPALPage.putString("." + "pxRuleAliases", cacheStats.getString("pxRuleAliases"));
        aPALPage.putString("." + "pxRuleIdentities", cacheStats.getString("pxRuleIdentities"));
        aPALPage.putString("." + "pxCachedClasses", cacheStats.getString("pxCachedClasses"));
        aPALPage.putString("." + "pxCacheHits", cacheStats.getString("pxCacheHits"));
        aPALPage.putString("." + "pxCacheHitNotFounds", cacheStats.getString("pxCacheHitNotFounds"));
        aPALPage.putString("." + "pxCacheMisses", cacheStats.getString("pxCacheMisses"));
        aPALPage.putString("." + "pxRRCacheHits", cacheStats.getString("pxRRCacheHits"));
        aPALPage.putString("." + "pxRRCacheHitNotFounds", cacheStats.getString("pxRRCacheHitNotFounds"));
        aPALPage.putString("." + "pxRRCacheMisses", cacheStats.getString("pxRRCacheMisses"));
        aPALPage.putString("." + "pxCacheHitRate", cacheStats.getString("pxCacheHitRate"));
        aPALPage.putString("." + "pxCacheMissRate", cacheStats.getString("pxCacheMissRate"));
        aPALPage.putString("." + "pxDateTimeAdded", cacheStats.getString("pxDateTimeAdded"));
        aPALPage.putString("." + "pxDateTimeCleared", cacheStats.getString("pxDateTimeCleared"));
        aPALPage.putString("." + "pxCacheClears", cacheStats.getString("pxCacheClears"));

        // Read counts kept by StorageStreamCommon for each stream version are written as plain
        // integers.
        aPALPage.putString(
            "." + "pxInstancesReadWithV7Stream",
            Integer.toString(StorageStreamCommon.getV7StreamsReadCount()));

        aPALPage.putString(
                "." + "pxInstancesReadWithV6Stream",
                Integer.toString(StorageStreamCommon.getV6StreamsReadCount()));

        aPALPage.putString(
            "." + "pxInstancesReadWithV5Stream",
            Integer.toString(StorageStreamCommon.getV5StreamsReadCount()));

        aPALPage.putString(
            "." + "pxInstancesReadWithV4Stream",
            Integer.toString(StorageStreamCommon.getV4StreamsReadCount()));

        aPALPage.putString(
            "pxDBThreshold", Long.toString(
                PREngineProvider.getData().getOPTIMETHRESHOLD()));

        // The declarative page figures come from the node of the thread's requestor, not from the
        // session's node container used in prepareForGetStats.
        final IPRNode node = (IPRNode)thrHandle.getRequestor().getNode();
        aPALPage.putString("." + "pxDeclarativePageCount", Integer.toString(node.getDeclarativePageNameCount()));
        aPALPage.putString("." + "pxDeclarativePageSize",  Long.toString(node.getDeclarativePageSize()));

    }


    @Override
    public void startOrStopTimer(final String timer, final boolean on) {
        // Does nothing except, at debug level, log a message with a new Exception so the caller's
        // stack trace shows up in the log.
        if (oLog.isDebugEnabled()) {
            //exception is used to make a stacktrace to find usages of this method
            oLog.debug("Deprecated no-op startOrStopTimer(String, boolean) of PALImpl.java was called.  The method should not be used.  See stack trace", new Exception());
        }
    }


    /**
     * Same behaviour as startOrStopTimer: a debug-only log line with a stack trace and no timing.
     */
    @Override
    public void startJavaStepTimer(final boolean aNewStep) {
        if (oLog.isDebugEnabled()) {
            //exception is used to make a stacktrace to find usages of this method
            oLog.debug("Deprecated no-op startJavaStepTimer(boolean) of PALImpl.java was called.  The method should not be used.  See stack trace", new Exception());
        }
    }


    /**
     * Same debug-only logging, with no timer stopped.
     */
    @Override
    public void stopJavaStepTimer() {
        if (oLog.isDebugEnabled()) {
            //exception is used to make a stacktrace to find usages of this method
            oLog.debug("Deprecated no-op stopJavaStepTimer() of PALImpl.java was called.  The method should not be used.  See stack trace", new Exception());
        }
    }


    @Override
    public int getInteraction() {
        // While collection is off this reads the shared dummy count, not this requestor's.
        final PALCount val = (PALCount)getStatVal(PALStatisticFinderImpl.getInstance().getInteractions());
        return val.getCount();
    }

    @Override
    public int newInteraction() {
        // Increments the interaction count, then resets the DB input byte count so it covers only
        // the new interaction; example: a count of 4 becomes 5, and 5 is returned.
        PALCount interaction = (PALCount)getStatVal(PALStatisticFinderImpl.getInstance().getInteractions());
        interaction.increment();
        PALCount bytes = (PALCount)getStatVal(PALStatisticFinderImpl.getInstance().getDBInteractionBytesInput());
        bytes.clear();
        return interaction.getCount();
    }


    @Override
    public void incrementFlowCount() {
        PALCount flowCount = (PALCount)getStatVal(PALStatisticFinderImpl.getInstance().getFlowCount());
        flowCount.increment();
    }

    /**
     * The argument is ignored; the interaction number only changes through newInteraction and
     * clearStats.
     */
    @Override
    public void setInteraction(final int aInteractionNumber) {
        // Intentionally empty.
    }

    @Override
    public boolean areTimersMutuallyExclusive() {
        // The node setting read in the constructor, not the per-statistic value passed to each
        // duration.
        return mUseMutuallyExclusiveTimers;
    }

    /**
     * Whether any timer is currently running.
     *
     * @return {@code true} if the timer stack is not empty, otherwise {@code false}.
     */
    @Override
    public boolean isTiming() {
        // True while at least one entry sits on the shared timer stack.
        if (!mTimerStack.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Prints each statistic name that has no LUStatName counterpart, comparing lower-case names
     * with "px" removed; example: a definition named pxConnectCount is compared as "connectcount".
     */
    public static void main(final String[] args) {
        ArrayList<String> LUList = new ArrayList<String>();
        ArrayList<String> PALList = new ArrayList<String>();

        for (final LUStatName stat : LUStatName.values()) {
            final String id = StringUtils.toLowerCase(null, stat.getPALName());
            LUList.add(id);
        }

        for (final Object s : PALStatisticImpl.getStatList()) {
            PALStatistic stat = ((PALStatistic) s);
            if (stat instanceof PALDurationStatisticImpl) {
                final String[] elems = stat.getPropertyName().split("/");
                // A duration name holding two names separated by a slash is split and both are
                // checked; a single name is checked only if it contains "Elapsed" or "CPU".
                if (elems.length == 2) {
                    PALList.add(elems[0].toLowerCase().replace("px", ""));
                    PALList.add(elems[1].toLowerCase().replace("px", ""));
                } else if (elems[0].contains("Elapsed")) {
                    PALList.add(elems[0].toLowerCase().replace("px", ""));
                } else if (elems[0].contains("CPU")) {
                    PALList.add(elems[0].toLowerCase().replace("px", ""));
                }
            } else {
                // Non-duration names are checked as they are, lower-cased and with "px" removed.
                PALList.add(
                        stat.getPropertyName().toLowerCase().replace("px", ""));
            }
        }

        for (final String s : PALList) {
            if (!LUList.contains(s)) {
                System.out.println(s);
            }
        }
    }

    /**
     * Accumulate the statistic values of another PAL into this one.
     *
     * @param aPAL other PAL used for the accumulation.
     */
    @Override
    public synchronized void accumulateAnotherPAL(IPAL aPAL) {

        // aPAL must be a PALImpl built on the same definition list; only this instance's lock is
        // held, not that of aPAL.
        for (Object aStat : PALStatisticImpl.getStatList()) {
            PALStatistic palStat = (PALStatistic) aStat;
            PALStatisticValue aPassedValue = (PALStatisticValue) ((PALImpl) aPAL).mStatValList.get(
                    palStat.getIdx());
            PALStatisticValue currentValue = (PALStatisticValue)mStatValList.get(palStat.getIdx());
            // Each value merges the other PAL's value at the same index, so the entries at equal
            // positions must be of the same type.
            currentValue.accumulate(aPassedValue);
        }
    }

    /**
     * Does nothing; accumulateAnotherPAL is the only merge path in this class.
     */
    @Override
    public void accumulateThreadPAL() {
        // Intentionally empty.
    }

    /**
     * Does nothing; the argument is not stored.
     */
    @Override
    public void setRequestorPAL(final IPAL aPAL) {
        // Intentionally empty.
    }

}
