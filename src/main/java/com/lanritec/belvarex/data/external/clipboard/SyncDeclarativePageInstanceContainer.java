/*
 * Caches declarative page instances in a size-bounded most-recently-used map keyed by instance
 * name, alongside two plain maps guarded by a read/write lock: one from instance name to the
 * parameter values behind it, and one from a parameterized singleton's page name to its current
 * instance name. Lookups, puts and removals first build or take the instance name and, in
 * multi-tenant mode, add a tenant suffix marked by "!" so that tenants keep separate entries.
 * putDPI keeps the three maps in step, and for a parameterized singleton it evicts the previous
 * instance when a new parameter set is stored. Puts and removals report to the telemetry object
 * only when a key actually appears in or disappears from the instance map.
 */
package com.lanritec.belvarex.data.external.clipboard;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DataPageTelemetry;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageTools;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.collections.map.ConcurrentMostRecentlyUsedMap;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implementation of the {@link DeclarativePageInstanceContainer} interface.
 * 
 * See the interface javadoc for more details.
 *
 */
public class SyncDeclarativePageInstanceContainer implements DeclarativePageInstanceContainer, DeclarativePageTools {

	private static final String VERSION = ModuleVersion.register("$Id: SyncDeclarativePageInstanceContainer.java 130029 2015-04-01 05:41:48Z DevUserOne $");

	private static final LogHelper oLog = new LogHelper(SyncDeclarativePageInstanceContainer.class);

	/**
	 * The lock covers only mParameterPages and mSingletonDPINames; mDPIs is read and written
	 * outside it, and putDPI stores the instance before taking the lock, so for a moment a reader
	 * can find an instance whose parameter page is not yet stored.
	 */
	private final ReentrantReadWriteLock readWriterLock = new ReentrantReadWriteLock();
	private final Lock readLock = readWriterLock.readLock();
	private final Lock writeLock = readWriterLock.writeLock();
	
	/**
	 * Keyed by DPI full name
	 */
	private Map<String, DeclarativePageInstance> mDPIs;
	/**
	 * The first constructor copies the global DeclarativePageConstantsAPI.isMTEnv flag and the
	 * second takes it as an argument. getDPIParameterPage, the definition-based removeDPI and
	 * getAllDPInstanceNames test the global flag rather than this field, so the two agree only
	 * when the first constructor is used.
	 */
	private boolean isMTEnv=false;

	// We also keep a parallel map of key -> parameters of this page instance
	private Map<String, ParameterPage> mParameterPages = new HashMap();

	/**
	 * Filled only in putDPI, for definitions that are both parameterized and singleton; the key is
	 * the page name, always tenantized in multi-tenant mode even if it already contains "!".
	 */
	private Map<String, String> mSingletonDPINames = new HashMap();
	
	/**
	 * Gets a load event for each key newly added in putDPI, and a removal event for each existing
	 * key removed or for all keys on clear.
	 */
	private DataPageTelemetry dataPageTelemetry;
	/**
	 * Creates a new SyncDeclarativePageInstanceContainer instance based on the MRU size Pega property
	 * datapages/mrucapacity setting and default min pruning age of 10.
	 */
	public SyncDeclarativePageInstanceContainer(DataPageTelemetry dataPageTelemetry) {
		// A missing or non-numeric setting leaves the capacity at 1000; for example "500" gives
		// 500, while "abc" gives 1000 because the parse error is swallowed.
		String s = PREngineProvider.getExec().getSettings().getSetting("datapages/mrucapacity");
		int capacity = 1000;
		if (s != null) {
			try {
				capacity = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// Do nothing
			}
		}
		initialize(capacity, 10, dataPageTelemetry);
		this.isMTEnv = DeclarativePageConstantsAPI.isMTEnv;
	}

	/**
	 * Creates a new SyncDeclarativePageInstanceContainer instance with the specified MRU settings.
	 * 
	 * @param aCapacity
	 *            {@link ConcurrentMostRecentlyUsedMap#ConcurrentMostRecentlyUsedMap(String, com.lanritec.belvarex.priv.LogHelper, int, int, boolean)}
	 * @param aMinPruningAge
	 *            {@link ConcurrentMostRecentlyUsedMap#ConcurrentMostRecentlyUsedMap(String, com.lanritec.belvarex.priv.LogHelper, int, int, boolean)}
	 */
	public SyncDeclarativePageInstanceContainer(int aCapacity, int aMinPruningAge, DataPageTelemetry dataPageTelemetry, boolean isMTEnv) {
		initialize(aCapacity, aMinPruningAge, dataPageTelemetry);
		this.isMTEnv = isMTEnv;
	}

	private void initialize(int aCapacity, int aMinPruningAge, DataPageTelemetry dataPageTelemetry) {
		this.dataPageTelemetry = dataPageTelemetry;
		// mDPIs is always created as this map type, which getCacheSummary relies on when it casts
		// the field back.
		mDPIs = new ConcurrentMostRecentlyUsedMap<String, DeclarativePageInstance>("declaratives/declarepages", oLog, aCapacity, aMinPruningAge, true);
	}

	/**
	 * Shared empty page that buildParameterPage returns whenever there is nothing to copy; the
	 * same object can be stored under many keys, so it must not be modified.
	 */
	private static final ParameterPage nullPP = new ParameterPage();

	/**
	 * Build a parameter page that contains all the parameters for the passed in definition
	 */
	private ParameterPage buildParameterPage(final DeclarativePageDefinition aDPDef, String aDPNameInDef, final ParameterPage aParameterPage) {
		// Copies only the parameters the definition declares; for example, if the definition
		// declares "id" and the caller's page holds id=7 and x=1, the result holds only id=7.
		if ((aParameterPage == null) || (aDPDef == null) || !aDPDef.hasParameters()) {
			return nullPP;
		}
		final ParameterPage pp = new ParameterPage();
		for (final Iterator itParams = aDPDef.getParameters().iterator(); itParams.hasNext();) {
			final String param = (String) itParams.next();
			pp.put(param, aParameterPage.get(param));
		}
		return pp;
	}

	@Override
	public String buildDPIName(DeclarativePageDefinition aDPDef, String aDPNameInDef, ParameterPage aParameterPage, final IPRThread aIPRThread) {
		// A null definition yields a null name, which getDPI and getDPIName log as a warning and
		// treat as not found.
		if (aDPDef == null)
			return null;
		return ((DeclarativePageUtilsAPI) aIPRThread.getDeclarativePageUtils()).buildDPIName(aDPDef, aDPNameInDef, aParameterPage);
	}

	@Override
	public DeclarativePageInstance getDPI(final DeclarativePageDefinition aDPDef, String aDPNameInDef, final ParameterPage aParameterPage) {
		final String dpiName = buildDPIName(aDPDef, aDPNameInDef, aParameterPage, (IPRThread) ThreadContainer.get());
		if (dpiName == null) {
			oLog.warn("Could not build DPI name for DP" + aDPNameInDef);
			return null;
		}
		// A name already containing "!" is used as it is; otherwise the tenant suffix is added,
		// for example "D_Foo" becomes "D_Foo!shared" when the thread has no page utilities.
		if (isMTEnv && !isKeyTenantized(dpiName)) {
			String cacheKey = getTenantizedName(dpiName);
			return mDPIs.get(cacheKey);
		} else {
			return mDPIs.get(dpiName);
		}
	}
	
	@Override
	public DeclarativePageInstance getDPI(final String aDPInstanceName) {
		if (isMTEnv && !isKeyTenantized(aDPInstanceName)) {
			String cacheKey = getTenantizedName(aDPInstanceName);
			return mDPIs.get(cacheKey);
		}
		return mDPIs.get(aDPInstanceName);
	}

	/**
	 * Returns the actual name of the DPI (composed of the DP name suffixed by
	 * its parameter values, if any). This works by first building the name and
	 * then checking to see if that name is already in the container.
	 * 
	 * Will return null if not found in the container.
	 */
	@Override
	public String getDPIName(final DeclarativePageDefinition aDPDef, String aDPNameInDef, final ParameterPage aParameterPage) {
		// build first
		final String dpiName = buildDPIName(aDPDef, aDPNameInDef, aParameterPage, (IPRThread) ThreadContainer.get());
		if (dpiName == null) {
			oLog.warn("Could not build DPI name for DP" + aDPNameInDef);
			return dpiName;
		}
		// A hit under the tenantized key still returns the plain built name; on a miss, the plain
		// name is also checked before null is returned.
		if (isMTEnv && !isKeyTenantized(dpiName)) {
			String cacheKey = getTenantizedName(dpiName);
			if (mDPIs.containsKey(cacheKey))
				return dpiName;
		}
		if (mDPIs.containsKey(dpiName)) {
			return dpiName;
		}
		return null;

	}

	@Override
	public ParameterPage getDPIParameterPage(String aDPInstanceName) {
		ParameterPage dpiPP =null;
		try {
			readLock.lock();
			if(DeclarativePageConstantsAPI.isMTEnv && !isKeyTenantized(aDPInstanceName))
				aDPInstanceName = getTenantizedName(aDPInstanceName);
			dpiPP = mParameterPages.get(aDPInstanceName);
		} finally {
			readLock.unlock();
		}
		return dpiPP;
		
	}

	@Override
	public void putDPI(final DeclarativePageDefinition aDPDef, String aDPNameInDef, final ParameterPage aParameterPage, final DeclarativePageInstance aDpi, String aDPIName) {
		if(isMTEnv && !isKeyTenantized(aDPIName))
			aDPIName = getTenantizedName(aDPIName);
		// Checked before the put so that telemetry counts a load only for a new key; replacing an
		// existing instance records nothing.
		boolean oldPresent = mDPIs.containsKey(aDPIName);
		mDPIs.put(aDPIName, aDpi);
		if(!oldPresent)
			dataPageTelemetry.recordDataPageLoaded(aDPDef);
		
		// aDPDef is dereferenced here, so it must not be null.
		if (aDPDef.hasParameters()) {
			String oldSingletonDPIName = null;
			try {
				writeLock.lock();
				mParameterPages.put(aDPIName, buildParameterPage(aDPDef, aDPNameInDef, aParameterPage));

				// If we have a parameterized singleton page, only store the
				// latest instance in the cache
				if (aDPDef.isSingleton()) {
					if (isMTEnv) {
						aDPNameInDef = getTenantizedName(aDPNameInDef);
					}
					// Example: singleton D_X stored with id=1 and then with id=2. The second put
					// finds the id=1 name, drops its parameter page and records the id=2 name
					// inside the lock. The id=1 instance itself is removed below, after the lock
					// is released.
					oldSingletonDPIName = mSingletonDPINames.get(aDPNameInDef);
					if (oldSingletonDPIName == null) {
						mSingletonDPINames.put(aDPNameInDef, aDPIName);
					} else {
						if (!oldSingletonDPIName.equals(aDPIName)) {
							mParameterPages.remove(oldSingletonDPIName);
							mSingletonDPINames.put(aDPNameInDef, aDPIName);
						}
					}
				}
			} finally {
				writeLock.unlock();
			}

			// Runs outside the write lock, so the mDPIs removal and telemetry call do not hold it;
			// removal is reported only if the old key was still present.
			if ((oldSingletonDPIName != null) && (!oldSingletonDPIName.equals(aDPIName))) {
				boolean entryExists = mDPIs.containsKey(oldSingletonDPIName);
				mDPIs.remove(oldSingletonDPIName);
				if(entryExists)
					dataPageTelemetry.recordDataPageRemoved(DeclarativePageConstantsAPI.Scope.node,DeclarativePageConstantsAPI.Type.readonly,oldSingletonDPIName);
			}
		}
	}

	@Override
	public DeclarativePageInstance removeDPI(final DeclarativePageDefinition aDPDef, String aDPNameInDef, final ParameterPage aParameterPage, final boolean removeNameLookupMapping) {
		DeclarativePageInstance dpi = null;
		final IPRThread prThread = (IPRThread) ThreadContainer.get();
		String dpiName = buildDPIName(aDPDef, aDPNameInDef, aParameterPage, prThread);
		if(isMTEnv && !isKeyTenantized(dpiName))
			dpiName = getTenantizedName(dpiName);
		// Presence is tested before removal so that telemetry records only entries that actually
		// existed.
		boolean entryExists = mDPIs.containsKey(dpiName);
		dpi = mDPIs.remove(dpiName);

		if (aDPDef.hasParameters()) {
			try {
				writeLock.lock();
				mParameterPages.remove(dpiName);
				if (aDPDef.isSingleton()) {
					if (DeclarativePageConstantsAPI.isMTEnv) {
						aDPNameInDef = getTenantizedName(aDPNameInDef);
					}
					// The singleton mapping is dropped only when an instance was really removed
					// from mDPIs, so removing an absent instance leaves the current singleton name
					// in place.
					if (dpi != null) {
						mSingletonDPINames.remove(aDPNameInDef);
					}
				}
			} finally {
				writeLock.unlock();
			}
		}
		// if actually removed, then log it
		if (dpi != null) {
			// The name logged is aDPNameInDef, which may already carry the tenant suffix if the
			// singleton branch above changed it.
			logDataPageRemoval(aDPNameInDef, aParameterPage, prThread, dpiName);
		}
		if(entryExists)
			dataPageTelemetry.recordDataPageRemoved(DeclarativePageConstantsAPI.Scope.node,DeclarativePageConstantsAPI.Type.readonly,dpiName);
				
		return dpi;
	}

	private void logDataPageRemoval(String dpNameInDef, final ParameterPage parameterPage, final IPRThread prThread, final String dpiName) {
		// The message is built only at debug level; at trace level a new Throwable is attached so
		// the log shows the stack of the caller that removed the page.
		if (oLog.isDebugEnabled()) {
			final StringBuilder pageInfoToRemove = StringBuilderFactory.acquire(128);
			final String endMarker = "; ";
			final String quote = "'";
			pageInfoToRemove.append("Removed data page with details: ").append(" RequestorID = ").append(quote).append(prThread.getRequestor().getId()).append(quote).append(endMarker)
					.append(" ThreadName = ").append(quote).append(prThread.getName()).append(quote).append(endMarker).append(" PageName = ").append(quote).append(dpNameInDef).append(quote)
					.append(endMarker).append(" ParameterPage = ").append(quote).append(parameterPage).append(quote).append(endMarker).append(" Page name in cache(as key) = ").append(quote)
					.append(dpiName).append(quote);
			final String logMessage = StringBuilderFactory.exchangeForString(pageInfoToRemove);
			if (oLog.isTraceEnabled()) {
				oLog.trace(logMessage, new Throwable());
			} else {
				oLog.debug(logMessage);
			}
		}
	}

	@Override
	public DeclarativePageInstance removeDPI(String aDPInstanceName, String aDPNameInDef, final boolean removeNameLookupMapping) {
		DeclarativePageInstance dpi = null;
		if (isMTEnv && !isKeyTenantized(aDPInstanceName))
			aDPInstanceName = getTenantizedName(aDPInstanceName);
		boolean entryExists = mDPIs.containsKey(aDPInstanceName);
		dpi = mDPIs.remove(aDPInstanceName);
		try {
			writeLock.lock();
			mParameterPages.remove(aDPInstanceName);
			// Unlike the definition-based removeDPI, this removes the singleton mapping whenever a
			// page name is given and an instance was removed, without checking whether the page is
			// a singleton.
			if (aDPNameInDef != null && dpi != null) {
				if (isMTEnv) {
					aDPNameInDef = getTenantizedName(aDPNameInDef);
				}
				if (dpi != null) {
					mSingletonDPINames.remove(aDPNameInDef);
				}
			}
		} finally {
			writeLock.unlock();
		}
		if(entryExists)
			dataPageTelemetry.recordDataPageRemoved(DeclarativePageConstantsAPI.Scope.node,DeclarativePageConstantsAPI.Type.readonly,aDPInstanceName);
		return dpi;
	}

	private String getTenantizedName(final String insKey) {
		final IPRThread aThread = (IPRThread) ThreadContainer.get();
		String tenantizedName;
		// Without a thread or its page utilities, for example on a thread with no context set, the
		// name gets the fixed "!shared" suffix.
		if (aThread != null && aThread.getDeclarativePageUtils() != null) {
			tenantizedName = ((DeclarativePageUtilsAPI) aThread.getDeclarativePageUtils()).appendTenantNameToDPIName(insKey);
		} else {
			tenantizedName = getDefaultTenantizedName(insKey);
		}
		return tenantizedName;
	}

	private String getDefaultTenantizedName(final String insKey) {
		return StringUtils.concat(0, insKey, "!", "shared");
	}

	private boolean isKeyTenantized(final String key) {
		// Any "!" counts as a tenant marker, so a name whose own text contains "!" is never given
		// a suffix.
		return key.contains("!");
	}

	@Override
	public Set getAllDPInstanceNames() {
		// Outside multi-tenant mode, the map's own key set is returned directly rather than as a
		// copy.
		final Set sKeys = mDPIs.keySet();
		if (DeclarativePageConstantsAPI.isMTEnv) {
			final Set chKeys = new HashSet();
			final Iterator itrKeys = sKeys.iterator();
			String str;
			while (itrKeys.hasNext()) {
				str = (String) itrKeys.next();
				if (str.contains("!")) {
					// Cuts at the first "!", so "D_Foo!t1" and "D_Foo!t2" both become "D_Foo" and
					// collapse into a single set entry.
					str = str.substring(0, str.indexOf("!"));
				}
				chKeys.add(str);
			}
			return chKeys;
		}
		return sKeys;
	}

	@Override
	public Set getAllTenantizedDPInstanceNames() {
		// Raw cache keys, tenant suffix included.
		return mDPIs.keySet();
	}

	@Override
	public Set getAllLODPInstanceNames() {
		return null;
	}

	@Override
	public Set getAllDPInstances() {
		// A new set is built, so later changes to the container do not alter what the caller
		// holds.
		return new HashSet(mDPIs.values());
	}

	@Override
	public Map getAllDPInstancesMap() {
		return null;
	}

	/**
	 * Iterates over all DPIs in the container and sums up their {@link DeclarativePageInstance#size()}
	 * estimated values, and returns it.
	 */
	@Override
	public int estimateDataSize() {
		int totalEstimatedSize = 0;
		for (final Iterator it = mDPIs.values().iterator(); it.hasNext();) {
			final DeclarativePageInstance dpi = (DeclarativePageInstance) it.next();
			// Null values are skipped, so they add nothing to the total.
			if (dpi != null) {
				totalEstimatedSize += dpi.size();
			}
		}

		return totalEstimatedSize;
	}

	@Override
	public int size() {
		return mDPIs.size();
	}

	@Override
	public void clear() {
		// Telemetry is given every current key before the clear. The instance map is then cleared
		// outside the lock, and the two side maps inside it.
		dataPageTelemetry.recordDataPageRemoved(DeclarativePageConstantsAPI.Scope.node,DeclarativePageConstantsAPI.Type.readonly,mDPIs.keySet());
		mDPIs.clear();
		try {
			writeLock.lock();
			mParameterPages.clear();
			mSingletonDPINames.clear();
		} finally {
			writeLock.unlock();
		}
	}

	@Override
	public List<String> flushAllLoadOnlyDPINames(DeclarativePageDefinition aDPDef, String aNewDPINameInDirToSkip) {
		// not supported
		return null;
	}

	@Override
	public Map passivate() {
		return null;
	}

	@Override
	public void activate(Map aPassivatedData) {
	}

	@Override
	public StringMap getCacheSummary() {
		// The cast holds because initialize always assigns this map type to mDPIs.
		return ((ConcurrentMostRecentlyUsedMap) mDPIs).getCacheSummary();
	}

	@Override
	public void setParamPageForDPName(String aDPInstanceName, ParameterPage aPPage) {
		// Written under the write lock with the name tenantized, as in putDPI.
		if (isMTEnv && !isKeyTenantized(aDPInstanceName))
			aDPInstanceName = getTenantizedName(aDPInstanceName);
		try {
			writeLock.lock();
			mParameterPages.put(aDPInstanceName, aPPage);
		} finally {
			writeLock.unlock();
		}

	}

}
