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
 * Encapsulates a instance of a page managed by the {@link DeclarativePageDirectoryImpl}.
 */
public class DeclarativePageInstanceImpl implements DeclarativePageInstance
{
  public static final String COPYRIGHT = "Copyright (c) 2006 Pegasystems Inc.";
  public static final String VERSION = ModuleVersion.register("$Id: DeclarativePageInstanceImpl.java 0 2019-10-10 14:59:01Z - $");
  // threshold to generate reload warning
  private int alertThreshHold = PREngineProvider.getExec().getSettings().getAsInt("datapages/reloadFreqPerMin", 10);
  private static final boolean gOptMemory = PREngineProvider.getExec().getSettings().getAsBoolean("datapage/newgenpages/optmemory", true);


  private static final LogHelper oLog = new LogHelper(DeclarativePageInstanceImpl.class);
  private static Feature[] gAllFeatures = new Feature[] { Feature.READONLY, Feature.MESSAGES, Feature.ANCESTORLINK, Feature.ERROR_REPORTING, Feature.TREETRAVERSAL, Feature.LAZY_DICTIONARY };

  private String mDiagId = null;


  private final String mRDPpzInsKey;
  private long mLastAccess;
  private long mLoadDateTime;
  private ClipboardPage mPage;
  private final String mPageName;
  private long mSize = -1L;
  private final boolean mAllowIdle;
  private final RuntimeException mLoadProblem;
  private long mUsageCount;
  private final boolean mHasLoadProblem;
  private boolean mIsRefreshedPerInteraction;
  private final long mTimeOut;
  private final int mIdleTime;
  private String rsListHash;
  private long mLastUse;

  // used to estimate number of reloads per minute on average.
  private long reloadCount;
  /**
   * Average gap between reloads in milliseconds; zero until a second reload has been counted.
   */
  private long avgTimeBetweenReloads;
  private long lastReloadTime = -1;

  /**
   * Updates the reload statistics and returns an estimate of reloads per minute. Every call counts
   * as one reload and bumps reloadCount, so it must be called once per reload. Until two intervals
   * are known it returns alertThreshHold + 1, a value above the threshold.
   */
  public int getReloadFrequency(){
    // default value lies above the threshold
    int reloadFrequency = alertThreshHold + 1;
    long currentime =  0;
    long timeElapsedBetweenReloads = 0;
    // If this is first reload, then assume this time .
    if(reloadCount == 0){
      lastReloadTime = System.currentTimeMillis();
      avgTimeBetweenReloads = 0;
    }
    else if (reloadCount == 1) {
      currentime = System.currentTimeMillis();
      // If this is the second reload , just use the difference between this reload and first
      timeElapsedBetweenReloads = (currentime - lastReloadTime);
      avgTimeBetweenReloads = timeElapsedBetweenReloads;
      lastReloadTime = currentime;
    }
    else{
      currentime = System.currentTimeMillis();
      timeElapsedBetweenReloads = (currentime - lastReloadTime);
      if(oLog.isDebugEnabled())
        oLog.debug("currentime="+currentime+" lastReloadTime="+lastReloadTime);
      lastReloadTime = currentime;
      // While the count is small, each new interval is averaged evenly with the history. For
      // example, an average of 4000 ms and a new gap of 2000 ms give 3000 ms.
      if(reloadCount <= alertThreshHold) { // average the previous value with the latest interval
        avgTimeBetweenReloads = (avgTimeBetweenReloads + timeElapsedBetweenReloads)/2;
      }
      else {
        // exponentially weighted
        // maintain with 90% weight to history and 10 % weight to current reload time representing moving average
        avgTimeBetweenReloads = (long) (0.9*avgTimeBetweenReloads + (0.1*timeElapsedBetweenReloads));
      }
      // A zero average means reloads within the same millisecond, and dividing by it is avoided.
      // The result is forced above the threshold.
      if(avgTimeBetweenReloads == 0){
        reloadFrequency = alertThreshHold + 1 ;
      }else {
        // Reloads per minute from the average gap in ms. For example, 60000 / 2800 gives 21.
        reloadFrequency = (int) (60000.0/avgTimeBetweenReloads);
      }
    }
    reloadCount++;
    if(oLog.isDebugEnabled())
      oLog.debug("avgTimeBetweenReloads=" + avgTimeBetweenReloads + " reloadCount=" + reloadCount + " reloadFrequency=" + reloadFrequency +
              " timeElapsedBetweenReloads"+timeElapsedBetweenReloads);
    return reloadFrequency;
  }

  public int getAllowedIdleTime() {
    return this.mIdleTime;
  }

  public boolean getAllowIdle() {
    return this.mAllowIdle;
  }

  /**
   * Constructor
   * @param aRDPpzInsKey the page's defining rule instance key
   * @param aParameterInDef parameter in definition
   * @param aPage clipboard page to manage
   * @param aPageName the name of the page
   * @param aLoadProblem the problem loading the page (if any)
   */
  public DeclarativePageInstanceImpl(
    String aRDPpzInsKey, List aParameterInDef,
    boolean aIsRefreshedPerInteraction,
    long timeOut,
    ClipboardPage aPage,
    String aPageName, String aRsListHash, boolean aAllowIdle, int aIdleTime,
    RuntimeException aLoadProblem)
  {
    mRDPpzInsKey = aRDPpzInsKey;
    mPage = aPage;


    mIsRefreshedPerInteraction = aIsRefreshedPerInteraction;
    mTimeOut = timeOut;
    mPageName = aPageName;
    mAllowIdle = aAllowIdle;
    mIdleTime = aIdleTime;

    setInternalProperties();


    if (aLoadProblem == null)
    {
      mLoadProblem = null;
      mHasLoadProblem = false;
    }
    else
    {
      mHasLoadProblem = true;
      mLoadProblem = aLoadProblem;
      mPage.addMessage(aLoadProblem.getMessage());
    }

    mLoadDateTime = System.currentTimeMillis();

    ((ClipboardPageAPI)mPage).setDeclarePageLoadTime(mLoadDateTime);

    this.rsListHash = aRsListHash;

    // The first load counts as reload one, so the next call to getReloadFrequency measures the gap
    // from this load.
    reloadCount = 1;
    lastReloadTime = System.currentTimeMillis();
  }

  /**
   * Copies every field as is, used by clone(). The clipboard page reference is shared, not copied.
   */
  private DeclarativePageInstanceImpl(int alertThreshHold, String mDiagId, String mRDPpzInsKey, long mLastAccess, long mLoadDateTime,
          ClipboardPage mPage, String mPageName, long mSize, boolean mAllowIdle,
          RuntimeException mLoadProblem,
          long mUsageCount, boolean mHasLoadProblem, boolean mIsRefreshedPerInteraction,
          long mTimeOut, int mIdleTime, String rsListHash, long mLastUse, long reloadCount, long avgTimeBetweenReloads, long lastReloadTime) {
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
   * Set the internal properties of the Declarative Page.
   * These properties are named pz*.
   */
  private void setInternalProperties() {
    // Index 0 is the base data page name and index 1 its parameter hash. Both are stored as pz
    // properties on the page.
    String[] pageNameParts = DeclarativePageConstantsImpl.getInstance().getDPFromParameterizedDPName(mPageName);
    ((ClipboardPageAPI)mPage).putStringOverride("pzPageNameBase",
                                       pageNameParts[0],
                                       false, false, false, true, true);
    ((ClipboardPageAPI)mPage).putStringOverride("pzPageNameHash",
                                       pageNameParts[1],
                                       false, false, false, true, true);
  }

  /**
   * Replace the page of this entry, reset the load date-time (for check freshness) and prepare the page for getPage
   * again
   */
  public void refreshInstanceOnReload(ClipboardPage aPage, String aRsListHash, boolean aIsNewGenPage, boolean aIsNofeaturePage, PRThread aThread){
    mPage=aPage;
    setInternalProperties();
    this.rsListHash=aRsListHash;

    if(aIsNewGenPage){
      // The new-gen copy replaces mPage. The page passed in is marked read-only inside
      // getReduxPage.
      mPage = getReduxPage(mPage, aIsNofeaturePage, gOptMemory, (IPRThread)aThread);

    }

    mLoadDateTime=System.currentTimeMillis();
    ((ClipboardPageAPI)mPage).setDeclarePageLoadTime(mLoadDateTime);

    // Reload statistics are kept only for pages that are not new-gen, so new-gen reloads never
    // raise the frequency alert.
    if(!aIsNewGenPage){
      // Lastly emit warning if data page is reloading excessively.
      // This is only needed for appending or replacing the page
      int reloadFrequency =  getReloadFrequency();
      // Overwrites the time getReloadFrequency just set with a slightly later clock reading.
      lastReloadTime = System.currentTimeMillis();
      if (oLog.isDebugEnabled())
        oLog.debug("reload frequency=" + reloadFrequency + " reloadCount " + reloadCount + " mPage " + mPage.getName());
      // Both conditions are needed: enough reloads for the average to mean something, and a rate
      // above the threshold.
      if(reloadCount > alertThreshHold &&  reloadFrequency > alertThreshHold ){
        StringBuilder sb = null;

        try {
          sb = StringBuilderFactory.acquire(256);

          // Converts reloads per minute back into seconds per reload. For example, 20 per minute
          // gives 3.00 seconds.
          sb.append("Data page '").append(mPage.getName()).append("' is being reloaded frequently. The average time between reloads was ").append(String.format("%.2f", new Object[]{Float.valueOf(1.0F / (float) reloadFrequency * 60.0F)})).append(" seconds. Consider revisiting refresh strategy.");

          oLog.alert("PEGA0053", sb.toString() , reloadFrequency, alertThreshHold, (Throwable) null);
          // Resetting the count makes the next call take the reloadCount == 0 branch, so another
          // alert needs a fresh run of reloads above the threshold.
          reloadCount = 0; // reset the count
        } finally {
          if(sb != null)
            StringBuilderFactory.release(sb);
        }
      }
    }
  }

  /**
   * Creates a new-gen copy of the given page with chaining disabled and marks the given page read-only.
   */
  private ClipboardPage getReduxPage(ClipboardPage declPage,
    boolean aIsNofeaturePage, boolean aRemoveDuplicates, IPRThread aThread)
  {
    LegacyPageAdapterFactory cp = PRModulesProvider.get().getLegacyPageAdapterFactory();
    ClipboardPage newPage;


        // Capture cleared flags
    boolean infEngineStatus = aThread.getInferenceEngineEnabled();
    boolean autoChainStatus = aThread.getDisableAutoChaining();
    boolean autoPopulateStatus = aThread.getDisableAutoPopulate();
    // Disable Chaining
    aThread.setInferenceEngineEnabled(false);
    aThread.setDisableAutoChaining(true);
    aThread.setDisableAutoPopulate(true);

    try {
      newPage =
              aIsNofeaturePage ?
                cp.createPageWithLegacyPage(declPage, false, false,
                        new Feature[] {Feature.READONLY,Feature.ERROR_REPORTING} )
                :
                cp.createPageWithLegacyPage(declPage, true, aRemoveDuplicates, gAllFeatures);

      ((ClipboardPageAPI)declPage).setIsReadOnly(true);
      return newPage;
    } finally {
      // Restore cleared flags
      aThread.setInferenceEngineEnabled(infEngineStatus);
      aThread.setDisableAutoChaining(autoChainStatus);
      aThread.setDisableAutoPopulate(autoPopulateStatus);
    }
  }

  /**
   * Returns a diagnostics ID of this instance.
   * <p>
   * @return a diagnostics ID
   */
  @Override
  public String getDiagId()
  {
    // Built lazily once; the size and hash are fixed at that moment and are not refreshed when the
    // page reloads.
    if (mDiagId == null)
    {
      mDiagId = StringUtils.concat(0,
        "Stored under ", rsListHash, " (estimated size=", Long.toString(this.size()), ")");
    }
    return mDiagId;

  }

  /**
   * Returns the rule key for the rule definining this page
   */
  @Override
  public String getRDPKey()
  {
    return mRDPpzInsKey;
  }

  /**
   * Return a string representation of this instance
   */
  @Override
  public String toString()
  {
    StringBuilder sb = StringBuilderFactory.acquire();
    DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
    sb.
      append(getDiagId()).
      append(" (last access=").append(dtu.formatDateTime(
        dtu.formatDateTimeStamp(new Date(mLastAccess)), null, null, null)).append(")");
    sb.append("(usage count=").append(mUsageCount).append(")");
    return StringBuilderFactory.exchangeForString(sb);
  }

  public long getLastAccess()
  {
    return mLastAccess;
  }

  public long getUsageCount() {
    return mUsageCount;
  }

  /**
   * @see com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance#getLoadDateTime()
   */
  @Override
  public long getLoadDateTime()
  {
    return mLoadDateTime;
  }

  public long getSize() {
    return size();
  }

  /**
   * Returns the load problem of this page instance (if any)
   */
  @Override
  public RuntimeException getLoadProblem()
  {
    return mLoadProblem;
  }

  @Override
  public boolean hasLoadProblem()
  {
    return mHasLoadProblem;
  }

  /**
   * Returns the page name of this instance
   */
  @Override
  public String getName()
  {
    return mPageName;
  }

  /**
   * Gets a ClipboardPage containing the page data
   */
  @Override
  public ClipboardPage getPage()
  {
    // Each read counts as an access. touch() updates a separate timestamp, mLastUse.
    mLastAccess = System.currentTimeMillis();
    mUsageCount++;
    return mPage;
  }

  public long size() {
    // -1 means not yet estimated; the estimate is cached and is not recomputed after a reload
    // replaces the page.
    if (mSize == -1L)
    {
      mSize = ((ClipboardPageAPI)mPage).estimateDataSizeWithExpansion();
    }

    return mSize;
  }

  public StringMap toStringMap() {
    DateFormat df = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.LONG);
    StringMap attr = new HashStringMap();
    attr.putString("pagename", getName());
    attr.putString("size", Long.toString(getSize()));
    attr.putString("loaddatetime", df.format(new Date(getLoadDateTime())));
    attr.putString("allowidle", Boolean.toString(getAllowIdle()));
    attr.putString("allowedidletime", Long.toString(getAllowedIdleTime()));
    attr.putString("loadproblem", getLoadProblem() != null ? getLoadProblem().getMessage() : "");
    attr.putString("usagecount", Long.toString(getUsageCount()));
    attr.putString("lastaccess", df.format(new Date(getLastAccess())));
    attr.putString("defkey", mRDPpzInsKey);
    attr.putString("additionalInfo", PageMetaData.extractAdditionalInfo(mPage));
    attr.putString("classDescr", PageMetaData.extractClassDescription(mPage));
    return attr;
  }

  public boolean cleanUp()
  {
    PRThread prThread = ThreadContainer.get();
    // Removes the page from the thread first, and tries the requestor only if the thread did not
    // hold it.
    return prThread.removePage(mPageName) ? true : prThread.getRequestor().removePage(mPageName);
  }

  /**
   * Tests whether this entry is stale.
   * @returns a value indicating whether the entry is stale
   */
  public boolean isEntryStale()
  {
    PRThread prThread = ThreadContainer.get();

    // A page already checked for freshness in this thread counts as fresh. That check comes before
    // the refresh-per-interaction rule.
    if (((IPRThread)prThread).haveAlreadyEvaluatedFreshness(mPageName))
    {
      return false;
    }
    else if (mIsRefreshedPerInteraction)
    {
      return true;
    }

    // A timeout of zero or below means the page never goes stale by age.
    if (mTimeOut > 0L)
    {
      //
      // Check timeout interval to determine staleness - mTimeOut is in ms
      //

      long timeoutDiff =
        System.currentTimeMillis() - mLoadDateTime - mTimeOut; // mTimeOut is in ms
      if (timeoutDiff > 0L)
        return true;
    }
    return false;
  }

  /**
   * Determines the Refresh parameter set for the page instance
   * @return a boolean indicating whether or not the page instances is refreshed for each interaction
   */
  public boolean isRefreshedPerInteraction()
  {
    return mIsRefreshedPerInteraction;
  }

  /**
   * Milliseconds left before timeout, or Long.MAX_VALUE when there is no timeout. The value can be
   * negative once the page has expired.
   */
  public long timeToLive() {
    if (mTimeOut == 0L) return Long.MAX_VALUE;

    return (mLoadDateTime + mTimeOut - System.currentTimeMillis());
  }

  /**
   * {@inheritDoc}
   */
  public void touch()
  {
    mLastUse = System.currentTimeMillis();
  }

  /**
   * {@inheritDoc}
   */
  public long getAccessedTime()
  {
    return mLastUse;
  }

  /**
   * {@inheritDoc}
   */
  public boolean dropEntry()
  {
    return true; // By default Declare Pages are always dropped
  }

  @Override
  public DeclarativePageInstance clone() {
    return new DeclarativePageInstanceImpl(alertThreshHold, mDiagId, mRDPpzInsKey, mLastAccess, mLoadDateTime, mPage, mPageName, mSize, mAllowIdle, mLoadProblem, mUsageCount, mHasLoadProblem, mIsRefreshedPerInteraction, mTimeOut, mIdleTime, rsListHash, mLastUse, reloadCount, avgTimeBetweenReloads, lastReloadTime);
  }
}
