/*
 * Keeps process-wide data page metrics in one lazily created singleton: init builds it once around
 * a definition cache, getInstance hands it out, and reset clears the slot so the next init builds
 * a fresh object with zeroed counters. Each load passes through recordDataPageLoaded, which raises
 * current and cumulative counts by scope and type, adds the definition's sample size to the
 * matching size sums, and splits both by ruleset kind. Removals only lower the current counts. All
 * counters are atomics indexed by enum ordinal, so concurrent updates to one counter are not lost.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinitionCache;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/*
 * Class to keep track of various metrics related to data pages. Dynamic count of data pages as well as cumulative ones are kept track of here.
 */
public final class DataPageTelemetryImpl implements DataPageTelemetry
{

    private static final LogHelper     oLog             = new LogHelper(DataPageTelemetryImpl.class);
    private static final String        VERSION_STAMP    = ModuleVersion.register("$Id:$");
    /**
     * Shared singleton slot, written only by the synchronized init and reset and read by
     * getInstance.
     */
    private static       DataPageTelemetryImpl gInstance;

    /**
     * Live counts indexed by Scope ordinal (five slots) and Type ordinal (three slots); raised on
     * load and lowered on removal, so they follow what is currently held rather than a total.
     */
    private final AtomicInteger datapageCurrentCountByScope[];
    private final AtomicInteger datapageCurrentCountByType[];

    /**
     * Totals that only grow: every recorded load increments them and nothing in this class
     * decrements them, so they are unaffected by removals.
     */
    private final AtomicInteger datapageCumulativeCountByScope[];
    private final AtomicInteger datapageCumulativeCountByType[];
    private final AtomicInteger datapageCumulativeCountPega;
    private final AtomicInteger datapageCumulativeCountNonPega;

    /**
     * Running sums of definition sample sizes, one addition per load, kept as longs because they
     * add up many int sample sizes.
     */
    private final AtomicLong datapageCumulativeRelativeSizeEstimateByScope[];
    private final AtomicLong datapageCumulativeRelativeSizeEstimateByType[];
    private final AtomicLong datapageCumulativeRelativeSizeEstimatePega;
    private final AtomicLong datapageCumulativeRelativeSizeEstimateNonPega;

    private final DeclarativePageDefinitionCache dataPageDefinitionCache;

    /**
     * Fetch the instance. Returns null until {@link #init(DeclarativePageDefinitionCache)} has been called.
     */
    public static DataPageTelemetryImpl getInstance()
    {
        return gInstance;
    }

    /**
     * Creates the DataPageTelemetryImpl if needed
     *
     * @param declarativePageDefinitionCache    the cache of data page definitions
     */
    public static synchronized void init(final DeclarativePageDefinitionCache declarativePageDefinitionCache)
    {
        // A second init is ignored, even with a different cache; the first cache stays in use
        // until reset runs.
        if (gInstance == null)
        {
            gInstance = new DataPageTelemetryImpl(declarativePageDefinitionCache);
        }
    }

    public static synchronized void reset()
    {
        // getInstance returns null from here until init runs again; code still holding the old
        // object can keep using it, but its counters are no longer reachable through getInstance.
        gInstance = null;
    }

    private DataPageTelemetryImpl(DeclarativePageDefinitionCache declarativePageDefinitionCache)
    {
        dataPageDefinitionCache = declarativePageDefinitionCache;

        datapageCumulativeCountPega = new AtomicInteger(0);
        datapageCumulativeCountNonPega = new AtomicInteger(0);
        datapageCurrentCountByScope = new AtomicInteger[5];
        datapageCurrentCountByType = new AtomicInteger[3];
        datapageCumulativeCountByScope = new AtomicInteger[5];
        datapageCumulativeCountByType = new AtomicInteger[3];
        datapageCumulativeRelativeSizeEstimatePega = new AtomicLong(0L);
        datapageCumulativeRelativeSizeEstimateNonPega = new AtomicLong(0L);
        datapageCumulativeRelativeSizeEstimateByScope = new AtomicLong[5];
        datapageCumulativeRelativeSizeEstimateByType = new AtomicLong[3];

        // One loop fills every array: slots 0 to 4 for the scope arrays and, through the i < 3
        // guard, slots 0 to 2 for the type arrays, so no element is left null. A Scope or Type
        // ordinal beyond these sizes would throw ArrayIndexOutOfBoundsException when used as an
        // index.
        for(int i=0; i< 5; i++)
        {
            datapageCurrentCountByScope[i] = new AtomicInteger(0);
            datapageCumulativeCountByScope[i] = new AtomicInteger(0);
            datapageCumulativeRelativeSizeEstimateByScope[i] = new AtomicLong(0L);
            if ( i < 3)
            {
                datapageCurrentCountByType[i] = new AtomicInteger(0);
                datapageCumulativeCountByType[i]= new AtomicInteger(0);
                datapageCumulativeRelativeSizeEstimateByType[i] = new AtomicLong(0L);
            }

        }
    }

    @Override
    public void recordDataPageLoaded(final DeclarativePageDefinition dpDef)
    {
        // A null definition records nothing and logs nothing.
        if (dpDef == null)
        {
            return;
        }

        oLog.debug(() -> String.format("DP Loaded: Name-%s Type-%s Scope-%s Ruleset-%s", dpDef.getPageName(), dpDef.getType(), dpDef.getScope(),dpDef.getRuleset()));
        int typeOrdinal = dpDef.getType().ordinal();

        // A savable definition is counted under the savable Type ordinal whatever its declared
        // type; typeOrdinal feeds the cumulative count by type and the size sum by type below.
        if(dpDef.isDataPageSavable())
        {
           typeOrdinal = DeclarativePageConstantsAPI.Type.savable.ordinal();
        }

        int scopeOrdinal = dpDef.getScope().ordinal();

        //Current count of data page in cache
        datapageCurrentCountByScope[scopeOrdinal].incrementAndGet();
        // The current count by type uses the declared type's ordinal, not typeOrdinal, so for a
        // savable definition the current and cumulative type counters can land in different slots;
        // a later recordDataPageRemoved lowers the slot of whatever type it is given.
        datapageCurrentCountByType[dpDef.getType().ordinal()].incrementAndGet();

        //Cumulative count of data page loaded
        datapageCumulativeCountByScope[scopeOrdinal].incrementAndGet();
        datapageCumulativeCountByType[typeOrdinal].incrementAndGet();

        // The sample size is read once and added to three sums, e.g. a size of 200 adds 200 to its
        // scope slot, its type slot and exactly one of the two ruleset sums.
        int sampleSize = dpDef.getSampleSize();
        //Cumulative rel size of dp instance
        datapageCumulativeRelativeSizeEstimateByScope[scopeOrdinal].addAndGet(sampleSize);
        datapageCumulativeRelativeSizeEstimateByType[typeOrdinal].addAndGet(sampleSize);

        // Exactly one of the two ruleset branches runs per load, so the two ruleset cumulative
        // counts together equal the number of recorded loads, the same total as the cumulative
        // scope counts.
        if (dpDef.getRuleset().isTypePega())
        {
            datapageCumulativeCountPega.incrementAndGet();
            datapageCumulativeRelativeSizeEstimatePega.addAndGet(sampleSize);
        }
        else
        {
            datapageCumulativeCountNonPega.incrementAndGet();
            datapageCumulativeRelativeSizeEstimateNonPega.addAndGet(sampleSize);
        }
    }

    @Override
    public void recordDataPageRemoved(DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type, Set<String> dpNames)
    {
        // A null or empty set records nothing; otherwise the whole set is removed in one update,
        // e.g. three names lower both current counters by 3.
        if(dpNames == null || dpNames.isEmpty())
        {
            return;
        }

        int count = dpNames.size();

        oLog.debug(() -> String.format("DP Removed: Scope-%s Type-%s Count-%s pages-%s", scope, type, count, dpNames));
        recordDPRemoved(scope, type, count);
    }

    @Override
    public void recordDataPageRemoved(DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type, String dpName)
    {
        // Removes exactly one page; dpName is used only in the log message and is not checked.
        oLog.debug(() -> String.format("DP Removed: Scope-%s Type-%s Count-%s pages-%s", scope, type, 1, dpName));
        recordDPRemoved(scope, type, 1);
    }

    private void recordDPRemoved(DeclarativePageConstantsAPI.Scope scope, DeclarativePageConstantsAPI.Type type, int count)
    {
        // The logged state is the one before the decrements below.
        oLog.debug(() -> String.format("Current State: %s", toString()));
        // updateAndGet applies the subtraction atomically, so a load and a removal hitting the
        // same slot at once do not overwrite each other.
        datapageCurrentCountByScope[scope.ordinal()].updateAndGet(operand -> operand-count);
        datapageCurrentCountByType[type.ordinal()].updateAndGet(operand -> operand-count);
    }

    /**
     * Each getter reads a single atomic; reading several in a row can combine values from
     * different moments.
     */
    @Override
    public int currentDataPageCount(DeclarativePageConstantsAPI.Scope scope)
    {
        return datapageCurrentCountByScope[scope.ordinal()].get();
    }

    @Override
    public int currentDataPageCount(DeclarativePageConstantsAPI.Type type)
    {
        return datapageCurrentCountByType[type.ordinal()].get();
    }

    @Override
    public int cumulativeDataPageCount(DeclarativePageConstantsAPI.Scope scope)
    {
        return datapageCumulativeCountByScope[scope.ordinal()].get();
    }

    @Override
    public int cumulativeDataPageCount(DeclarativePageConstantsAPI.Type type)
    {
        return datapageCumulativeCountByType[type.ordinal()].get();
    }

    @Override
    public int cumulativePegaRulesetDataPageCount()
    {
        return datapageCumulativeCountPega.get();
    }

    @Override
    public int cumulativeNonPegaRulesetDataPageCount()
    {
        return datapageCumulativeCountNonPega.get();
    }

    @Override
    public String getMetricsByDataPageDefinition()
    {
        // Builds comma-separated text: a header row, then one line per entry from the definition
        // cache's metrics list, each formatted by that entry's toString; the builder is taken from
        // StringBuilderFactory and handed back through exchangeForString.
        StringBuilder buf = StringBuilderFactory.acquire();

        buf.append("key, scope, type, ruleset, sampleSize, samplesCount, cumulativeCount");
        // Reads the cache given to init; an empty list yields only the header line.
        List<DataPageDefinitionMetrics> dataPageDefinitionMetrics= dataPageDefinitionCache.getDataPageDefinitionMetrics();
        for ( DataPageDefinitionMetrics metricsBean : dataPageDefinitionMetrics)
        {
            buf.append("\n");
            buf.append(metricsBean.toString());
        }
       return StringBuilderFactory.exchangeForString(buf);
    }

    @Override
    public long cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Scope scope)
    {
        return datapageCumulativeRelativeSizeEstimateByScope[scope.ordinal()].get();
    }

    @Override
    public long cumulativeDataPageRelativeSizeEstimate(DeclarativePageConstantsAPI.Type type)
    {
        return datapageCumulativeRelativeSizeEstimateByType[type.ordinal()].get();
    }

    @Override
    public long cumulativePegaDataPageRelativeSizeEstimate()
    {
        return datapageCumulativeRelativeSizeEstimatePega.get();
    }

    @Override
    public long cumulativeNonPegaDataPageRelativeSizeEstimate()
    {
        return datapageCumulativeRelativeSizeEstimateNonPega.get();
    }

    @Override
    public String toString()
    {
        // Arrays.toString prints each slot in ordinal order, and the scalar atomics print their
        // current value through their own toString.
        StringBuilder sb = new StringBuilder("DataPageTelmetry{")
                .append("CurCountByScope=").append(Arrays.toString(datapageCurrentCountByScope))
                .append(", CurCountByType=").append(Arrays.toString(datapageCurrentCountByType))
                .append(", CumCountByScope=").append(Arrays.toString(datapageCumulativeCountByScope))
                .append(", CumCountByType=").append(Arrays.toString(datapageCumulativeCountByType))
                .append(", CumCountPega=").append(datapageCumulativeCountPega)
                .append(", CumCountNonPega=").append(datapageCumulativeCountNonPega)
                .append(", CumRelSizeEstByScope=").append(Arrays.toString(datapageCumulativeRelativeSizeEstimateByScope))
                .append(", CumRelSizeEstByType=").append(Arrays.toString(datapageCumulativeRelativeSizeEstimateByType))
                .append(", CumRelSizeEstPega=").append(datapageCumulativeRelativeSizeEstimatePega)
                .append(", CumRelSizeEstNonPega=").append(datapageCumulativeRelativeSizeEstimateNonPega)
                .append('}');
        return sb.toString();
    }
}
