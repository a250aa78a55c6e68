/*
 * Represents one loaded data page for a parameter key and tracks when it was loaded, read and
 * touched, how often it is used, its load error, and how often it is reloaded. The constructor
 * stores the built page and stamps the page with its base name, hash and load time.
 * refreshInstanceOnReload swaps in a newly built page. For new-gen pages it wraps that page
 * through getReduxPage. For other pages it feeds getReloadFrequency to raise a single alert when
 * reloads come too often. isEntryStale and timeToLive use the load time and timeout to decide
 * expiry. The cached size and diagnostic string depend on the current page and are cleared
 * whenever the page changes.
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
 * A loaded declarative (data) page instance, tracking its load time, usage,
 * timeout and reload frequency. New-gen pages are rebuilt as adapted pages
 * with a read-only feature set.
 */

public class DeclarativePageInstanceImpl implements DeclarativePageInstance {
	private static final String VERSION = ModuleVersion
			.register("$Id: DeclarativePageInstanceImpl.java 103145 2014-09-02 09:52:44Z devuser3 $");

	/**
	 * Reload-rate limit in reloads per minute, read from settings for each instance with a default
	 * of 10. It is also the count of reloads that must pass before an alert can fire.
	 */
	private int alertThreshHold = PREngineProvider.getExec().getSettings()
			.getAsInt("datapages/reloadFreqPerMin", 10);

	/**
	 * When true, non-feature-free new-gen pages are built with duplicate removal enabled.
	 */
	private static final boolean gOptMemory = PREngineProvider.getExec()
			.getSettings().getAsBoolean("datapage/newgenpages/optmemory", true);

	private static final LogHelper oLog = new LogHelper(
			DeclarativePageInstanceImpl.class);

	/**
	 * Feature set for wrapped new-gen pages unless the caller asks for a no-feature page.
	 */
	private static Feature[] gAllFeatures = { Feature.READONLY,
			Feature.MESSAGES, Feature.ANCESTORLINK, Feature.ERROR_REPORTING,
			Feature.LAZY_DICTIONARY, Feature.DYNAMIC_FEATURE_ENABLER };

	private String mDiagId = null;

	private final String mRDPpzInsKey;
	private long mLastAccess;
	private long mLoadDateTime;
	private ClipboardPage mPage;
	private final String mPageName;

	// size must be kept consistent with mPage
	private long mSize = -1;
	private final boolean mAllowIdle;
	private final RuntimeException mLoadProblem;
	private long mUsageCount;
	private final boolean mHasLoadProblem;
	private boolean mIsRefreshedPerInteraction;
	private final long mTimeOut;
	private final long mIdleTime;
	private String rsListHash;
	private long mLastUse;

	private long reloadCount;
	private long avgTimeBetweenReloads;
	private long lastReloadTime = -1;

	/**
	 * Records one more reload and returns the estimated reloads per minute. Each call moves
	 * lastReloadTime to now and increments reloadCount. Up to the threshold, the average gap is
	 * the mean of the old average and the newest gap, so 4000 and 2000 ms give 3000 ms. After the
	 * threshold, 90% of the weight goes to the old average, so the same numbers give 3800 ms. An
	 * average of 3000 ms yields 60000/3000 = 20 per minute.
	 */
	@Override
	public int getReloadFrequency() {
		int reloadFrequency = alertThreshHold + 1;
		long timeElapsedBetweenReloads = 0;
		// Only reached after an alert has reset the count. The timing restarts, and the
		// threshold+1 default is returned.
		if (reloadCount == 0) {
			// first load
			lastReloadTime = System.currentTimeMillis();
			avgTimeBetweenReloads = 0;

		} else if (reloadCount == 1) {
			long currentTime = System.currentTimeMillis();
			timeElapsedBetweenReloads = currentTime - lastReloadTime;
			avgTimeBetweenReloads = timeElapsedBetweenReloads;
			lastReloadTime = currentTime;
		} else {
			long currentTime = System.currentTimeMillis();
			timeElapsedBetweenReloads = currentTime - lastReloadTime;
			if (oLog.isDebugEnabled())
				oLog.debug("currentime=" + currentTime + " lastReloadTime="
						+ lastReloadTime);
			lastReloadTime = currentTime;
			if (reloadCount <= alertThreshHold) {
				avgTimeBetweenReloads = (((avgTimeBetweenReloads) + (timeElapsedBetweenReloads)) / 2);
			} else {
				// use a weighted average to compute the avg time.
				// more weight is given to older timings
				avgTimeBetweenReloads = (long) ((0.9 * avgTimeBetweenReloads) + (0.1 * (timeElapsedBetweenReloads)));
			}
			// A zero-millisecond average is reported as threshold+1, which counts as over the
			// limit.
			if (avgTimeBetweenReloads == 0) {
				reloadFrequency = (alertThreshHold + 1);
			} else {
				reloadFrequency = (int) (60 * 1000.0 / avgTimeBetweenReloads);
			}
		}
		reloadCount++;
		if (oLog.isDebugEnabled()) {
			oLog.debug("avgTimeBetweenReloads=" + avgTimeBetweenReloads
					+ " reloadCount=" + reloadCount + " reloadFrequency="
					+ reloadFrequency + " timeElapsedBetweenReloads"
					+ timeElapsedBetweenReloads);
		}
		return reloadFrequency;
	}

	@Override
	public long getAllowedIdleTime() {
		return mIdleTime;
	}

	@Override
	public boolean getAllowIdle() {
		return mAllowIdle;
	}

	/**
	 * The page must be non-null because it is cast and stamped at once. The reload tracking starts
	 * at a count of 1 with the clock set to now.
	 */
	public DeclarativePageInstanceImpl(String aRDPpzInsKey,
			List aParameterInDef, boolean aIsRefreshedPerInteraction,
			long timeOut, ClipboardPage aPage, String aPageName,
			String aRsListHash, boolean aAllowIdle, long aIdleTime,
			RuntimeException aLoadProblem, long aLoadTime) {
		mRDPpzInsKey = aRDPpzInsKey;
		mPage = aPage;
		mIsRefreshedPerInteraction = aIsRefreshedPerInteraction;
		mTimeOut = timeOut;
		mPageName = aPageName;
		mAllowIdle = aAllowIdle;
		mIdleTime = aIdleTime;

		// Needs mPage and mPageName to be assigned first.
		setInternalProperties();

		if (aLoadProblem == null) {
			mLoadProblem = null;
			mHasLoadProblem = false;
		} else {
			mHasLoadProblem = true;
			mLoadProblem = aLoadProblem;
			// The load error is also attached to the page as a message, so page readers see it.
			mPage.addMessage(aLoadProblem.getMessage());
		}

		mLoadDateTime = aLoadTime;
		((ClipboardPageAPI) mPage).setDeclarePageLoadTime(mLoadDateTime);
		rsListHash = aRsListHash;
		reloadCount = 1;
		lastReloadTime = System.currentTimeMillis();
	}

	/**
	 * Used only by clone to copy every field, including the shared page reference and the reload
	 * statistics.
	 */
	private DeclarativePageInstanceImpl(int alertThreshHold, String mDiagId,
			String mRDPpzInsKey, long mLastAccess, long mLoadDateTime,
			ClipboardPage mPage, String mPageName, long mSize,
			boolean mAllowIdle, RuntimeException mLoadProblem,
			long mUsageCount, boolean mHasLoadProblem,
			boolean mIsRefreshedPerInteraction, long mTimeOut, long mIdleTime,
			String rsListHash, long mLastUse, long reloadCount,
			long avgTimeBetweenReloads, long lastReloadTime) {
		super();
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
	 * Splits the page name into the part before the parameterized postfix and the postfix itself,
	 * which is empty when there is no match. It writes both parts onto the page as override
	 * properties.
	 */
	private void setInternalProperties() {
		String[] pageNameParts = DeclarativePageConstantsImpl.getInstance()
				.getDPFromParameterizedDPName(mPageName);
		((ClipboardPageAPI) mPage).putStringOverride("pzPageNameBase",
				pageNameParts[0], true, false, false, true, true);
		((ClipboardPageAPI) mPage).putStringOverride("pzPageNameHash",
				pageNameParts[1], true, false, false, true, true);
	}

	/**
	 * Replaces the page after a rebuild. The name properties are written onto the incoming page
	 * before any wrapping, and the load time is stamped on the final page.
	 */
	public void refreshInstanceOnReload(ClipboardPage aPage,
			String aRsListHash, boolean aIsNewGenPage,
			boolean aIsNofeaturePage, PRThread aThread) {
		mPage = aPage;
		setInternalProperties();
		rsListHash = aRsListHash;
		if (aIsNewGenPage) {
			mPage = getReduxPage(mPage, aIsNofeaturePage, gOptMemory,
					(IPRThread) aThread);
		}
		// cached size and diagnostics belong to the previous page
		mSize = -1;
		mDiagId = null;
		mLoadDateTime = System.currentTimeMillis();

		((ClipboardPageAPI) mPage).setDeclarePageLoadTime(mLoadDateTime);

		// Only non-new-gen pages count toward the reload alert.
		if (!aIsNewGenPage) {
			// logic to identify pages which are being re-created too often by
			// the datapage - framework
			//
			// Not done for new gen pages.
			int reloadFrequency = getReloadFrequency();
			lastReloadTime = System.currentTimeMillis();
			if (oLog.isDebugEnabled()) {
				oLog.debug("reload frequency=" + reloadFrequency
						+ " reloadCount " + reloadCount + " mPage "
						+ mPage.getName());
			}
			// An alert fires only when both the number of reloads since the last reset and the
			// per-minute rate exceed the threshold. At 20 reloads per minute, the message reports
			// 1/20*60 = 3.00 seconds between reloads.
			if ((reloadCount > alertThreshHold)
					&& (reloadFrequency > alertThreshHold)) {
				StringBuilder sb = null;
				try {
					// The pooled builder is returned in finally even if formatting or logging
					// throws.
					sb = StringBuilderFactory.acquire(256);
					sb.append("Data page '").append(mPage.getName())
							.append("' is being reloaded frequently. "
									+ "The average time between reloads was ")
							.append(String.format("%.2f", 1
									/ (float) reloadFrequency * 60f))
							.append(" seconds. Consider revisiting refresh strategy.");
					oLog.alert("PEGA0053", sb.toString(), reloadFrequency,
							alertThreshHold, null);
					// reset reload count, to log just one alert
					reloadCount = 0;
				} finally {
					if (sb != null) {
						StringBuilderFactory.release(sb);
					}
				}
			}

		}
	}

	/**
	 * Builds an adapted page around the loaded page and then marks the source page read-only.
	 * No-feature pages get only read-only and error reporting with both flags off. All other pages
	 * get the full feature set, and the duplicate flag comes from aRemoveDuplicates.
	 */
	private ClipboardPage getReduxPage(ClipboardPage declPage,
			boolean aIsNofeaturePage, boolean aRemoveDuplicates,
			IPRThread aThread) {
		LegacyPageAdapterFactory cp = PRModulesProvider.get().getClipboard()
				.getLegacyPageAdapterFactory();

		// Saves the thread's three settings so the finally block can restore them even if page
		// creation throws.
		boolean infEngineStatus = aThread.getInferenceEngineEnabled();
		boolean autoChainStatus = aThread.getDisableAutoChaining();
		boolean autoPopulateStatus = aThread.getDisableAutoPopulate();

		// Temporarily disable the inference engine, auto chaining and auto
		// populate while the new page is built
		aThread.setInferenceEngineEnabled(false);
		aThread.setDisableAutoChaining(true);
		aThread.setDisableAutoPopulate(true);

		try {
			ClipboardPage newPage = aIsNofeaturePage ? cp
					.createPageWithLegacyPage(declPage, false, false,
							new Feature[] { Feature.READONLY,
									Feature.ERROR_REPORTING }) : cp
					.createPageWithLegacyPage(declPage, true, aRemoveDuplicates,
							gAllFeatures);
			((ClipboardPageAPI) declPage).setIsReadOnly(true);
			return newPage;
		} finally {
			// Reset the old setting
			aThread.setInferenceEngineEnabled(infEngineStatus);
			aThread.setDisableAutoChaining(autoChainStatus);
			aThread.setDisableAutoPopulate(autoPopulateStatus);
		}

	}

	@Override
	public String getDiagId() {
		// Built once from the hash and size, then reused until a reload clears it.
		if (mDiagId == null) {
			mDiagId = StringUtils.concat(0,
					"Stored under ", rsListHash, " (estimated size=", Long
							.toString(size()), ")");
		}
		return mDiagId;
	}

	@Override
	public String getRDPKey() {
		return mRDPpzInsKey;
	}

	@Override
	public String toString() {
		// Each toString call forces a size estimate through getDiagId.
		StringBuilder sb = StringBuilderFactory.acquire();
		DateTimeUtils dtu = PREngineProvider.getExec().getDateTimeUtils();
		sb.append(getDiagId()).append(" (last access=").append(
				dtu.formatDateTime(dtu
						.formatDateTimeStamp(new Date(mLastAccess)), null,
						null, null)).append(")");
		sb.append("(usage count=").append(mUsageCount).append(")");
		return StringBuilderFactory.exchangeForString(sb);
	}

	@Override
	public long getLastAccess() {
		return mLastAccess;
	}

	@Override
	public long getUsageCount() {
		return mUsageCount;
	}

	@Override
	public long getLoadDateTime() {
		return mLoadDateTime;
	}

	@Override
	public long getSize() {
		return size();
	}

	@Override
	public RuntimeException getLoadProblem() {
		return mLoadProblem;
	}

	@Override
	public boolean hasLoadProblem() {
		return mHasLoadProblem;
	}

	@Override
	public String getName() {
		return mPageName;
	}

	/**
	 * Every page read updates the last access time and usage count. touch updates a separate
	 * timestamp instead.
	 */
	@Override
	public ClipboardPage getPage() {
		mLastAccess = System.currentTimeMillis();
		mUsageCount++;
		return mPage;
	}

	@Override
	public long size() {
		// -1 marks the size as not yet computed. The first call computes the estimate and caches
		// it until the next reload.
		if (mSize == -1) {
			mSize = ((ClipboardPageAPI) mPage).estimateDataSizeWithExpansion();
		}
		return mSize;
	}

	/**
	 * Uses the plain getters, so building this map does not change the usage count or access time.
	 */
	@Override
	public StringMap toStringMap() {
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,
				DateFormat.LONG);
		StringMap attr = new HashStringMap();
		attr.putString("pagename", getName());
		attr.putString("size", Long.toString(getSize()));
		attr.putString("loaddatetime", df.format(new Date(getLoadDateTime())));
		attr.putString("allowidle", Boolean.toString(getAllowIdle()));
		attr.putString("allowedidletime", Long.toString(getAllowedIdleTime()));
		attr.putString("loadproblem",
				getLoadProblem() != null ? getLoadProblem().getMessage() : "");
		attr.putString("usagecount", Long.toString(getUsageCount()));
		attr.putString("lastaccess", df.format(new Date(getLastAccess())));
		attr.putString("defkey", mRDPpzInsKey);
		attr.putString("additionalInfo", PageMetaData
				.extractAdditionalInfo(mPage));

		String classDescription = PageMetaData.extractClassDescription(mPage);
		attr.putString("classDescr", classDescription);

		return attr;
	}

	@Override
	public boolean cleanUp() {
		PRThread prThread = ThreadContainer.get();
		// Check below if can be done from top requestor ??
		return (prThread.removePage(mPageName) ? true : prThread.getRequestor()
				.removePage(mPageName));
	}

	/**
	 * Returns false when this thread has already judged the page's freshness. Otherwise,
	 * refresh-per-interaction pages are always stale. A positive timeout makes the page stale once
	 * it has passed, so a load at 1000 with timeout 500 is stale at 1600.
	 */
	@Override
	public boolean isEntryStale() {
		PRThread prThread = ThreadContainer.get();
		if (((IPRThread) prThread).haveAlreadyEvaluatedFreshness(mPageName)) {
			return false;
		}

		// On setRefreshPerInteraction(true) for a method call, it
		// always needs to pull a fresh copy
		if (mIsRefreshedPerInteraction) {
			return true;
		}

		if (mTimeOut > 0) {
			long timeoutDiff = System.currentTimeMillis() - mLoadDateTime
					- mTimeOut;
			if (timeoutDiff > 0) {
				return true;
			}
		}
		return false;

	}

	@Override
	public boolean isRefreshedPerInteraction() {
		return mIsRefreshedPerInteraction;
	}

	@Override
	public long timeToLive() {
		// A zero timeout means the page never expires. Otherwise the remaining milliseconds are
		// returned and go negative after expiry, so a load at 1000 with timeout 500 leaves 300 at
		// 1200.
		if (mTimeOut == 0) {
			return Long.MAX_VALUE;
		} else {
			return ((mLoadDateTime + mTimeOut) - (System.currentTimeMillis()));
		}
	}

	@Override
	public void touch() {
		mLastUse = System.currentTimeMillis();
	}

	@Override
	public long getAccessedTime() {
		return mLastUse;
	}

	@Override
	public boolean dropEntry() {
		return true;
	}

	@Override
	public DeclarativePageInstance clone() {
		return new DeclarativePageInstanceImpl(alertThreshHold, mDiagId,
				mRDPpzInsKey, mLastAccess, mLoadDateTime, mPage, mPageName,
				mSize, mAllowIdle, mLoadProblem, mUsageCount, mHasLoadProblem,
				mIsRefreshedPerInteraction, mTimeOut, mIdleTime, rsListHash,
				mLastUse, reloadCount, avgTimeBetweenReloads, lastReloadTime);
	}
}
