package com.lanritec.belvarex.exec.external.basic.dictionary;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.dictionary.Conclusion;
import com.lanritec.belvarex.priv.factory.SequencedEntry;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.platform.ticker.Ticker;
import com.lanritec.platform.ticker.TickerType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * abstract implementation of
 * {@link com.lanritec.belvarex.exec.external.basic.dictionary.CacheElementMetaData}
 *
 * provides a generic way for accessing and dealing with
 * configuration or mutable data that is stored in the
 * memory / database.
 *
 * ConclusionBase provides basic implementations
 * to be used in subclasses.
 *
 *
 */
public abstract class ConclusionBase implements CacheElementMetaData, SequencedEntry {
    private static final String VERSION = ModuleVersion.register ("$Id: ConclusionBase.java 105130 2014-09-16 12:04:38Z DevUserC $");

    /**
     * Ticker used to track conclusion access times
     */
    private static final Ticker TICKER = PREngineProvider.getExec().getTickerStrategy().getTicker(getConfiguredTickerType());

	/*
     * flag to indicate whether or not this conclusion should be reflected in
     * the database.
     */
    private boolean mShouldBeReflectedInDatabase = true;

    /**
     * for some entities - keep track of whether or not it's currently reflecting into the database.
     * this allows another thread to check if a conclusion is currently being put into cache.
     */
    private volatile boolean mReflectingInDatabase = false;

    /**
     * last access time, as read from the ticker.
     */
    private volatile long mLastAccessTime;

    /**
     * time, as read from the ticker, when conclusion was loaded to cache.
     */
    private transient long mLoadTimeToMemory;

    /**
     * if a non-negative value has been set explicity - use this rather than
     * specified by conclusion type. used to set a non-default age for
     * conclusion pruning
     */
    private long mLocalPruneAtAge = -1;

    /* last access time in millis, per version index */
    private List<Long> mVersionLastAccessTime = null;

    /** Logger. */
    private static final LogHelper oLog = new LogHelper(ConclusionBase.class);

    /** The default minimum allowed size of this cache, which is 0. */
    private static final int DEFAULT_ABS_MIN_SIZE = 0;

    /** The default max size for the cache. */
    private static final int DEFAULT_ABS_MAX_SIZE = 50_000;

    /**
     * sequence counter for generating ids
     */
    private static final AtomicInteger IDSEQUENCE = new AtomicInteger(0);

    /**
     * id of this instance - incrementally assigned
     */
    private final int mId = IDSEQUENCE.incrementAndGet();

    /**
     * Returns the ticker strategy that has been configured
     */
    private static TickerType getConfiguredTickerType() {
        // Ticker type comes from settings and defaults to COARSE_TICKER; the value is upper-cased
        // before the enum lookup, so the setting's case does not matter.
        String configuredTickerType = PREngineProvider.getExec().getSettings().getSetting("conclusioncache/default/tickerstrategy", "COARSE_TICKER");
        try {
            return TickerType.valueOf(configuredTickerType.toUpperCase());
        } catch (IllegalArgumentException exception) {
            // An unknown name would make valueOf throw; falling back keeps class initialisation
            // from failing.
            new LogHelper(ConclusionBase.class).warn("Attempted to configure invalid ticker strategy. Setting the ticker strategy to COARSE_TICKER");
            return TickerType.COARSE_TICKER;
        }
    }

    // every instance has an id assigned.
    // this allows us to build a unique hashcode quickly
    @Override
    public int hashCode() {
        // The id is unique per instance within this JVM, so it can serve as the hash without
        // touching any fields.
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // Exact class comparison keeps equals symmetric between different subclasses; since ids
        // are unique, equality reduces to identity.
        if (getClass() != o.getClass()) {
            return false;
        }

        ConclusionBase e = (ConclusionBase) o;
        return getId() == e.getId();
    }

    protected int getId() {
        return mId;
    }

    @Override
    public boolean mustCheckPropertyInfoLookupEnabled() {
        return false;
    }

    @Override
    public abstract Conclusion newInstance();

    @Override
    public int getAbsoluteMinSize () {
        return DEFAULT_ABS_MIN_SIZE;
    }

    @Override
    public int getAbsoluteMaxSize () {
        return DEFAULT_ABS_MAX_SIZE;
    }

    @Override
    public ConclusionCacheStrategy getStrategy() {
        return ConclusionCacheStrategy.MRU;
    }

    public final boolean isReflectingInDatabase() {
        return mReflectingInDatabase;
    }

    public final void setShouldBeReflectedInDatabase(boolean aNewValue) {
        mShouldBeReflectedInDatabase = aNewValue;
    }

    /**
     * A negative value, the initial -1, means no local override, and the type default is used.
     */
    public final void setLocalPruneAtAge(long aLocalPruneAtAge) {
        mLocalPruneAtAge = aLocalPruneAtAge;
    }

    @Override
    public long getPruneAtAge() {
        // Zero is a valid override, so the check is >= 0 rather than > 0.
        if (mLocalPruneAtAge >= 0)
            return mLocalPruneAtAge;

        // default: one hour
        return 3600000L;
    }

    /**
     * One-way flag: nothing here resets it to false once set.
     */
    public final void setReflectingInDatabase() {
        mReflectingInDatabase = true;
    }

    public final boolean shouldBeReflectedInDatabase() {
        return mShouldBeReflectedInDatabase;
    }

    public final long getLastAccessTime() {
        return mLastAccessTime;
    }

    public final void setLastAccessTime(long aLastAccessTime) {
        mLastAccessTime = aLastAccessTime;
    }


    public final long getLoadTimeToMemory() {
        return mLoadTimeToMemory;
    }

    /**
     * Load time and last access come from the shared TICKER, while version access times use
     * wall-clock millis, so the two must not be compared.
     */
    public final void setLoadTimeToMemory() {
        mLoadTimeToMemory = TICKER.read();
    }

    /**
     * time this conclusion was last checked.
     * special implementation of last access for mVersionLastAccess entities
     * which exist based on another version of the conclusion.
     *
     */
    protected final void setVersionLastAccessTime(int aIndex) {
        // The list is created lazily, since most conclusions never record per-version access.
        if (mVersionLastAccessTime == null) {
            mVersionLastAccessTime = new ArrayList<>();
        }

        // grow the list so that aIndex can be set
        while (mVersionLastAccessTime.size() <= aIndex) {
            // Pads with nulls up to aIndex; for example, setting index 3 on an empty list adds
            // four slots and fills only slot 3.
            mVersionLastAccessTime.add(null);
        }

        mVersionLastAccessTime.set(aIndex, System.currentTimeMillis());
    }

    // abstract methods that must be implemented by subclasses
    public abstract void initialize (String aKey, TenantIdentifier aTenant);

    public abstract void initialize (String aKey, Map aParams, TenantIdentifier aTenant);

    // returns last time version was accessed in millis.
    // special version used by Version table type to handle version
    // last access time.
    public final long getVersionLastAccessTime(int aIndex) {
        // An unrecorded or null slot reads as 0 rather than throwing.
        if (mVersionLastAccessTime == null || aIndex >= mVersionLastAccessTime.size()) {
            return 0L;
        }

        Long l = mVersionLastAccessTime.get(aIndex);
        return l != null ? l.longValue() : 0L;
    }

    public boolean requiresInvalidation(String aToken) {
        return false;
    }

    /**
     * @see SequencedEntry#touch()
     */
    @Override
    public void touch() {
        // Records the access in ticker units so that pruning by getPruneAtAge compares values of
        // the same kind.
        setLastAccessTime(TICKER.read());
    }

    /**
     * @see SequencedEntry#getAccessedTime()
     */
    @Override
    public long getAccessedTime() {
        return this.getLastAccessTime();
    }

    /**
     * @see SequencedEntry#dropEntry()
     */
    @Override
    public boolean dropEntry() {
        ConclusionCache conclusionCache = PREngineProvider.getExec().getConclusionCache();
        // This cast assumes every subclass also implements Conclusion; it only removes the entry
        // from memory, not from storage.
        conclusionCache.removeFromMemory((Conclusion) this);
        return true;
    }

    @Override
    public abstract boolean canResolveKeyFromDependentRule();

    /**
     * Where the conclusion keys are derived from the aRuleData, these values are returned.
     * This implementation does not support it and throws UnsupportedOperationException.
     *
     * @param aRuleData
     */
    public String[] getKeysFromDependentRule(StringMap aRuleData) {
        throw new UnsupportedOperationException("This conclusion cannot derive keys from dependent rule");
    }

    /**
     * Specifies whether or not a specific rule (aClassName) impacts a given conclusion
     *
     * @param aClassName The class or ruletype to check against the conclusion
     * @return boolean (TRUE when the rule impacts the conclusion)
     */
    @Override
    public boolean checkIfDependentRule(String aClassName) {
        return false;
    }

    /**
     * Based on the data in the aKeysToResolveKeys (map of key value pairs) find the
     * 'name' associated with the current conclusion (the key), in upper case
     *
     * @param aKeysToResolveKeys
     */
    @Override
    public String resolveKeyFromRule(StringMap aKeysToResolveKeys) {
        // Calls getNameFromDependency twice, so an override should be side-effect free and return
        // the same result both times.
        return getNameFromDependency(aKeysToResolveKeys) == null ? null : getNameFromDependency(aKeysToResolveKeys).toUpperCase();
    }

    /**
     * Creates a tagmap of key=value pairs given the class definition and the key values.
     *
     * For use by conclusions which can only define their keys based on the class definition.
     * resulting map is ready to pass to resolveKeyFromRule (or getNameFromDependency)
     *
     *
     * @param aClassDef class definition from the database
     * @param aFirstKey typically the text_value
     * @param aSecondKey typically the num_value
     * @param aThirdKey typically the date_value
     */
    public StringMap createKeys(ClassDefinition aClassDef,
                                String aFirstKey,
                                String aSecondKey,
                                String aThirdKey) {
        StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();
        String className = aClassDef.getName();
        // The map comes from the thread-local factory; the caller receives it as its own.
        StringMap keys = smFactory.acquire();

        List keyList = aClassDef.getKeyPropertyList();
        Iterator iter = keyList.iterator();

        keys.putString("pxObjClass", className);

        // Only the first three key properties get values; any further keys are skipped, and a
        // class with fewer keys simply ignores the extra arguments.
        int i = 0;
        while (iter.hasNext()) {
            String propName = (String) iter.next();

            switch (i) {
                case 0:
                    keys.putString(propName, aFirstKey);
                    break;
                case 1:
                    keys.putString(propName, aSecondKey);
                    break;
                case 2:
                    keys.putString(propName, aThirdKey);
                    break;
            }

            i++;
        }

        return keys;
    }

    /**
     * Whether the conclusion should be added back to the cache after it has been invalidated.
     */
    @Override
    public boolean isAddToCacheAfterInvalidation() {
        return false;
    }

    /**
     * Implemented by conclusions which should NOT be lazy loaded and
     * will be created based on dependent rule resources changing.
     */
    @Override
    public boolean isPreLoad() {
        return false;
    }

    @Override
    public Conclusion preLoad(PRThread aThread, String aDepKey, TenantIdentifier aTenant, Map aInitParams) {
        return null;
    }

    /**
     * Given a resource in a dependent rule which has been changed, derive the NAME (the key)
     *
     * Checking for a valid propertyname happens only in the subclass implementation (or the outer logic)
     *
     * @param aKeyInfo -- in a dependent rule a change has occurred that has Key data identifed
     * @return  the textvalue (name) of the conclusion TO BE NOTIFIED OF THIS CHANGE
     */
    public String getNameFromDependency(StringMap aKeyInfo) {
        return null;
    }

    @Override
    public boolean isCacheDataStoreRequired() {
        return true;
    }

    public abstract String getTenantName ();

    public abstract boolean isNullObject();

    /**
     * Scopes in which a conclusion lookup searches, covering the tenant, shared and
     * current-context choices.
     */
    public enum ConclusionSearchOrder {
        TENANT_REFERING_SHARED,
        TENANT_SHARED_COMBINED,
        TENANT_USING_SHARED,
        CURRENT_CONTEXT_ONLY,
        SHARED_ONLY
    }

    @Override
    public boolean isUpdatable() {
        return false;
    }

    @Override
    public boolean shouldInvalidateAll(StringMap aKeys) {
        return false;
    }
}
