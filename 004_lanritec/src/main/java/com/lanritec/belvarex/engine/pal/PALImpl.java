/*
 * Keeps one requestor's performance statistics as a list of value objects (counts, averages and
 * duration timers) whose positions line up with PALStatistic.getStatList(), and reports them as a
 * clipboard page, an LUStatistic snapshot or a log line. The constructor either reuses a list
 * handed back by passivateData or builds a fresh one by statistic type. Updaters such as
 * incrementConnectCount or startJavaStepTimer go through getStatVal, which hands out shared dummy
 * values while the requestor is not collecting statistics. Reporting methods read the list
 * directly by index, so they see the real values whatever that setting is. Duration timers may be
 * given a reference to this object, through which they reach its timer stack and exclusivity flag.
 */
package com.lanritec.belvarex.engine.pal;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.clipboard.StorageStreamCommon;
import com.lanritec.belvarex.engine.context.PREnvironment;
import com.lanritec.belvarex.engine.context.PRNodeImpl;
import com.lanritec.belvarex.engine.context.PRRequestorImpl;
import com.lanritec.belvarex.engine.database.CacheContainer;
import com.lanritec.belvarex.engine.database.DatabaseImpl;
import com.lanritec.belvarex.nativeutil.CpuTimer;
import com.lanritec.belvarex.nativeutil.CpuTimerFactory;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.pal.PAL;
import com.lanritec.belvarex.pub.util.PRDateFormat;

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
 * This is the implementation of PAL.
 */
public final class PALImpl implements PAL
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: PALImpl.java,v 1.61 2007/05/04 18:55:56 devuser Exp $");

    /**
     * Built during class initialization; logClassDef resolves this class by name and caches it in
     * palImplClass, which is declared further down.
     */
    private final static LogHelper oLog = new LogHelper(logClassDef());

    /**
     * One value object per statistic, in the same order as PALStatistic.getStatList(); every
     * lookup by getIdx() depends on this alignment, and a passivated list is accepted only when
     * its length matches.
     */
    private ArrayList mStatValList;
    /**
     * The owning requestor: arePALStatsCollected decides whether getStatVal returns real or dummy
     * values, and it also supplies the requestor page, id, threads and data-size estimate used in
     * reports.
     */
    private PRRequestorImpl mRequestor;
    /**
     * These three are static, shared by every instance, and returned by getStatVal when the
     * requestor is not collecting statistics, so updates made then land here instead of in
     * mStatValList.
     */
    private final static PALCountAverage gDummyAvgCount = new PALCountAverage(true);
    private final static PALCount        gDummyCount    = new PALCount(true);
    private final static PALDuration     gDummyDuration = new PALDuration(null, null, true, true);
    // Whether duration timers are kept from overlapping one another
    private boolean mUseMutuallyExclusiveTimers = false;

    // Stack of timers shared by the mutually exclusive duration timers
    private Stack mTimerStack = new Stack();

    /**
     * Creates the PAL data, restoring it from passivated data when that is usable
     */
    public PALImpl(PRRequestor aRequestor, Object aPassivatedData)
    {
        // The cast means a requestor of any other implementation fails here with
        // ClassCastException.
        mRequestor = (PRRequestorImpl) aRequestor;
        // The setting defaults to true when absent, so the false initializer on the field only
        // holds until this line runs.
        mUseMutuallyExclusiveTimers = Settings.getAsBoolean("pal/usemutuallyexclusivetimers", true);
        List theStats = PALStatistic.getStatList();
        // Anything other than an ArrayList, including null, is passed over silently and a fresh
        // list is built below.
        if( aPassivatedData != null && aPassivatedData instanceof ArrayList )
        {
            // The passivated list itself becomes the live list; it is not copied.
            mStatValList = (ArrayList) aPassivatedData;
            // A list whose length differs from the current statistic list cannot be index-aligned
            // with it, so it is logged, dropped, and the fresh-build branch below runs instead.
            if( mStatValList.size() != theStats.size() )
            {
                oLog.error("Passivated PAL data has incorrect length, ignored");
                mStatValList = null;
            }
        }

        if( mStatValList == null )
        {
            // Builds one value per statistic in list order; the type of each PALStatistic picks
            // the value class, so position i of the new list belongs to statistic i.
            mStatValList = new ArrayList(theStats.size());
            Iterator statIter = theStats.iterator();
            while( statIter.hasNext() )
            {
                PALStatistic next = (PALStatistic) statIter.next();
                PALStatistic.Type type = next.getType();
                if( type == PALStatistic.Type.oCount )
                {
                    mStatValList.add(new PALCount());
                }
                else if( type == PALStatistic.Type.oDuration )
                {
                    // Statistics flagged as never mutually exclusive get no reference to this
                    // object and a false flag, whatever the setting says; all other durations get
                    // this object and the configured flag.
                    if( next.mNeverMutuallyExclusive )
                    {
                        mStatValList.add(new PALDuration(next, null, false));
                    }
                    else
                    {
                        // Passing this object lets the duration reach getTimerStack and
                        // areTimersMutuallyExclusive.
                        mStatValList.add(new PALDuration(next, this, mUseMutuallyExclusiveTimers));
                    }
                }
                else if( type == PALStatistic.Type.oAverageCount )
                {
                    mStatValList.add(new PALCountAverage());
                }
            }
        }
    }

    /**
     * Get the timer stack
     */
    public Stack getTimerStack()
    {
        // Returns the live stack itself, not a copy, so any push or pop by a caller changes the
        // state every duration holding this object sees.
        return mTimerStack;
    }

    /**
     * Generate passivated data
     *
     * @return An object with the passivated data
     */
    public Object passivateData()
    {
        // Shallow copy: count and average entries are the very objects in the live list; only
        // duration entries are swapped below.
        ArrayList toSerialize = new ArrayList(mStatValList);
        for( int i = 0; i < toSerialize.size(); i++ )
        {
            PALStatisticValue obj = (PALStatisticValue) toSerialize.get(i);
            if( obj instanceof PALDuration )
            {
                // Each duration slot in the copy holds what copyAndStop returns, while the live
                // list keeps its original duration object; the copy keeps the full length, which
                // the constructor checks when this list is passed back in.
                obj = ((PALDuration) obj).copyAndStop();
                toSerialize.set(i, obj);
            }
        }

        // The returned list has the same length and order as mStatValList.
        return toSerialize;
    }

    /**
     * Generates the statistic clipboard
     *
     * @return the stats clipboard
     */
    public ClipboardPage getStats()
    {
        // Passes an empty set, so fillInOptionalData reports pxEstimatedRequestorDataSize as "0".
        return getStats(Collections.EMPTY_SET);
    }

    /**
     * Logs the wall-clock seconds of each duration statistic that has a wall-time property name as
     * one line of the form "timerdata:{name=value, ...}"; counts and averages are skipped, and the
     * entry order is that of a HashMap, so unspecified.
     */
    public void logTimerStats()
    {
        Iterator theStats = PALStatistic.getStatList().iterator();
        // statIdx advances together with the iterator, so the value at position statIdx of
        // mStatValList pairs with the current statistic.
        int statIdx = 0;
        // The default-locale formatter is used only for a format-then-parse round trip, never to
        // store formatted text directly.
        NumberFormat nf = NumberFormat.getInstance();
        Map timerData = new HashMap();
        while( theStats.hasNext() )
        {
            PALStatistic theStat = (PALStatistic) theStats.next();
            PALStatisticValue theStatVal = (PALStatisticValue) mStatValList.get(statIdx);
            if( theStatVal instanceof PALDuration )
            {
                PALDurationStatistic theDurStat = (PALDurationStatistic) theStat;
                PALDuration duration = (PALDuration) theStatVal;
                CpuTimer times = duration.getTimes();
                try
                {
                    if( theDurStat.getWallTimePropertyName() != null )
                    {
                        // The round trip rounds to the formatter's default three fraction digits
                        // and drops grouping: 1234.56789 formats as "1,234.568" in a US locale and
                        // parses back to 1234.568, while 2.0 formats as "2" and parses to a Long,
                        // giving "2".
                        timerData.put(theDurStat.getWallTimePropertyName(), nf.parse(nf.format(times.getWallSeconds())).toString());
                    }

                }
                catch (ParseException e)
                {
                    //ignore
                }
            }
            statIdx++;
        }
        oLog.infoForced("timerdata:" + timerData);
    }
    /**
     * Generates the statistic clipboard
     *
     * @param aOptionalStats A set of optional statistic names that caller wants
     * @return the stats clipboard
     */
    public ClipboardPage getStats(final Set aOptionalStats)
    {
        ClipboardPage statPage = ClipboardPageFactory.acquire();
        // Sets the page's object class before any statistics are added.
        statPage.putString("pxObjClass", "Code-Pega-PAL");

        // fillInGeneralData adds identification, process CPU and cache figures; fillInOptionalData
        // then adds the data-size estimate or zero.
        fillInGeneralData(statPage);
        fillInOptionalData(aOptionalStats, statPage);

        // Retrieves statistics maintained by the node() instance
        PRNodeImpl node = (PRNodeImpl) PREnvironment.getNodeContainer();
        // Reads four requestor-type counters at indexes 0 to 3; for a type name T the property
        // written is "pxTCreated", holding the counter as a decimal string.
        int [] nPALStats = node.getRequestorCreationStats();
        for( int i = 0; i < 4; i++ )
        {
            statPage.putString("px" + PRNodeImpl.getRequestorTypeName(i) + "Created",
                               Integer.toString(nPALStats[i]));
        }

        Iterator theStats = PALStatistic.getStatList().iterator();
        int statIdx = 0;
        // One formatter serves every duration on this page.
        NumberFormat nf = NumberFormat.getInstance();
        while( theStats.hasNext() )
        {
            PALStatistic theStat = (PALStatistic) theStats.next();
            // Reads the live list directly, not through getStatVal, so real values are reported
            // even when the requestor is not collecting statistics.
            PALStatisticValue theStatVal = (PALStatisticValue) mStatValList.get(statIdx);
            if( theStatVal instanceof PALDuration )
            {
                // The cast assumes each statistic whose value is a PALDuration is a
                // PALDurationStatistic.
                PALDurationStatistic theDurStat = (PALDurationStatistic) theStat;
                PALDuration duration = (PALDuration) theStatVal;
                CpuTimer times = duration.getTimes();
                try
                {
                    // Either property name may be null, in which case that half of the timing is
                    // not reported; a ParseException while writing wall time also skips the CPU
                    // value of this statistic, since both share one try block.
                    if( theDurStat.getWallTimePropertyName() != null )
                    {
                        statPage.putString(theDurStat.getWallTimePropertyName(), nf.parse(nf.format(times.getWallSeconds())).toString());
                        if( oLog.isDebugEnabled() )
                        {
                            // Repeats the same formatting work for the log and runs only when
                            // debug logging is enabled.
                            oLog.debug("PAL Stat: " + theDurStat.getWallTimePropertyName() + " Val: " + nf.parse(nf.format(times.getWallSeconds())).toString());
                        }
                    }
                    if( theDurStat.getCPUPropertyName() != null )
                    {
                        statPage.putString(theDurStat.getCPUPropertyName(), nf.parse(nf.format(times.getThreadCPUSeconds())).toString());
                        if( oLog.isDebugEnabled() )
                        {
                            oLog.debug("PAL Stat: " + theDurStat.getCPUPropertyName() + " Val: " + nf.parse(nf.format(times.getThreadCPUSeconds())).toString());
                        }
                    }
                }
                catch (ParseException e)
                {
                    //ignore
                }
            }
            else if( theStatVal instanceof PALCount )
            {
                // Counts are written as plain integers, for example "17".
                statPage.putString(theStat.getPropertyName(), String.valueOf(((PALCount) theStatVal).getCount()));
            }
            else if( theStatVal instanceof PALCountAverage )
            {
                // The average goes through String.valueOf without rounding, whereas getLUStatistic
                // casts it to int.
                statPage.putString(theStat.getPropertyName(), String.valueOf(((PALCountAverage) theStatVal).getAverage()));
            }
            statIdx++;
        }

        // The page from ClipboardPageFactory.acquire is handed to the caller as is.
        return statPage;
    }


    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.pub.pal.PAL#getLUStatistic()
     */
    public LUStatistic getLUStatistic()
    {
        // Fills a fresh LUStatistic from the live list: counts, one average, wall seconds and
        // thread CPU seconds of durations, and finally process CPU; each helper casts the slot to
        // the value class it expects, so a statistic passed to the wrong helper throws
        // ClassCastException.
        LUStatistic mCurrentSnapShot = LUStatisticFactory.acquire();
        mCurrentSnapShot.setActivityCount(getStatCount(PALStatistic.oActivityCount));
        mCurrentSnapShot.setAlertCount(getStatCount(PALStatistic.oAlertCount));
        mCurrentSnapShot.setCommitCount(getStatCount(PALStatistic.oCommitCount));
        mCurrentSnapShot.setCommitRowCount(getStatCount(PALStatistic.oCommitRowCount));
        mCurrentSnapShot.setConnectCount(getStatCount(PALStatistic.oConnectCount));
        mCurrentSnapShot.setDBInputBytes(getStatCount(PALStatistic.oDBBytesInput));
        mCurrentSnapShot.setDBOpExceedingThresholdCount(getStatCount(PALStatistic.oOpExceedingThresholdCount));
        mCurrentSnapShot.setDBOutputBytes(getStatCount(PALStatistic.oDBBytesOutput));
        mCurrentSnapShot.setDeclarativeRuleReadCount(getStatCount(PALStatistic.oDeclarativeRuleReadCount));
        mCurrentSnapShot.setDeclarativeRulesInvokedBackgroundCount(getStatCount(PALStatistic.oDeclarativeRulesInvokedBackgroundCount));
        mCurrentSnapShot.setDeclarativeRulesInvokedCount(getStatCount(PALStatistic.oDeclarativeRulesInvokedCount));
        mCurrentSnapShot.setDeclarativeRulesLookupCount(getStatCount(PALStatistic.oDeclarativeRulesLookupCount));
        mCurrentSnapShot.setDeclExprCtxFreeUseCount(getStatCount(PALStatistic.oDeclExprCtxFreeUseCount));
        mCurrentSnapShot.setDeclExprCtxSensUseCount(getStatCount(PALStatistic.oDeclExprCtxSensUseCount));
        mCurrentSnapShot.setFlowCount(getStatCount(PALStatistic.oFlowCount));
        mCurrentSnapShot.setIndexCount(getStatCount(PALStatistic.oIndexCount));
        mCurrentSnapShot.setInputBytes(getStatCount(PALStatistic.oBytesInput));
        mCurrentSnapShot.setInteractions(getStatCount(PALStatistic.oInteractions));
        mCurrentSnapShot.setJavaAssembleCount(getStatCount(PALStatistic.oJavaAssembleCount));
        mCurrentSnapShot.setJavaCompileCount(getStatCount(PALStatistic.oJavaCompileCount));
        mCurrentSnapShot.setJavaGenerateCount(getStatCount(PALStatistic.oJavaGenerateCount));
        mCurrentSnapShot.setJavaStepCount(getStatCount(PALStatistic.oJavaStepCount));
        mCurrentSnapShot.setJavaSyntaxCount(getStatCount(PALStatistic.oJavaSyntaxCount));
        mCurrentSnapShot.setLegacyRuleAPIUsedCount(getStatCount(PALStatistic.oLegacyRuleAPIUsedCount));
        mCurrentSnapShot.setListRowWithFilteredStreamCount(getStatCount(PALStatistic.oListRowWithFilteredStreamCount));
        mCurrentSnapShot.setListRowWithUnfilteredStreamCount(getStatCount(PALStatistic.oListRowWithUnfilteredStreamCount));
        mCurrentSnapShot.setListRowWithoutStreamCount(getStatCount(PALStatistic.oListRowWithoutStreamCount));
        mCurrentSnapShot.setListWithFilteredStreamCount(getStatCount(PALStatistic.oListWithFilteredStreamCount));
        mCurrentSnapShot.setListWithUnfilteredStreamCount(getStatCount(PALStatistic.oListWithUnfilteredStreamCount));
        mCurrentSnapShot.setListWithoutStreamCount(getStatCount(PALStatistic.oListWithoutStreamCount));
        mCurrentSnapShot.setLookupListDBFetches(getStatCount(PALStatistic.oLookupListDBFetches));
        mCurrentSnapShot.setNewFUAInstances(getStatCount(PALStatistic.oNewFUAInstances));
        mCurrentSnapShot.setOtherBrowseFilterCnt(getStatCount(PALStatistic.oOtherBrowseFilterCount));
        mCurrentSnapShot.setOtherBrowseReturned(getStatCount(PALStatistic.oOtherBrowseReturned));
        mCurrentSnapShot.setOtherCount(getStatCount(PALStatistic.oOtherCount));
        mCurrentSnapShot.setOtherFromCacheCount(getStatCount(PALStatistic.oOtherFromCacheCount));
        mCurrentSnapShot.setOtherIOCount(getStatCount(PALStatistic.oOtherIOCount));

        mCurrentSnapShot.setOutputBytes(getStatCount(PALStatistic.oBytesOutput));
        mCurrentSnapShot.setParseRuleCount(getStatCount(PALStatistic.oParseRuleCount));
        mCurrentSnapShot.setPassivationCount(getStatCount(PALStatistic.oPassivationCount));
        // The average is cast to int, dropping the fraction: an average of 12.9 is stored as 12.
        mCurrentSnapShot.setPassivationSizeAverage(getStatAverage(PALStatistic.oPassivationSizeAverage));
        mCurrentSnapShot.setPassivationSizeLast(getStatCount(PALStatistic.oPassivationSizeLast));
        mCurrentSnapShot.setPassivationSizePeak(getStatCount(PALStatistic.oPassivationSizePeak));
        mCurrentSnapShot.setProceduralRuleReadCount(getStatCount(PALStatistic.oProceduralRuleReadCount));
        mCurrentSnapShot.setPropertyReadCount(getStatCount(PALStatistic.oPropertyReadCount));
        mCurrentSnapShot.setRDBRowWithStreamCount(getStatCount(PALStatistic.oRDBRowWithStreamCount));
        mCurrentSnapShot.setRDBRowWithoutStreamCount(getStatCount(PALStatistic.oRDBRowWithoutStreamCount));
        mCurrentSnapShot.setRDBWithStreamCount(getStatCount(PALStatistic.oRDBWithStreamCount));
        mCurrentSnapShot.setRDBWithoutStreamCount(getStatCount(PALStatistic.oRDBWithoutStreamCount));
        mCurrentSnapShot.setReferencePropertyUseCount(getStatCount(PALStatistic.oReferencePropertyUseCount));
        mCurrentSnapShot.setRuleBrowseFilterCnt(getStatCount(PALStatistic.oRuleBrowseFilterCount));
        mCurrentSnapShot.setRuleBrowseReturned(getStatCount(PALStatistic.oRuleBrowseReturned));
        mCurrentSnapShot.setRuleCount(getStatCount(PALStatistic.oRuleCount));
        mCurrentSnapShot.setRuleFromCacheCount(getStatCount(PALStatistic.oRuleFromCacheCount));
        mCurrentSnapShot.setRulesExecuted(getStatCount(PALStatistic.oRulesExecuted));
        mCurrentSnapShot.setRulesUsed(getStatCount(PALStatistic.oRulesUsed));
        mCurrentSnapShot.setRunModelCount(getStatCount(PALStatistic.oRunModelCount));
        mCurrentSnapShot.setRunOtherRuleCount(getStatCount(PALStatistic.oRunOtherRuleCount));
        mCurrentSnapShot.setRunStreamCount(getStatCount(PALStatistic.oRunStreamCount));
        mCurrentSnapShot.setRunWhenCount(getStatCount(PALStatistic.oRunWhenCount));
        mCurrentSnapShot.setSavedClipboardAfterInteractionCount(getStatCount(PALStatistic.oSavedClipboardAfterInteractionCount));
        mCurrentSnapShot.setSavedContextAfterInteractionCount(getStatCount(PALStatistic.oSavedContextAfterInteractionCount));
        mCurrentSnapShot.setServiceCount(getStatCount(PALStatistic.oServiceCount));
        mCurrentSnapShot.setServiceDataVolume(getStatCount(PALStatistic.oServiceDataVolume));
        mCurrentSnapShot.setServiceNumFileRecords(getStatCount(PALStatistic.oServiceNumFileRecords));
        mCurrentSnapShot.setTrackedPropertyChangesCount(getStatCount(PALStatistic.oTrackedPropertyChangesCount));
        mCurrentSnapShot.setEncryptCount(getStatCount(PALStatistic.oEncryptCount));
        mCurrentSnapShot.setDecryptCount(getStatCount(PALStatistic.oDecryptCount));

        // Elapsed values come from the wall-clock side of each duration's CpuTimer; the next group
        // reads the thread-CPU side of the same durations.
        mCurrentSnapShot.setActivationDataTimeElapsed(getStatWallSeconds(PALStatistic.oActivationDataTime));
        mCurrentSnapShot.setCommitElapsed(getStatWallSeconds(PALStatistic.oCommitElapsed));
        mCurrentSnapShot.setConnectElapsed(getStatWallSeconds(PALStatistic.oConnectElapsed));
        mCurrentSnapShot.setDeclarativeRulesInvokedElapsed(getStatWallSeconds(PALStatistic.oDeclarativeRulesInvokedTime));
        mCurrentSnapShot.setDeclarativeRulesLookupElapsed(getStatWallSeconds(PALStatistic.oDeclarativeRulesLookupTime));
        mCurrentSnapShot.setJavaAssembleElapsed(getStatWallSeconds(PALStatistic.oJavaAssembleTime));
        mCurrentSnapShot.setJavaAssembleHLElapsed(getStatWallSeconds(PALStatistic.oJavaAssembleHLTime));
        mCurrentSnapShot.setJavaCompileElapsed(getStatWallSeconds(PALStatistic.oJavaCompileTime));
        mCurrentSnapShot.setJavaGenerateElapsed(getStatWallSeconds(PALStatistic.oJavaGenerateTime));
        mCurrentSnapShot.setJavaStepElapsed(getStatWallSeconds(PALStatistic.oJavaStepTime));
        mCurrentSnapShot.setJavaSyntaxElapsed(getStatWallSeconds(PALStatistic.oJavaSyntaxTime));
        mCurrentSnapShot.setOtherBrowseElapsed(getStatWallSeconds(PALStatistic.oOtherBrowseElapsed));
        mCurrentSnapShot.setOtherIOElapsed(getStatWallSeconds(PALStatistic.oOtherIOElapsed));
        mCurrentSnapShot.setParseRuleTime(getStatWallSeconds(PALStatistic.oParseRuleTime));
        mCurrentSnapShot.setPassivationDataTimeElapsed(getStatWallSeconds(PALStatistic.oPassivationDataTime));
        mCurrentSnapShot.setPassivationIdleTimeElapsed(getStatWallSeconds(PALStatistic.oPassivationIdleTime));
        mCurrentSnapShot.setReferencePropertyUseElapsed(getStatWallSeconds(PALStatistic.oReferencePropertyUseTime));
        mCurrentSnapShot.setRuleBrowseElapsed(getStatWallSeconds(PALStatistic.oRuleBrowseElapsed));
        mCurrentSnapShot.setRuleBrowseFilterElapsed(getStatWallSeconds(PALStatistic.oRuleBrowseFilter));
        mCurrentSnapShot.setRuleIOElapsed(getStatWallSeconds(PALStatistic.oRuleIOElapsed));
        mCurrentSnapShot.setSavedClipboardAfterInteractionElapsed(getStatWallSeconds(PALStatistic.oSavedClipboardAfterInteractionTime));
        mCurrentSnapShot.setSavedContextAfterInteractionElapsed(getStatWallSeconds(PALStatistic.oSavedContextAfterInteractionTime));
        mCurrentSnapShot.setServiceActivityTime(getStatWallSeconds(PALStatistic.oServiceActivityTime));
        mCurrentSnapShot.setServiceInMapReqTime(getStatWallSeconds(PALStatistic.oServiceInMapReqTime));
        mCurrentSnapShot.setServiceOutMapReqTime(getStatWallSeconds(PALStatistic.oServiceOutMapReqTime));
        mCurrentSnapShot.setTotalReqTime(getStatWallSeconds(PALStatistic.oTotalRequestTime));
        mCurrentSnapShot.setEncryptElapsed(getStatWallSeconds(PALStatistic.oEncryptTime));
        mCurrentSnapShot.setDecryptElapsed(getStatWallSeconds(PALStatistic.oDecryptTime));

        mCurrentSnapShot.setActivationDataTimeCPU(getStatThreadCPUSeconds(PALStatistic.oActivationDataTime));
        mCurrentSnapShot.setDeclarativeRulesInvokedCPU(getStatThreadCPUSeconds(PALStatistic.oDeclarativeRulesInvokedTime));
        mCurrentSnapShot.setDeclarativeRulesLookupCPU(getStatThreadCPUSeconds(PALStatistic.oDeclarativeRulesLookupTime));
        mCurrentSnapShot.setJavaAssembleCPU(getStatThreadCPUSeconds(PALStatistic.oJavaAssembleTime));
        mCurrentSnapShot.setJavaCompileCPU(getStatThreadCPUSeconds(PALStatistic.oJavaCompileTime));
        mCurrentSnapShot.setJavaGenerateCPU(getStatThreadCPUSeconds(PALStatistic.oJavaGenerateTime));
        mCurrentSnapShot.setJavaStepCPU(getStatThreadCPUSeconds(PALStatistic.oJavaStepTime));
        mCurrentSnapShot.setJavaSyntaxCPU(getStatThreadCPUSeconds(PALStatistic.oJavaSyntaxTime));
        mCurrentSnapShot.setOtherBrowseCPU(getStatThreadCPUSeconds(PALStatistic.oOtherBrowseElapsed));
        mCurrentSnapShot.setOtherBrowseFilterCPU(getStatThreadCPUSeconds(PALStatistic.oOtherBrowseElapsed));
        mCurrentSnapShot.setOtherIOCPU(getStatThreadCPUSeconds(PALStatistic.oOtherIOElapsed));
        mCurrentSnapShot.setParseRuleTimeCPU(getStatThreadCPUSeconds(PALStatistic.oParseRuleTime));
        mCurrentSnapShot.setPassivationDataTimeCPU(getStatThreadCPUSeconds(PALStatistic.oPassivationDataTime));
        mCurrentSnapShot.setReferencePropertyUseCPU(getStatThreadCPUSeconds(PALStatistic.oReferencePropertyUseTime));
        mCurrentSnapShot.setRuleBrowseCPU(getStatThreadCPUSeconds(PALStatistic.oRuleBrowseElapsed));
        mCurrentSnapShot.setRuleBrowseFilterCPU(getStatThreadCPUSeconds(PALStatistic.oRuleBrowseFilter));
        mCurrentSnapShot.setRuleCPU(getStatThreadCPUSeconds(PALStatistic.oRuleIOElapsed));
        mCurrentSnapShot.setSavedClipboardAfterInteractionCPU(getStatThreadCPUSeconds(PALStatistic.oSavedClipboardAfterInteractionTime));
        mCurrentSnapShot.setSavedContextAfterInteractionCPU(getStatThreadCPUSeconds(PALStatistic.oSavedContextAfterInteractionTime));
        mCurrentSnapShot.setServiceActivityCPU(getStatThreadCPUSeconds(PALStatistic.oServiceActivityTime));
        mCurrentSnapShot.setServiceInMapReqCPU(getStatThreadCPUSeconds(PALStatistic.oServiceInMapReqTime));
        mCurrentSnapShot.setServiceOutMapReqCPU(getStatThreadCPUSeconds(PALStatistic.oServiceOutMapReqTime));
        mCurrentSnapShot.setTotalReqCPU(getStatThreadCPUSeconds(PALStatistic.oTotalRequestTime));
        mCurrentSnapShot.setEncryptCPU(getStatThreadCPUSeconds(PALStatistic.oEncryptTime));
        mCurrentSnapShot.setDecryptCPU(getStatThreadCPUSeconds(PALStatistic.oDecryptTime));

        // A timer from the factory supplies the process-wide CPU figure and is released straight
        // after the single read.
        CpuTimer processCPUTime = CpuTimerFactory.acquire();
        mCurrentSnapShot.setProcessCPU(processCPUTime.getProcessCPUSeconds());
        CpuTimerFactory.release(processCPUTime);

        return mCurrentSnapShot;
    }

    /**
     * Reads by getIdx without the arePALStatsCollected check that getStatVal makes.
     */
    private int getStatCount(PALStatistic theStat)
    {
        return ((PALCount) mStatValList.get(theStat.getIdx())).getCount();
    }

    /**
     * The cast truncates toward zero.
     */
    private int getStatAverage(PALStatistic theStat)
    {
        return (int) ((PALCountAverage) mStatValList.get(theStat.getIdx())).getAverage();
    }

    private double getStatWallSeconds(PALStatistic theTimer)
    {
        return ((PALDuration) mStatValList.get(theTimer.getIdx())).getTimes().getWallSeconds();
    }

    private double getStatThreadCPUSeconds(PALStatistic theTimer)
    {
        return ((PALDuration) mStatValList.get(theTimer.getIdx())).getTimes().getThreadCPUSeconds();
    }

    private void fillInOptionalData(final Set aStats, ClipboardPage aStatPage)
    {

        // The estimate is computed only when the caller names it in the set; otherwise the
        // property is still written, with "0", so the page always carries it.
        if( aStats.contains("pxEstimatedRequestorDataSize") )
        {
            aStatPage.putString("pxEstimatedRequestorDataSize", String.valueOf(mRequestor.estimateDataSize()));
        }
        else
        {
            // not requested, so report zero
            aStatPage.putString("pxEstimatedRequestorDataSize", "0");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanritec.belvarex.pub.pal.PAL#getStats(java.lang.String, java.lang.String)
     */
    public ClipboardPage getStats(String aConnectionID, String aThreadName)
    {
        // Always throws; this overload has no implementation here.
        throw new UnsupportedOperationException();
    }

    /**
     * Clears all of the statistics
     */
    public void clearStats()
    {
        // The usage snapshot is taken before the loop, while the values still hold their pre-clear
        // state.
        mRequestor.takeUsageSnapshot("PALCLEAR");
        // Clears the live list directly, even when collection is off and getStatVal would be
        // handing out dummies.
        Iterator statValIter = mStatValList.iterator();
        while( statValIter.hasNext() )
        {
            ((PALStatisticValue) statValIter.next()).clear();
        }
    }

    /**
     * Increment the connect count
     */
    public void incrementConnectCount()
    {
        ((PALCount) getStatVal(PALStatistic.oConnectCount)).increment();
    }


    /**
     * Increment the alert count
     */
    public void incrementAlertCount()
    {
        ((PALCount) getStatVal(PALStatistic.oAlertCount)).increment();
    }

    /**
     * Starts the timing for the connection
     */
    public void startTimingConnect()
    {
        ((PALDuration) getStatVal(PALStatistic.oConnectElapsed)).startRecursiveTiming();
    }

    /**
     * Stop timing for the connection
     */
    public void stopTimingConnect()
    {
        ((PALDuration) getStatVal(PALStatistic.oConnectElapsed)).stopTiming();
    }

    /**
     * Get the value of the stat specified
     *
     * @param aStat The stat to get
     * @return The PALStatisticValue specified by the index
     */
    public PALStatisticValue getStatVal(final PALStatistic aStat)
    {
        // Checked on every call, so turning collection on or off for the requestor takes effect at
        // once for the next update.
        PRRequestorImpl reqCurrent = mRequestor;
        if( reqCurrent.arePALStatsCollected() )
        {
            return (PALStatisticValue) mStatValList.get(aStat.getIdx());
        }
        else
        {
            if( oLog.isDebugEnabled() )
            {
                // The message is built only when debug logging is enabled.
                oLog.debug("Returning a dummy object for " + aStat.getPropertyName() + " for requestor " + mRequestor.getId());
            }
            // Picks the shared dummy matching the statistic's type, so the caller's cast to
            // PALCountAverage, PALCount or PALDuration still succeeds.
            if( aStat.getType() == PALStatistic.Type.oAverageCount )
            {
                return gDummyAvgCount;
            }
            else if( aStat.getType() == PALStatistic.Type.oCount )
            {
                return gDummyCount;
            }
            else if( aStat.getType() == PALStatistic.Type.oDuration )
            {
                return gDummyDuration;
            }
        }

        // Returns null only when collection is off and the statistic's type is none of the three
        // handled above.
        return null;
    }

    /**
     * Fills in the general performance analysis page with the data that PAL holds in its elements
     *
     * @param aPALPage The page to fill in
     */
    private void fillInGeneralData(ClipboardPage aPALPage)
    {
        // Fixed format marker written on every page.
        aPALPage.putString("pxPALVersion", "05-02");

        PRRequestorImpl requestorImpl = mRequestor;
        // The thread named by getLastThreadName is fetched or created; its node page, thread page,
        // page names, cache flag and requestor supply the values written below.
        PRThread thrHandle = requestorImpl.getOrCreateThread(requestorImpl.getLastThreadName());

        // The time is captured once and written as pxPALWall in the IDT form from PRDateFormat.
        long currentTime = System.currentTimeMillis();
        CpuTimer timer = CpuTimerFactory.acquire();

        aPALPage.putString("pxPALWall", PRDateFormat.formatIDT(currentTime));

        // System name and node are copied from the node page of that thread.
        ClipboardPage nodePage = thrHandle.getNodePage();
        aPALPage.putString("pxSystemName", nodePage.getString("pxSystemName"));
        aPALPage.putString("pxSystemNode", nodePage.getString("pxSystemNode"));

        try
        {
            NumberFormat nf = NumberFormat.getInstance();
            // Same format-then-parse round trip as in getStats, so 3.14159 seconds becomes "3.142"
            // with the default three fraction digits.
            aPALPage.putString("pxProcessCPU", nf.parse(nf.format(timer.getProcessCPUSeconds())).toString());
            if( oLog.isDebugEnabled() )
            {
                oLog.debug("PAL Stat: pxProcessCPU Val: " + nf.parse(nf.format(timer.getProcessCPUSeconds())).toString());
            }
        }
        catch (ParseException e)
        {
            //ignore
        }

        aPALPage.putString("pxProcessStartWall", nodePage.getString("pxProcessStartedWall"));
        // Takes the Java name of the thread calling this method.
        aPALPage.putString("pxProcessID", Thread.currentThread().getName());

        // Requestor start, user identifier, user name, port and the passivation and activation
        // times come from the requestor page, while pxRequestorID comes from getId.
        ClipboardPage requestorPage = mRequestor.getRequestorPage();
        aPALPage.putString("pxRequestorID", mRequestor.getId());
        aPALPage.putString("pxRequestorStart", requestorPage.getString("pxRequestorStart"));
        aPALPage.putString("pyUserIdentifier", requestorPage.getString("pyUserIdentifier"));
        aPALPage.putString("pyUserName", requestorPage.getString("pyUserName"));
        // The requestor page's pxReqServerPort is reported under the name pxSystemPort.
        aPALPage.putString("pxSystemPort", requestorPage.getString("pxReqServerPort"));
        aPALPage.putString("pxPassivationAt", requestorPage.getString("pxPassivationAt"));
        aPALPage.putString("pxActivationAt", requestorPage.getString("pxActivationAt"));

        ClipboardPage threadPage = thrHandle.getThreadPage();
        aPALPage.putString("pxThreadID", threadPage.getString("pxThreadName"));
        // Number of page names held by the thread, as a decimal string.
        aPALPage.putString("pxPagesNamed", "" + thrHandle.getPageNames().size());

        // Cache statistics
        CacheContainer theCache = CacheContainer.getInstance();
        // All cache figures below come from the first entry of pxResults on the cache statistics
        // page.
        ClipboardPage cacheStats = theCache.getCacheStatistics().getPage(".pxResults(1)");
        // Three outcomes: "Off Global" when the cache is disabled globally, whatever the thread
        // says; "On" when it is enabled globally and for this thread; "Off Thread" when enabled
        // globally but not for this thread.
        if( theCache.enabledGlobally() )
        {
            if( thrHandle.getCacheEnabled())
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
        // Each figure is copied as a string from the cache results page under the same name with a
        // leading dot.
        aPALPage.putString(".pxCacheTarget",             cacheStats.getString("pxCacheTarget"));
        aPALPage.putString(".pxCacheLimit",              cacheStats.getString("pxCacheLimit"));
        aPALPage.putString(".pxCacheMax",                cacheStats.getString("pxCacheMax"));
        aPALPage.putString(".pxCachedInstances",         cacheStats.getString("pxCachedInstances"));
        aPALPage.putString(".pxCacheHighWaterMark",      cacheStats.getString("pxCacheHighWaterMark"));
        aPALPage.putString(".pxRuleAliases",             cacheStats.getString("pxRuleAliases"));
        aPALPage.putString(".pxRuleIdentities",          cacheStats.getString("pxRuleIdentities"));
        aPALPage.putString(".pxCachedClasses",           cacheStats.getString("pxCachedClasses"));
        aPALPage.putString(".pxCacheHits",               cacheStats.getString("pxCacheHits"));
        aPALPage.putString(".pxCacheHitNotFounds",       cacheStats.getString("pxCacheHitNotFounds"));
        aPALPage.putString(".pxCacheMisses",             cacheStats.getString("pxCacheMisses"));
        aPALPage.putString(".pxRRCacheHits",             cacheStats.getString("pxRRCacheHits"));
        aPALPage.putString(".pxRRCacheHitNotFounds",     cacheStats.getString("pxRRCacheHitNotFounds"));
        aPALPage.putString(".pxRRCacheMisses",           cacheStats.getString("pxRRCacheMisses"));
        aPALPage.putString(".pxCacheHitRate",            cacheStats.getString("pxCacheHitRate"));
        aPALPage.putString(".pxCacheMissRate",           cacheStats.getString("pxCacheMissRate"));

        aPALPage.putString(".pxDateTimeAdded",           cacheStats.getString("pxDateTimeAdded"));
        aPALPage.putString(".pxDateTimeCleared",         cacheStats.getString("pxDateTimeCleared"));
        aPALPage.putString(".pxCacheClears",             cacheStats.getString("pxCacheClears"));

        // Static read counters kept by StorageStreamCommon, one for each stream format.
        aPALPage.putString(".pxInstancesReadWithV6Stream",
                           Integer.toString(StorageStreamCommon.gV6StreamsReadCount));
        aPALPage.putString(".pxInstancesReadWithV5Stream",
                           Integer.toString(StorageStreamCommon.gV5StreamsReadCount));
        aPALPage.putString(".pxInstancesReadWithV4Stream",
                           Integer.toString(StorageStreamCommon.gV4StreamsReadCount));
        
        // The database operation-time threshold from DatabaseImpl, as a decimal string.
        aPALPage.putString("pxDBThreshold", Long.toString(DatabaseImpl.getOpTimeThreshold()));

        // This node comes from the thread's requestor rather than from PREnvironment as in
        // getStats; the cast requires a PRNodeImpl.
        PRNodeImpl node = (PRNodeImpl) thrHandle.getRequestor().getNode();
        aPALPage.putString(".pxDeclarativePageCount", Integer.toString(node.getDeclarativePageNameCount()));
        aPALPage.putString(".pxDeclarativePageSize", Long.toString(node.getDeclarativePageSize()));

        // Returns the timer acquired at the start of this method to CpuTimerFactory.
        CpuTimerFactory.release(timer);
    }

    /**
     * Start the Java Step Timer.
     *
     * @param aCountAsJavaRule Indicates that the java step count is incremented as well
     */
    public void startJavaStepTimer(boolean aCountAsJavaRule)
    {
        // The count is raised before timing starts; the timer starts in either case and is stopped
        // by stopJavaStepTimer.
        if( aCountAsJavaRule )
        {
            ((PALCount)getStatVal(PALStatistic.oJavaStepCount)).increment();
        }
        ((PALDuration) getStatVal(PALStatistic.oJavaStepTime)).startRecursiveTiming();
    }

    /**
     * Stops the java step timer and updates the stats with the time
     */
    public void stopJavaStepTimer()
    {
        ((PALDuration) getStatVal(PALStatistic.oJavaStepTime)).stopTiming();
    }

    /**
     * Gets the interaction number
     *
     * @return the current interaction number
     */
    public int getInteraction()
    {
        // With collection off this reads the shared dummy count instead of the requestor's own.
        PALCount val = (PALCount) getStatVal(PALStatistic.oInteractions);
        return val.getCount(); // val could be 0 if no requests have been handled before
    }

    /**
     * Get a new interaction number
     *
     * @return the new interaction number
     */
    public int newInteraction()
    {
        // With the interaction count at 4, this raises it to 5, clears the per-interaction DB
        // input byte count, and returns 5.
        PALCount interaction = (PALCount) getStatVal(PALStatistic.oInteractions);
        interaction.increment();
        PALCount bytes = (PALCount) getStatVal(PALStatistic.oDBInteractionBytesInput);
        bytes.clear();
        return interaction.getCount();
    }

    /**
     * Increment the flow count
     */
    public void incrementFlowCount()
    {
        PALCount flowCount = (PALCount) getStatVal(PALStatistic.oFlowCount);
        flowCount.increment();
    }

    /**
     * Whether duration timers are kept from overlapping one another
     */
    public boolean areTimersMutuallyExclusive()
    {
        return mUseMutuallyExclusiveTimers;
    }
    static private Class logClassDef()
    {
        // The first call resolves the class by name and stores it; later calls return the stored
        // Class.
        if( palImplClass == null )
        {
            palImplClass = classForName("com.lanritec.belvarex.engine.pal.PALImpl");
        }
        return palImplClass;
    }

    /**
     * This field has no initializer, so the value logClassDef stores while oLog is being
     * initialized, earlier in textual order, is kept; an explicit initializer here would overwrite
     * it later in class initialization.
     */
    static Class palImplClass;
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch( ClassNotFoundException e )
        {
            // ClassNotFoundException becomes a NoClassDefFoundError with the same message, so the
            // failure surfaces as an Error during class initialization.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
