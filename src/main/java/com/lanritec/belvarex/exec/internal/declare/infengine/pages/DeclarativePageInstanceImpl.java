/*
 * Wraps one data page held by a requestor, together with the bookkeeping used to decide when that
 * page is stale, how often it is reloaded and how much it is used. The public constructor stamps
 * name properties and the load time on the page and records any load problem as a page message.
 * refreshInstanceOnReload later swaps in a newly loaded page, optionally converting it to a redux
 * page, and feeds the reload-frequency average that can raise an alert. getPage counts usage and
 * access time, while touch and getAccessedTime track a separate last-use timestamp; isEntryStale
 * and timeToLive derive freshness from the load time and timeout.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.PageMetaData;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.factory.LegacyPageAdapterFactory;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.modules.PRModulesProvider;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Stored in requestor to wrap declarative pages that have now been paged in
 */
public class DeclarativePageInstanceImpl implements DeclarativePageInstance {
    private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstanceImpl.java 103145 2014-09-02 09:52:44Z devuser $");

    /** Number of reload/context refresh of declarative page to keep reload warning at "PEGA0053". */
    private int alertThreshHold = PREngineProvider.getExec().getSettings().
                        getAsInt("datapages/reloadFreqPerMin", 10);

    /**
     * Read once when the class loads, defaulting to true, and passed to getReduxPage as its
     * aRemoveDuplicates argument for feature-full redux pages.
     */
    private static final boolean gOptMemory =
        PREngineProvider.getExec().getSettings().getAsBoolean("datapage/newgenpages/optmemory", true);

    private static final LogHelper oLog = new LogHelper(DeclarativePageInstanceImpl.class);

    /**
     * Feature set given to a redux page when it is not a no-feature page; no-feature pages get
     * only READONLY and ERROR_REPORTING.
     */
    private static Feature[] gAllFeatures =
    { Feature.READONLY, Feature.MESSAGES, Feature.ANCESTORLINK,
      Feature.ERROR_REPORTING, Feature.LAZY_DICTIONARY, Feature.DYNAMIC_FEATURE_ENABLER
      };

    /**
     * Built lazily by getDiagId and then kept, so it reflects the list hash and size seen on its
     * first call.
     */
    private String mDiagId = null;

    private final String mRDPpzInsKey;
    /**
     * Updated only by getPage; touch updates the separate mLastUse field instead.
     */
    private long   mLastAccess;

    /** Time the data page was put in the requestor. */
    private long     mLoadDateTime;

    private ClipboardPage mPage;
    private final String       mPageName;
    /**
     * -1 means not yet estimated; size() fills it on first use and returns the cached value
     * afterwards.
     */
    private long     mSize = -1;
    private final   boolean             mAllowIdle;
    private final   RuntimeException    mLoadProblem;
    private long   mUsageCount;
    private final boolean              mHasLoadProblem;
    private boolean             mIsRefreshedPerInteraction;
    private final   long              mTimeOut;
    private final   long              mIdleTime;
    private String rsListHash;
    /**
     * Set by touch and read by getAccessedTime, independent of the getPage access time.
     */
    private long mLastUse;

    /**
     * The constructor starts this at 1, getReloadFrequency increments it on each call, and an
     * alert in refreshInstanceOnReload resets it to 0.
     */
    private long reloadCount;
    private long avgTimeBetweenReloads;
    private long lastReloadTime = -1L;


    /**
     * Calculates how frequently declarative pages are being reloaded (reloads per minute)
     * from the averaged time gap between their loads.
     *
     * @return calculated reload frequency
     */
    @Override
    public int getReloadFrequency(){
        long currentTime;
        // Default result, one above the threshold, returned unchanged by the first two branches
        // because no average is available yet.
        int reloadFrequency = alertThreshHold + 1;
        long timeElapsedBetweenReloads = 0L;
        // Reached after an alert reset the counter: restart the measurement from now with no
        // average.
        if(reloadCount == 0){
            lastReloadTime = System.currentTimeMillis();
            avgTimeBetweenReloads = 0;
        }else if(reloadCount == 1){
            // The first measured gap since construction becomes the average directly; e.g. a
            // reload 6000 ms after load gives an average of 6000.
            currentTime  = System.currentTimeMillis();
            timeElapsedBetweenReloads = currentTime - lastReloadTime;
            avgTimeBetweenReloads = timeElapsedBetweenReloads;
            lastReloadTime = currentTime;
        }else{
            // From the third call on, the new gap is blended into the running average.
            currentTime  = System.currentTimeMillis();
            timeElapsedBetweenReloads = currentTime - lastReloadTime;
            if(oLog.isDebugEnabled()) {
                oLog.debug("currentime=" + currentTime + " lastReloadTime=" + lastReloadTime);
            }
            lastReloadTime = currentTime;
            // While the count is at or below the threshold, halve with the previous average; e.g.
            // previous 6000, new gap 4000 gives 5000, so 60000 / 5000 = 12 reloads per minute.
            if(reloadCount <= alertThreshHold){
              avgTimeBetweenReloads = (avgTimeBetweenReloads + timeElapsedBetweenReloads)/2;
            }else{
                // Past the threshold, weight the history at 90 percent; e.g. average 5000 and gap
                // 2000 give 4700, and 60000 / 4700 truncates to 12.
                avgTimeBetweenReloads = (long)(0.9 * avgTimeBetweenReloads + 0.1 * timeElapsedBetweenReloads);
            }
            // A zero average, from reloads in the same millisecond, would divide by zero, so it is
            // treated as just above the threshold.
            if(avgTimeBetweenReloads == 0){
                reloadFrequency = alertThreshHold + 1;
            }else{
                // Integer division, so an average above 60000 ms yields a frequency of 0.
                reloadFrequency = (int)(60000 / avgTimeBetweenReloads);
            }
        }
        // Counted on every call, including the first two that return the default.
        reloadCount++;
        if(oLog.isDebugEnabled()) {
            oLog.debug("avgTimeBetweenReloads=" + avgTimeBetweenReloads + " reloadCount=" + reloadCount
                    + " reloadFrequency=" + reloadFrequency + " timeElapsedBetweenReloads"
                    + timeElapsedBetweenReloads);
        }
        return reloadFrequency;
    }

    @Override
    public long getAllowedIdleTime()
    {
        return mIdleTime;
    }

    @Override
    public boolean getAllowIdle()
    {
        return mAllowIdle;
    }

    /**
     *
     * @param aRDPpzInsKey Record Data Page instance Key
     * @param aParameterInDef Not used
     * @param aIsRefreshedPerInteraction
     * @param timeOut
     * @param aPage
     * @param aPageName
     * @param aRsListHash
     * @param aAllowIdle whether the page is allowed to idle
     * @param aIdleTime allowed idle time
     * @param aLoadProblem
     * @param aLoadTime
     */
    public DeclarativePageInstanceImpl(
            String aRDPpzInsKey,
            @SuppressWarnings("rawtypes") List aParameterInDef,
            boolean aIsRefreshedPerInteraction,
            long timeOut,
            ClipboardPage aPage,
            String aPageName,
            String aRsListHash,
            boolean aAllowIdle,
            long aIdleTime,
            RuntimeException aLoadProblem,
            long aLoadTime)
    {
        // mPage and mPageName must be set before setInternalProperties, which reads both; aPage
        // must be non-null since it is cast and written to here and below.
        mRDPpzInsKey = aRDPpzInsKey;
        mPage = aPage;
        mIsRefreshedPerInteraction = aIsRefreshedPerInteraction;
        mTimeOut = timeOut;
        mPageName = aPageName;
        mAllowIdle = aAllowIdle;
        mIdleTime = aIdleTime;
        setInternalProperties();

        if ( aLoadProblem == null )
        {
            mLoadProblem = null;
            mHasLoadProblem = false;
        }
        else
        {
            mHasLoadProblem = true;
            mLoadProblem = aLoadProblem;
            // The load problem's message is attached to the page itself, so callers of getPage see
            // it, while the exception is kept for getLoadProblem.
            mPage.addMessage(aLoadProblem.getMessage());
        }

        mLoadDateTime = aLoadTime;
        ((ClipboardPageAPI)mPage).setDeclarePageLoadTime(mLoadDateTime);

        rsListHash = aRsListHash;
        // Starting at 1 with the timestamp set to now makes the first reload's gap be measured
        // from construction.
        reloadCount = 1;
        lastReloadTime = System.currentTimeMillis();
    }

    /**
     * Only used for cloning.
     */
    private DeclarativePageInstanceImpl(
            final int alertThreshHold,
            final String mDiagId,
            final String mRDPpzInsKey,
            final long mLastAccess,
            final long mLoadDateTime,
            final ClipboardPage mPage,
            final String mPageName,
            final long mSize,
            final boolean mAllowIdle,
            final RuntimeException mLoadProblem,
            final long mUsageCount,
            final boolean mHasLoadProblem,
            final boolean mIsRefreshedPerInteraction,
            final long mTimeOut,
            final long mIdleTime,
            final String rsListHash,
            final long mLastUse,
            final long reloadCount,
            final long avgTimeBetweenReloads,
            final long lastReloadTime) {
        // Each field is assigned as given, including the reload statistics and the cached size and
        // diagnostic ID, so a copy continues the same averages.
        this.alertThreshHold = alertThreshHold;
        this.mDiagId = mDiagId;
        this.mRDPpzInsKey = mRDPpzInsKey;
        this.mLastAccess = mLastAccess;
        this.mLoadDateTime = mLoadDateTime;
        this.mPage = mPage;
        this.mPageName = mPageName;
        this.mSize = mSize;
        this.mAllowIdle = mAllowIdle;
        this.mLoadProblem = mLoadProblem;
        this.mUsageCount = mUsageCount;
        this.mHasLoadProblem = mHasLoadProblem;
        this.mIsRefreshedPerInteraction = mIsRefreshedPerInteraction;
        this.mTimeOut = mTimeOut;
        this.mIdleTime = mIdleTime;
        this.rsListHash = rsListHash;
        this.mLastUse = mLastUse;
        this.reloadCount = reloadCount;
        this.avgTimeBetweenReloads = avgTimeBetweenReloads;
        this.lastReloadTime = lastReloadTime;
    }

    /**
     * Sets the pzPageNameBase and pzPageNameHash properties of the page
     */
    private void setInternalProperties()
    {
        // The helper's result is used at indices 0 and 1, so it must return at least two elements
        // for this page name.
        String[] pageNameParts = DeclarativePageConstantsImpl.getInstance().
            getDPFromParameterizedDPName(mPageName);

        ((ClipboardPageAPI)mPage).putStringOverride(
            "pzPageNameBase",
            pageNameParts[0],
            true,
            false,
            false,
            true,
            true);
        ((ClipboardPageAPI)mPage).putStringOverride(
            "pzPageNameHash",
            pageNameParts[1],
            true,
            false,
            false,
            true,
            true);
    }

    /**
     * Refreshes the parts of the instance that must be refreshed if the
     * page list of the Requestor is refreshed. This includes the list hash, the
     * page and the load time. A NewGen page is converted to its redux page here.
     */
    public void refreshInstanceOnReload(
            ClipboardPage aPage,
            String aRsListHash,
            boolean aIsNewGenPage,
            boolean aIsNofeaturePage,
            PRThread aThread)
    {

        // The name properties are written on the incoming page before any redux conversion
        // replaces mPage.
        mPage = aPage;
        setInternalProperties();
        rsListHash = aRsListHash;
        // For NewGen pages mPage becomes the converted page, and the load time below is stamped on
        // that final page rather than the incoming one.
        if ( aIsNewGenPage ) {
            mPage = getReduxPage(mPage, aIsNofeaturePage, gOptMemory,(IPRThread) aThread);
        }
        mLoadDateTime = System.currentTimeMillis () ;
        ((ClipboardPageAPI) mPage).setDeclarePageLoadTime(mLoadDateTime) ;

        // Reload-frequency tracking and the alert apply only to pages that were not converted to
        // redux pages.
        if ( !aIsNewGenPage ) {
            int reloadFrequency = getReloadFrequency();
            lastReloadTime = System.currentTimeMillis();
            if(oLog.isDebugEnabled()) {
                oLog.debug("reload frequency=" + reloadFrequency + " reloadCount " + reloadCount
                        + " mPage " + mPage.getName());
            }
            // Both the number of reloads and the averaged rate must exceed the threshold, so a
            // short burst right after load does not alert.
            if ((reloadCount > alertThreshHold) && (reloadFrequency > alertThreshHold))
            {
                StringBuilder sb = null;
                try
                {
                    sb = StringBuilderFactory.acquire(256);
                    // The reported seconds come from the frequency: 12 reloads per minute prints
                    // 60 / 12 = 5.00 seconds.
                    sb
                            .append("Data page '")
                            .append(mPage.getName())
                            .append(
                                    "' is being reloaded frequently. The average time between reloads was ")
                            .append(String.format("%.2f", 1f / reloadFrequency * 60f))
                            .append(" seconds. Consider revisiting refresh strategy.");
                    oLog.alert("PEGA0053", sb.toString(), reloadFrequency, alertThreshHold, null);
                    // Resetting to 0 makes the next getReloadFrequency call restart its average,
                    // so the alert needs another run of reloads before it fires again.
                    reloadCount = 0;
                }
                finally
                {
                    if (sb != null)
                    {
                        // The builder comes from StringBuilderFactory, so it is handed back there
                        // in finally even if the alert call throws.
                        StringBuilderFactory.release(sb);
                    }
                }
            }

        }
    }

    private ClipboardPage getReduxPage(
            ClipboardPage declPage,
            boolean aIsNofeaturePage,
            boolean aRemoveDuplicates,
            IPRThread aThread)
    {
        // aThread must be non-null here because its flags are read and changed below.
        LegacyPageAdapterFactory cp =  PRModulesProvider.get().getClipboard().getLegacyPageAdapterFactory();
        ClipboardPage newPage;

        // for the duration of creating this redux page, set
        // thread to not process autochaining / infengine rules
        boolean infEngineStatus = aThread.getInferenceEngineEnabled();
        boolean autoChainStatus = aThread.getDisableAutoChaining();
        boolean autoPopulateStatus = aThread.getDisableAutoPopulate();
        // Inference, auto-chaining and auto-populate are switched off while the new page is built
        // from the old one; the saved values are restored in finally even if creation throws.
        aThread.setInferenceEngineEnabled(false);
        aThread.setDisableAutoChaining(true);
        aThread.setDisableAutoPopulate(true);
        try
        {
            // No-feature pages get a copy with only read-only and error-reporting features;
            // otherwise all features are used and gOptMemory decides the duplicate removal
            // argument.
            if (aIsNofeaturePage) {
                newPage = cp.createPageWithLegacyPage(
                                declPage,
                                false,
                                false,
                                Feature.READONLY,
                                Feature.ERROR_REPORTING);
            }
            else {
                newPage = cp.createPageWithLegacyPage(
                                                    declPage,
                                                    true,
                                                    aRemoveDuplicates,
                                                    gAllFeatures);
            }
            // Now indicate to the old page that it is obsolete
            ((ClipboardPageAPI)declPage).setIsReadOnly(true);

        }
        finally
        {
            // Restores exactly the values captured before the try, so nested callers keep their
            // own settings.
            aThread.setInferenceEngineEnabled(infEngineStatus);
            aThread.setDisableAutoChaining(autoChainStatus);
            aThread.setDisableAutoPopulate(autoPopulateStatus);
        }

        return newPage;
    }

    /**
     * Get a diagnostic ID for this page, built once from the list hash and the estimated size.
     * @return a diagnostic ID.
     */
    @Override
    public String getDiagId()
    {
        // Computed on first call and cached; later size changes do not alter the returned text.
        if (mDiagId == null)
        {
            mDiagId = StringUtils.concat(0, "Stored under ", rsListHash,
                " (estimated size=", Long.toString(size()), ")");
        }
        return mDiagId;
    }

    /**
     * Get key
     * @return key
     */
    @Override
    public String getRDPKey()
    {
        return mRDPpzInsKey;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public String toString()
    {
        StringBuilder sb = StringBuilderFactory.acquire();
        DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
        // Uses mLastAccess directly rather than getPage, so printing does not bump the usage count
        // or access time.
        sb.append(getDiagId())
            .append(" (last access=")
            .append(dtu.formatDateTime(dtu.formatDateTimeStamp(new Date(mLastAccess)), null, null, null))
            .append(")");
        sb.append("(usage count=").append(mUsageCount).append(")");
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Get last access
     * @return long
     */
    @Override
    public long getLastAccess()
    {
        return mLastAccess;
    }

    /**
     * Get usage count
     * @return long
     */
    @Override
    public long getUsageCount()
    {
        return mUsageCount;
    }

    /**
     * Get load date /time
     * @return long
     */
    @Override
    public long getLoadDateTime()
    {
        return mLoadDateTime;
    }

    /**
     * Get size
     * @return long
     */
    @Override
    public long getSize()
    {
        return size();
    }

    /**
     * Get load problem
     * @return exception
     */
    @Override
    public RuntimeException getLoadProblem()
    {
        return mLoadProblem;
    }

    /**
     * Has load problem
     */
   @Override
    public boolean hasLoadProblem()
    {
        return mHasLoadProblem;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public String getName()
    {
        return mPageName;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public ClipboardPage getPage()
    {
        // Every fetch through this method counts as a use: it records the access time and
        // increments the usage count.
        mLastAccess = System.currentTimeMillis();
        mUsageCount++;
        return mPage;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public long size()
    {
        // estimated once, including expansion, and then cached
        if ( mSize == -1 )
            mSize = ((ClipboardPageAPI) mPage).estimateDataSizeWithExpansion();
        return mSize;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public StringMap toStringMap()
    {
        DateFormat      df      = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        StringMap       attr    = new HashStringMap();

        // Uses getters that do not touch usage counters, so building this map leaves mUsageCount
        // and mLastAccess unchanged.
        attr.putString("pagename", getName());
        attr.putString("size", Long.toString(getSize()));
        attr.putString("loaddatetime", df.format(new Date(getLoadDateTime())));
        attr.putString("allowidle", Boolean.toString(getAllowIdle()));
        attr.putString("allowedidletime", Long.toString(getAllowedIdleTime()));
        // An empty string stands in when no load problem was recorded.
        attr.putString("loadproblem", getLoadProblem() != null ? getLoadProblem().getMessage() : "");
        attr.putString("usagecount", Long.toString(getUsageCount()));
        attr.putString("lastaccess", df.format(new Date(getLastAccess())));
        attr.putString("defkey", mRDPpzInsKey);
        attr.putString("additionalInfo", PageMetaData.extractAdditionalInfo(mPage));
        attr.putString("classDescr",  PageMetaData.extractClassDescription(mPage));

        return attr;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public boolean cleanUp()
    {
        boolean paged = false;

        // Requires a current thread in ThreadContainer; the page is removed from the thread first
        // and from the requestor only if the thread did not hold it.
        PRThread prThread = ThreadContainer.get();
        paged = prThread.removePage(mPageName);

        if ( !paged )
        {
            paged = prThread.getRequestor().removePage(mPageName);
        }

        return paged;
    }


    /**
     * Method to check for the freshness of cached entry.
     *
     * @return true if stale (ie. not fresh) else return false
     */
    @Override
    public boolean isEntryStale() {
        IPRThread prThread = (IPRThread) ThreadContainer.get();
        // A page already checked for freshness during this thread's work is reported fresh without
        // checking its timeout.
        if (prThread.haveAlreadyEvaluatedFreshness(mPageName)) {
            return false;
        }
        // Pages refreshed per interaction are always stale once the per-thread check above has not
        // short-circuited.
        if (mIsRefreshedPerInteraction) {
            return true;
        }
        if (mTimeOut > 0) {
            // Stale only when elapsed time exceeds the timeout; e.g. loaded at 1000 with timeout
            // 500, time 1600 gives 100 and is stale, while time 1500 gives 0 and is not.
            long timeoutDiff = System.currentTimeMillis() - mLoadDateTime - mTimeOut;
            if (timeoutDiff > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Indicate if pages loaded by this definition are refreshed per interaction.
     * @return true refreshed per interaction.
     */
    @Override
    public boolean isRefreshedPerInteraction() {
        return mIsRefreshedPerInteraction;
    }

    @Override
    public long timeToLive() {
        // A zero timeout means no expiry, so the remaining life is Long.MAX_VALUE; otherwise the
        // result is the remaining milliseconds and can be negative once expired.
        if (mTimeOut == 0L) {
            return Long.MAX_VALUE;
        }
        return mLoadDateTime + mTimeOut - System.currentTimeMillis();
    }

    @Override
    public void touch() {
        // Only this timestamp is changed; usage count and mLastAccess are left alone.
        mLastUse = System.currentTimeMillis();
    }

    /**
     * Return last time this cache entry was used.
     * @return epoch timestamp in ms.
     */
    @Override
    public long getAccessedTime() {
        return mLastUse;
    }

    @Override
    public boolean dropEntry() {
        // Always agrees to be dropped, whatever the entry's state.
        return true;
    }

    /**
     * {@inheritDoc}
     */
   @Override
    public DeclarativePageInstance clone()
    {
        // The copy receives the same page reference rather than a new page, so changes to that
        // page are seen through both instances.
        return new DeclarativePageInstanceImpl(
                alertThreshHold,
                mDiagId,
                mRDPpzInsKey,
                mLastAccess,
                mLoadDateTime,
                mPage,
                mPageName,
                mSize,
                mAllowIdle,
                mLoadProblem,
                mUsageCount,
                mHasLoadProblem,
                mIsRefreshedPerInteraction,
                mTimeOut,
                mIdleTime,
                rsListHash,
                mLastUse,
                reloadCount,
                avgTimeBetweenReloads,
                lastReloadTime);
    }
}
