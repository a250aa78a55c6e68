package com.lanritec.belvarex.engine.database;

import com.lanritec.belvarex.config.Settings;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.pal.PALCount;
import com.lanritec.belvarex.engine.pal.PALImpl;
import com.lanritec.belvarex.engine.pal.PALStatistic;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.RuleResolutionCandidates;
import com.lanritec.belvarex.priv.factory.MostRecentlyUsedList;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.PRInterruptedException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.CacheException;
import com.lanritec.belvarex.pub.database.CacheRuntimeException;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.util.PRDateTimeUtils;
import com.lanritec.belvarex.util.RulesetList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stores recently used instances of rules, so that repeated requests for the
 * same rules can be served from memory.
 * 
 * A most recently used list caps the number of cached objects in the cache.
 * 
 */

public class CacheContainer {

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	public static final String VERSION = ModuleVersion.register("$Id: CacheContainer.java,v 1.93 2007/03/06 15:42:01 builder Exp $");

    // Class objects used for the loggers and for locking, looked up lazily by name.
    static Class cacheContainerClass;
    static Class cacheMonitorClass;
    static Class fuaEntryClass;

    /**
     * The logger classes are resolved by name on first use and kept in the static fields above,
     * which setDebugging also uses as a lock.
     */
    protected static final LogHelper oLog = new LogHelper(cacheContainerClass == null ? (cacheContainerClass = classForName("com.lanritec.belvarex.engine.database.CacheContainer")) : cacheContainerClass);
    protected static final LogHelper oMonitorLog = new LogHelper(cacheMonitorClass == null ? (cacheMonitorClass= classForName("com.lanritec.belvarex.engine.database.CacheMonitor")) : cacheMonitorClass);
    private static final LogHelper eLog = new LogHelper(fuaEntryClass == null ? (fuaEntryClass = classForName("com.lanritec.belvarex.engine.generator.FUAEntry")) : fuaEntryClass);
    private static PRDateTimeUtils oDateTime = (PRDateTimeUtils) PRDateTimeUtils.getInstance();

    // The singleton
    static CacheContainer cache = new CacheContainer();

    protected boolean mDisabled = false;
    protected long mDateTimeCreated;
    protected long mDateTimeCleared;
    protected int mCacheClearCount;
    protected int mPruneOldReducedBy = 0; // number reduced from the MRU by pruning old items.

    /**
     * The oEntryNotFound is what is returned when an entry is not in the cache.
     * Only one instance of this is ever created.
     */
    private final CachedItem oEntryNotFound;

    // FUA caches and their MRU lists, personal and global.
    private Map mFUA_P_Cache;
    private Map mFUA_G_Cache;
    private MostRecentlyUsedList mFUA_P_MRU;
    private MostRecentlyUsedList mFUA_G_MRU;

    /**
     * The instance cache, keyed by the instance key (pzInsKey).
     */
    protected HashMap mInstanceCache;

    /**
     * A HashMap of all the rule resolution aliases, keyed by rule resolution key.
     * Each contains the instances that can be used to resolve that rule.
     */
    protected HashMap mRuleResolutionAliases;

    /**
     * A HashMap of all the rule identities -> Rule Resolution Aliases.
     *
     * The value is a Collection (an <code>ArrayList</code>) of
     * <code>String</code>s - the keys to the mRuleResolutionAliases collection for
     * this rule.
     */
    protected HashMap mIdentities;

    /**
     * A HashMap of all the classes registered in the cache.
     *
     * The key is the upper case class name, the value is a <code>ClassXref</code>
     * object.
     *
     * The <code>ClassXref</code> object has a <code>TreeSet</code> of the
     * registered instance names for that class. This gives a quick way of finding a
     * class, and allows for a means of dealing with removing an entire class of
     * elements.
     */
    protected HashMap mClassXref;

    private int mCacheHit;
    private int mCacheHitNotFound;
    private int mCacheMiss;

    private int mRRCacheHit;
    private int mRRCacheHitNotFound;
    private int mRRCacheMiss;

    /**
     * The pointer to the MRU list.
     */
    protected LinkedList mMRUList;

    /**
     * The number of entries in the cache at which point the MRU will start dumping
     * the oldest entries when it writes. Can be changed by option file settings.
     */
    protected int mMRUSizeLimit = 2000;

    /**
     * Initial capacity of the class cross reference map.
     */
    protected int mClassSizeLimit = 1000;

    /**
     * Initial capacity of the rule resolution alias map.
     */
    protected int mRRSizeLimit = 3000;

    /**
     * Initial capacity of the rule identity map.
     */
    protected int mRuleIdentitySizeLimit = 1000;

    /**
     * The default minimum age (in ms) of items to ignore when purging from the MRU.
     */
    protected int mMRUAgeMillis = 5 * 60 * 1000; // 5 minutes.

    /**
     * Initial capacity of the FUA caches.
     */
    protected int mFUASizeLimit = 2000;

    /**
     * The target size we aim to get the cache back to when we have to do things.
     */
    protected int mMRUSizeTarget = new Float(mMRUSizeLimit * 0.3f).intValue();

    /**
     * Maximum number of entries to let the cache grow to before entries are
     * discarded regardless of their age.
     */
    protected int mMRUSizeMax = new Float(mMRUSizeLimit * 1.25f).intValue();

    /**
     * The largest size the cache got (after being kept in check).
     */
    protected int mMRUHighWaterMark = 0;

    /**
     * Util counters
     */
    protected int mMRULimitHit = 0;
    protected int mMRULimitReducedBy = 0;
    protected int mMRUMaxHit = 0;
    protected int mMRUMaxReducedBy = 0;

    private boolean mPruneOldItems = true;
    private int mPruneInterval = 10 * 60 * 1000; // 10 minutes
    /**
     * Default floor for age-based pruning: half the MRU target, 600 / 2 = 300 with the initial
     * limit.
     */
    private int mPruneToMinimum = (int)(mMRUSizeTarget / 2);

    /**
     * How often (in milliseconds) to report to the logs. Set to 5 min.
     */
    protected int mReportingIntervalMillis = 300000;

    /**
     * Debugging flag, set from the cache/debugging option.
     */
    protected boolean mDebugging = false;

    /**
     * The level of messages sent to the console; higher values print more.
     */
    protected volatile int mMessageLevel = 0;

    /**
     * Initialize the cache.
     */
    private CacheContainer() {
        super();
        mCacheClearCount = 0;
        mCacheHit = 0;
        mCacheHitNotFound = 0;
        mCacheMiss = 0;

        // Load factor 0.8 with the configured limit as initial capacity, so the map resizes later
        // than with the default load factor.
        this.mInstanceCache = new HashMap(this.mMRUSizeLimit, 0.8f);
        // The FUA maps are wrapped as synchronized maps because they are handed out through
        // getters and used without the cache lock.
        this.mFUA_G_Cache = Collections.synchronizedMap(new HashMap(this.mFUASizeLimit, 0.8f));
        this.mFUA_P_Cache = Collections.synchronizedMap(new HashMap(this.mFUASizeLimit, 0.8f));
        this.mFUA_G_MRU = new MostRecentlyUsedList("fua/global", eLog);
        this.mFUA_P_MRU = new MostRecentlyUsedList("fua/personal", eLog);

        this.mClassXref = new HashMap(this.mClassSizeLimit, 0.8f);
        this.mRuleResolutionAliases = new HashMap(this.mRRSizeLimit, 0.8f);
        this.mIdentities = new HashMap(this.mRuleIdentitySizeLimit, 0.8f);
        mMRUList = new LinkedList();
        mMRUHighWaterMark = 0;
        mDateTimeCreated = System.currentTimeMillis();
        mDateTimeCleared = mDateTimeCreated;
        oEntryNotFound = CachedItem.acquireCacheMissItem();
    }

    /**
     * Get the Global FUA Cache.
     *
     * @return mFUA_G_Cache
     */
    public final Map getGlobalFUACache() {
        return this.mFUA_G_Cache;
    }

    /**
     * Get the personal FUA cache.
     *
     * @return mFUA_P_Cache
     */
    public final Map getPersonalFUACache() {
        return this.mFUA_P_Cache;
    }

    /**
     * Get the Global FUA MRU.
     *
     * @return MRU List
     */
    public final MostRecentlyUsedList getGlobalFUAMRU() {
        return this.mFUA_G_MRU;
    }

    /**
     * Get the personal FUA MRU.
     *
     * @return Personal FUA MRU List
     */
    public final MostRecentlyUsedList getPersonalFUAMRU() {
        return this.mFUA_P_MRU;
    }

    /**
     * Get the instance cache.
     *
     * @return mInstanceCache
     */
    public final synchronized HashMap getInstanceCache() {
        return this.mInstanceCache;
    }

    /**
     * Clear ALL Entries from the cache, and reset counters.
     */
    public final synchronized void clear() {

        this.mCacheClearCount++;

        this.mCacheHit = 0;
        this.mCacheHitNotFound = 0;
        this.mCacheMiss = 0;
        this.mRRCacheHit = 0;
        this.mRRCacheHitNotFound = 0;
        this.mRRCacheMiss = 0;

        this.mMRUMaxHit = 0;
        this.mMRULimitReducedBy = 0;
        this.mMRUMaxReducedBy = 0;
        this.mPruneOldReducedBy = 0;

        this.mInstanceCache = new HashMap(this.mMRUSizeLimit, 0.8f);
        this.mFUA_G_Cache = Collections.synchronizedMap(new HashMap(this.mFUASizeLimit, 0.8f));
        this.mFUA_P_Cache = Collections.synchronizedMap(new HashMap(this.mFUASizeLimit, 0.8f));
        this.mClassXref = new HashMap(this.mClassSizeLimit, 0.8f);
        this.mRuleResolutionAliases = new HashMap(this.mRRSizeLimit, 0.8f);
        this.mIdentities = new HashMap(this.mRuleIdentitySizeLimit, 0.8f);
        mMRUList = new LinkedList();
        mMRUHighWaterMark = 0;
        mDateTimeCleared = System.currentTimeMillis();

        // Wipe the CachedItem stats as well.
        CachedItem.resetCountersForCacheClear();

    }

    /**
     * Initialize the cache based on the option file.
     */
    public final synchronized void initialize() {
        // Each setting is reset to its default before reading the option, so a bad or missing
        // value falls back to the default rather than keeping an earlier value.
        String option = null;
        mMRUSizeLimit = 2000; // default
        option = (Settings.getSetting("cache/instancecountlimit"));
        if (option != null) {
            try {
                this.mMRUSizeLimit = Integer.parseInt(option);
                // Target and maximum are only recomputed when a valid instance limit is given;
                // otherwise they keep their current values.
                this.mMRUSizeTarget = new Float(this.mMRUSizeLimit * 0.3f).intValue();
                this.mMRUSizeMax = new Float(this.mMRUSizeLimit * 1.25f).intValue();
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache Instance Count Limit specified - ignoring value \"" + option + "\"");
            }
        }

        this.mClassSizeLimit = 1000; // default
        option = (Settings.getSetting("cache/classcountlimit"));
        if (option != null) {
            try {
                this.mClassSizeLimit = Integer.parseInt(option);
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache Class Count Limit specified - ignoring value \"" + option + "\"");
            }
        }
        this.mRRSizeLimit = 3000; // default
        option = (Settings.getSetting("cache/ruleresolutioncountlimit"));
        if (option != null) {
            try {
                this.mRRSizeLimit = Integer.parseInt(option);
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache Rule Resolution Count Limit specified - ignoring value \"" + option + "\"");
            }
        }

        this.mRuleIdentitySizeLimit = 1000; // default
        option = (Settings.getSetting("cache/ruleidentitycountlimit"));
        if (option != null) {
            try {
                this.mRuleIdentitySizeLimit = Integer.parseInt(option);
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache Rule Identity Count Limit specified - ignoring value \"" + option + "\"");
            }
        }

        this.mMRUAgeMillis = 300000; // default, 5 minutes
        option = (Settings.getSetting("cache/mruminimumpurgeage"));
        if (option != null) {
            try {
                int ageMinutes = Integer.parseInt(option);
                // The option is in minutes; for example 5 gives 300000 ms.
                this.mMRUAgeMillis = (ageMinutes * 60 * 1000);
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache minimum purge age specified - ignoring value \"" + option + "\"");
            }
        }

        this.mMessageLevel = 0;
        option = (Settings.getSetting("cache/messagelevel"));
        if (option != null) {
            try {
                this.mMessageLevel = Integer.parseInt(option);
            } catch (NumberFormatException e) {
                this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache message level specified - ignoring value \"" + option + "\"");
            }
        }

        this.mDebugging = false;
        option = (Settings.getSetting("cache/debugging"));
        if (option != null) {
            // Accepted true values are yes, y, true, t (any case) and 1; anything else disables
            // debugging.
            this.mDebugging = ("Yes".equalsIgnoreCase(option) || "Y".equalsIgnoreCase(option) || "True".equalsIgnoreCase(option) || "T".equalsIgnoreCase(option) || "1".equals(option));
        }

        this.mDisabled = false;
        option = (Settings.getSetting("cache/disable"));
        if (option != null) {
            this.mDisabled = ("Yes".equalsIgnoreCase(option) || "Y".equalsIgnoreCase(option) || "True".equalsIgnoreCase(option) || "T".equalsIgnoreCase(option) || "1".equals(option));
        }

        this.mReportingIntervalMillis = 300000; // default to 5 minutes
        option = (Settings.getSetting("cache/monitorreportinginterval"));

        if (option != null) {
            // The special value "min" selects a 30 second reporting interval instead of a count of
            // minutes.
            if (!option.equalsIgnoreCase("min")) {
                try {
                    int intervalMinutes = Integer.parseInt(option);
                    this.mReportingIntervalMillis = (intervalMinutes * 60 * 1000);
                } catch (NumberFormatException e) {
                    this.oLog.error("CacheContainer.initialize" + "\t" + "Invalid cache Rule Identity Count Limit specified - ignoring value \"" + option + "\"");
                }
            } else {
                // minimum - report every 30 seconds.
                this.mReportingIntervalMillis = 30000;
            }
        }

        this.mPruneOldItems = Settings.getAsBoolean("cache/pruneolditemsenable", true);
        if (this.mPruneOldItems) {
            // The prune interval is given in minutes.
            int prune=Settings.getAsInt("cache/pruneinterval",10);
            this.mPruneInterval = prune * 60 * 1000;
            // The prune minimum defaults to half the target computed from the current instance
            // limit.
            this.mPruneToMinimum=Settings.getAsInt("cache/prunetominimum", (int)(this.mMRUSizeTarget / 2));
        }

        // Clearing rebuilds the maps using the limits read above as their initial capacities.
        this.clear();

		if (this.mDisabled) {
            System.out.println("Database Cache disabled by option.");
        }

    }

    /**
     * Turn off the cache.
     */
    public final void disable() {
        this.mDisabled = true;
        if (CacheContainer.oLog.isDebugEnabled()) {
            CacheContainer.oLog.debug("Instance caching has been disabled", new Exception());
        }

		CacheContainer.oLog.alert("PEGA0022", "Instance caching has been disabled.", 0L, 0L, null, null);

    }

    /**
	 * Turn on the cache
	 */
    public final void enable() {
        this.mDisabled = false;
        if (CacheContainer.oLog.isDebugEnabled()) {
            CacheContainer.oLog.debug("Instance caching has been enabled.", new Exception());
        }

		CacheContainer.oLog.alert("PEGA0023", "Instance caching has been enabled.", 0L, 0L, null, null);

    }

    /**
     * Is the cache enabled globally. Not overridden on a per thread basis.
     *
     * @return <code>true</code> if the cache is globally enabled.
     */
    public final boolean enabledGlobally() {
        return (!this.mDisabled);
    }

    /**
     * Is the cache enabled.
     *
     * @param aThread
     *            is the PRThread in question - if null passed, current thread assumed
     * @return <code>true</code> if the cache if enabled for this Thread.
     */
    public final boolean enabled(PRThread aThread) {
        if (aThread == null) {
            aThread = ThreadContainer.get();
        }

        // If there is no current thread either, only the global setting applies.
        return aThread == null ? (!this.mDisabled) : ((aThread.getCacheEnabled() && !this.mDisabled));
    }

    /**
     * Get the singleton cache.
     *
     * @return the cache
     */
    public static synchronized CacheContainer getInstance() {
        if (cache == null) {
            cache = new CacheContainer();
        }
        return cache;
    }

    /**
     * Set the internal flag to indicate at down which level messages should be
     * sent to the console.
     *
     * @param aDebugLevel
     *            setting for the level
     */
    public final void setMessageLevel(int aDebugLevel) {
        this.mMessageLevel = aDebugLevel;
    }

    /**
     * Set the internal debugging flag.
     *
     * @param aDebugging
     *            the new mDebugging
     */
    public final void setDebugging(boolean aDebugging) {
		if (CacheContainer.cacheMonitorClass == null) {
			CacheContainer.cacheMonitorClass = (classForName("com.lanritec.belvarex.engine.database.CacheMonitor"));
		}

        // The flag change is made under the CacheMonitor class lock, which is resolved first if it
        // has not been loaded yet.
        synchronized (CacheContainer.cacheMonitorClass) {
            this.mDebugging = aDebugging;
        }
    }

    /**
     * Either moves the item passed in to the top of the MRU, or adds it if it
     * wasn't already there, and then prunes the MRU if it has reached its
     * target size.
     *
     * Below mMRUSizeMax only items older than mMRUAgeMillis are removed, down to
     * mMRUSizeTarget. At mMRUSizeMax items are removed regardless of age until
     * the MRU is below mMRUSizeLimit.
     *
     * @return the count of the number of items removed because of this update
     */
    private int updateMRU(CachedItem aItem) {
		// Moving an entry already in the list never changes the list size, so no pruning is needed
		// and 0 is returned; only a newly added entry (or a null argument) goes on to the size
		// checks below.
		if (aItem != null) {
			boolean moving = this.mMRUList.remove(aItem);
            this.mMRUList.addFirst(aItem);
			if (moving) {
				return 0;
			}
        }

        int mruSize = this.mMRUList.size();

		if (mruSize > this.mMRUHighWaterMark) {
            this.mMRUHighWaterMark = mruSize;
        }

		if (mruSize < this.mMRUSizeTarget) {
            return 0;
        }

        // Ok - we are at the mMRUSizeTarget - time to do something about it.
		CachedItem item = (CachedItem)this.mMRUList.getLast();
        int pruneCnt=0; // count of reduction items.
        // With the defaults set in the field initializers, a limit of 2000 gives a target of 600
        // (2000 * 0.3) and a maximum of 2500 (2000 * 1.25). Below 2500 entries the gentle pass
        // runs; at 2500 or more the hard pass runs.
        if ( this.mMRUList.size() < this.mMRUSizeMax) {

			long now = System.currentTimeMillis();

			if (this.oLog.isInfoEnabled()) {
                this.oLog.info("MRU ACTION - " + (this.mMRUList.size() - this.mMRUSizeLimit) + " entries over mMRUSizeLimit: " + this.mMRUSizeLimit
                        + ", reduce to mMRUSizeTarget:");
            }

			if (this.mMessageLevel > 4) {
                System.out.println("\n" + "" + "Humm, Now " + (this.mMRUList.size() - this.mMRUSizeLimit) + " entries over mMRUSizeLimit:" + this.mMRUSizeLimit
                        + ", try to bring down to the mMRUSizeTarget:" + this.mMRUSizeTarget
                        + " gently.");
            }

            this.mMRULimitHit++;

            // Gentle pass: stops at the first entry accessed within mMRUAgeMillis. Since entries
            // behind it in the list are older in list order, this usually leaves recently used
            // entries alone even when the list stays above the target.
            while(item != null && this.mMRUList.size() > this.mMRUSizeTarget ) {
                // keep items accessed within the last mMRUAgeMillis
                if (item.mAccessed + this.mMRUAgeMillis > now) {
                    if (pruneCnt>0 && this.mMessageLevel > 3){
                        System.out.println(">>>>>> Pruned " + pruneCnt + " and can't prune any more old ones just now...");
                    }
                    return pruneCnt;
                }
                pruneCnt++; this.mMRULimitReducedBy++;

                // An evicted entry has to leave the MRU, the instance cache and its class cross
                // reference together, or checkMRU and the per-class statistics would disagree with
                // the cache.
                this.mMRUList.removeLast();

                this.mInstanceCache.remove(item.getKey());
                // The class cross reference is looked up by the class group derived from the
                // instance handle, while put registers under the upper case class name; when no
                // entry is found under that group, deregistration is simply skipped.
                ClassXref xref = (ClassXref)this.mClassXref.get(InstanceName.getClassGroupFromHandle(item.getKey()));
				if (xref != null) {
                    xref.deregister(item.getKey());
                }
                // The item is released only after its key has been used for both removals; it is
                // still read for its key in the message below.
                CachedItem.release(item);
				if (this.mMessageLevel > 6) {
                    System.out.println(">>>> " + item.getKey());
                }
				item = (CachedItem)this.mMRUList.getLast();
			}
            if (this.mMessageLevel > 1) {
				if (item != null) {
                    System.out.println(">>>> Successfully reduced MRU to mMRUSizeTarget:" + this.mMRUSizeTarget + ".");
                } else {

					System.out.println(">>>> Successfully reduced MRU to " + this.mMRUList.size() + ".");
				}
			}
        } else {
			if (this.oLog.isDebugEnabled()) {
                this.oLog.debug("MRU ACTION - " + (this.mMRUList.size() - this.mMRUSizeMax) + " entries over mMRUSizeMax:" + this.mMRUSizeMax
						+ ", discarding last " + (this.mMRUList.size() - this.mMRUSizeMax) + " entries.");
            }

			if (this.mMessageLevel > 2) {
                System.out.println("\n========================================");
                System.out.println("Whoa! Now " + (this.mMRUList.size() - this.mMRUSizeMax) + " entries over mMRUSizeMax:" + this.mMRUSizeMax
                        + ", discard the last " + (this.mMRUList.size() - this.mMRUSizeMax) + " entries to meet the mMRUSizeLimit:"
						+ this.mMRUSizeLimit + "!");
            }

            // Discard the oldest items until below mMRUSizeLimit,
            // regardless of last access times.

            this.mMRUMaxHit++;
			// Hard pass: entries are removed regardless of age until the list is one below
			// mMRUSizeLimit. Example: 2500 entries with a limit of 2000 removes 501 entries,
			// leaving 1999.
			while (item != null && this.mMRUList.size() >= this.mMRUSizeLimit) {
                this.mMRUList.removeLast();
				this.mInstanceCache.remove(item.getKey());
				ClassXref xref = (ClassXref)this.mClassXref.get(InstanceName.getClassGroupFromHandle(item.getKey()));
				if (xref != null) {
                    xref.deregister(item.getKey());
                }
                CachedItem.release(item);
                pruneCnt++;
                this.mMRUMaxReducedBy++;
				if (this.mMessageLevel > 6) {
                    System.out.println("!!!! " + item.getKey());
                }
				item = (CachedItem)this.mMRUList.getLast();
			}
            if (this.mMessageLevel > 1) {
				if (item != null) {
                    System.out.println("!!!! Ahhh,... Successfully reduced MRU by " + pruneCnt + " down to mMRUSizeLimit:" + this.mMRUSizeLimit + ".");
                } else {

					System.out.println("!!!! Successfully reduced MRU by " + pruneCnt + " to " + this.mMRUList.size() + ".");
				}
			}
        }

        return pruneCnt;

    }

    /**
     * Prunes the MRU without touching any entry.
     * @return the count of the number of items removed.
     */
    protected synchronized int updateMRU() {
        // Pruning only; passing null skips the move-to-front step so no entry's position changes.
        return updateMRU(null);
    }

    /**
     * Checks the MRU list for the given aKey.
     *
     * @param aClass
     *            to get the class name from which to build a key
     * @param aKey
     *            is the instance name
     * @return Does this item exist in the MRU List.
     */
    public final boolean isInMRU(ClassDefinition aClass, String aKey, DatabaseImpl aDB) {
        CachedItem item = this.get(aClass, aKey, aDB);
		if (item == null) {
            return false;
        } else {
			// contains() walks the LinkedList, so this check costs time proportional to the MRU
			// size; the lookup above also counts as a hit and moves the item.
			return this.mMRUList.contains(item);

        }
    }

    /**
     * Utility method to allow centralized caching check change.
     *
     * Decides on a per-class basis whether this class is cached.
     *
     * @param aClass
     *            the class in question
     */
    private boolean okToCache(ClassDefinition aClass) {
    	return ((ClassDefinitionImpl)aClass).usesCache();
    }

    /**
     * Cheap and nasty, a method to check to see that the MRU has the same
     * entries as the cache.
     *
     * @return did the check of consistency go well ?
     */
    public final synchronized boolean checkMRU() {
        boolean result = true;
        // Every cached instance must appear exactly once in the MRU and vice versa; this checks
        // size and both directions, each contains() being a linear scan.
        if (this.mMRUList.size() != this.mInstanceCache.size()) {
            this.oLog.error("The Instance cache and MRU do not have the same number of entries!!");
            this.oLog.error("Instance Cache size: " + this.mInstanceCache.size());
            this.oLog.error("           MRU size: " + this.mMRUList.size());
            if (result) {
                result = false;
            }
        }

        Iterator it = this.mMRUList.iterator();
		while (it.hasNext()) {
            CachedItem item = (CachedItem)it.next();
            if (item != ((CachedItem)this.mInstanceCache.get(item.getKey()))) {
                this.oLog.error("Mismatch between entries in Instance cache and MRU : " + item.getKey() + " is missing from Instance cache.");
                if (result) {
                    result = false;
                }
            }
        }

        it = this.mInstanceCache.keySet().iterator();
		while (it.hasNext()) {
            String item = (String)it.next();
            if (!this.mMRUList.contains(this.mInstanceCache.get(item))) {
                this.oLog.error("Mismatch between entries in Instance cache and MRU : " + item + " is missing from the MRU.");
                if (result) {
                    result = false;
                }
            }
        }

        return result;

    }

    /**
     * Estimate of the amount of memory taken up by the cached data structure.
     *
     * @return the estimated data size of the cache.
     */
    public final synchronized int estimateDataSize() {
    	int total=0;

    	Iterator it = this.mInstanceCache.values().iterator();
    	while(it.hasNext()) {
    		CachedItem item=(CachedItem)it.next();
    		total+=item.estimateDataSize();
    	}

    	it = this.mRuleResolutionAliases.values().iterator();
    	while(it.hasNext()) {
    		CachedItem item=(CachedItem)it.next();
    		total+=item.estimateDataSize();
    	}

    	return total;
	}

    /**
     * Request to update the mMRU settings.
     *
     * @param aSizeLimit
     *            new limit of instances in the mMRU.
     * @param aTargetPercent
     *            what fraction of aSizeLimit the MRU is pruned back to
     *            (0.5 to 1.0, otherwise 0.8)
     * @param aMaxPercent
     *            what fraction of aSizeLimit the MRU may grow to before
     *            entries are discarded regardless of age (1.0 to 1.75,
     *            otherwise 1.25)
     * @param aAgeMinutes
     *            how long must idle instances remain in the mMRU
     */
    public final synchronized void MRUSettings(int aSizeLimit, float aTargetPercent, float aMaxPercent, int aAgeMinutes) {
        float targetPercent, maxPercent;

        targetPercent = 0.8f;
        maxPercent = 1.25f;

        // Out-of-range percentages are replaced by defaults of 0.8 and 1.25. Example: a limit of
        // 1000 with 0.9 and 1.5 gives a target of 900 and a maximum of 1500.
        if (aTargetPercent >= 0.5f && aTargetPercent <= 1.00f) {
            targetPercent = aTargetPercent;
        }

        if (aMaxPercent >= 1.00f && aMaxPercent <= 1.75f) {
            maxPercent = aMaxPercent;
        }

        // The age is given in minutes; 5 gives 300000 ms.
        this.mMRUAgeMillis = aAgeMinutes * 1000 * 60;

		this.mMRUSizeLimit = aSizeLimit;
		this.mMRUSizeTarget = new Float(this.mMRUSizeLimit * targetPercent).intValue();
		this.mMRUSizeMax = new Float(this.mMRUSizeLimit * maxPercent).intValue();

    }

    /**
     * This method is intended for debugging purposes, it iterates through the
     * caches checking that the cross references between them agree, and prints
     * the results to the console.
     *
     * This should NOT get called from the main line JDBC processing as it could
     * become costly.
     */
    public synchronized void checkCacheConsistancy() {

        Iterator ita = this.mInstanceCache.entrySet().iterator();

        while (ita.hasNext()) {
            CachedItem instanceEntry = (CachedItem)((Map.Entry)ita.next()).getValue();

            String key = instanceEntry.getKey();
            if (instanceEntry.mRegisteredKeys.size() > 0) {
                Iterator itb = instanceEntry.mRegisteredKeys.iterator();
                boolean seemsOk = true;
                CachedItem rrItem = null;
                while (itb.hasNext()) {
                    String rrKey = (String)itb.next();

                    if (this.mRuleResolutionAliases.containsKey(rrKey)) {
                        rrItem = (CachedItem)this.mRuleResolutionAliases.get(rrKey);
                        if (rrItem.mRegisteredKeys.size() > 0) {
                            if (!rrItem.mRegisteredKeys.contains(key)) {
                                seemsOk = false;
                                System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + instanceEntry.mKey + "' refers to '" + rrKey
                                        + "' exists, but does not have a registration that refers back to it!!");
                            }
                        } else {
                            seemsOk = false;
                            System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + instanceEntry.mKey + "' refers to '" + rrKey
                                    + "' exists, but has no registrations!!");
                        }
                    } else {
                        seemsOk = false;
                        System.out.println("!! -- Instance entry '" + instanceEntry.mKey + "' refers to '" + instanceEntry.mKey + "' refers to '" + rrKey
                                + "' which does NOT exist in the Rule Resolution Cache!!");
                    }
                }

                if (seemsOk) {
                    System.out.println("Ok -- Instance entry '" + instanceEntry.mKey + "' had " + rrItem.mRegisteredKeys.size() + " registrations that looked - Ok.");
                }

            } else {
                System.out.println("Ok -- Instance entry '" + instanceEntry.mKey + "' has no registrations - Ok.");
            }
        }

        // Counts identity references to aliases, then subtracts each alias back-reference and each
        // cached 'not found' alias; zero means both sides account for the same number.
        long countOfRRAsFound = 0;

        // now to sanity check Identities
        Iterator itc = this.mIdentities.entrySet().iterator();
        while (itc.hasNext()) {

            Map.Entry entry = (Map.Entry)itc.next();
            String key = (String)entry.getKey();

            Collection idEntry = (Collection)entry.getValue();
            if (idEntry.size() > 0) {
                boolean seemsOk = true;
                Iterator itd = idEntry.iterator();
                while (itd.hasNext()) {
                    String rrKey = (String)itd.next();

                    if (this.mRuleResolutionAliases.containsKey(rrKey)) {
                        countOfRRAsFound++;
                    } else {
                        seemsOk = false;
                        System.out.println("!! -- Identity RR Set '" + rrKey + "' does not exist as a Rule Resolution Alias for '" + key + "'" + " !!");
                    }
                }

                if (seemsOk) {
                    System.out.println("Ok -- Identity RR Set for '" + key + "', has " + idEntry.size() + " associated RRAs, seems - Ok.");
                }

            } else {
                System.out.println("?? -- Identity RR Set '" + key + "' has no registrations? Why is it here?");
            }
        }

        long found = countOfRRAsFound;

        Iterator ite = this.mRuleResolutionAliases.entrySet().iterator();



        while (ite.hasNext()) {
            CachedItem rrEntry = (CachedItem)((Map.Entry)ite.next()).getValue();
            if (rrEntry.mRegisteredKeys.size() > 0) {
                boolean seemsOk = true;
                Iterator itf = rrEntry.mRegisteredKeys.iterator();
                while (itf.hasNext()) {
                    String rrKey = (String)itf.next();

                    if (this.mInstanceCache.containsKey(rrKey)) {
                        countOfRRAsFound--;
                        found++;
                    } else {
                        seemsOk = false;
                        System.out.println("!! -- Rule Resolution '" + rrEntry.mKey + "' refers to '" + rrEntry.mKey + "' refers to '" + rrKey + "' which does NOT refer back!!");
                    }
                }
                if (seemsOk) {
                    System.out.println("Ok -- Rule Resolution '" + rrEntry.mKey + "' had " + rrEntry.mRegisteredKeys.size() + " registrations that looked - Ok.");
                }

            } else {
                if (rrEntry.isCachedNotFound()) {
                    countOfRRAsFound--;
                } else {
                    System.out.println("!! -- Rule Resolution '" + rrEntry.mKey + "' has no registrations!!");
                }
            }

        }

        if (countOfRRAsFound > 0) {
            System.out.println("!! -- Identities had more RRAs referred to than the Rule Resolution Aliases!");
        } else if (countOfRRAsFound < 0) {
            System.out.println("!! -- RRAs had more entries that Identities accounted for!!");
        } else {
            System.out.println("Ok -- Identities and RRAs agree that there were " + found + " Rule Resolution Aliases - Ok");
        }

    }



    /**
     * Add an item to cache. If the item is already there, update its position in the cache.
     *
     * @param aClass
     *            the ClassDefinition for this item
     * @param aPage
     *            the ClipboardPage for the page Data
     */
    public final synchronized void put(ClassDefinition aClass, ClipboardPage aPage) {
		this.put(aClass, aPage, false);
    }

    /**
     * Add an item to cache. If the item is already there, update its position in
     * the cache.
     *
     * @param aClass
     *            the ClassDefinition for this item
     * @param aPage
     *            the ClipboardPage for the page Data
	 * @param aIsNewInstance
	 *            is this a new instance that we're adding/saving, or is this a cache
	 *            load from an existing instance in the database
     */
    public final synchronized void put(ClassDefinition aClass, ClipboardPage aPage, boolean aIsNewInstance) {
        /* suspend auto-chaining */
        PRThreadImpl prtiHandle = (PRThreadImpl)ThreadContainer.get();
        // The current thread's auto-chaining setting is saved and forced off for the duration of
        // the cache update, then restored in the finally block even on an early return or
        // exception. With no current thread nothing is changed.
        boolean bAutoChainPrevValue = true;
        if (prtiHandle != null) {
            bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
            prtiHandle.setDisableAutoChaining(true);
        }

        String key;
        String classNameUC;
        CachedItem item;
        ClassXref xref;

        try {

			if (!this.okToCache(aClass)) {
                return;
            }

			if (aPage == null) {
                return;
            }

            // Do a bit of defensive programming to ensure that the cached
            // page has the properties that we expect to be present.
			if (aPage.containsKey("pzInsKey") && aPage.containsKey("pxObjClass") && !(aIsNewInstance && !aPage.containsKey("pxInsName"))) {
                key = aPage.getString("pzInsKey");
            } else {
                return;
            }

            item = null;
			// A brand new entry skips the status handling below; only alias invalidation applies
			// before the MRU and class registration.
			if ((item = (CachedItem)this.mInstanceCache.get(key)) == null) {
                // a new item for the cache
                item = CachedItem.acquire(key);
				this.mInstanceCache.put(key, item);
				if (aIsNewInstance) {
					this.removeRuleResolutionKeys(aClass, aPage.getString("pxInsName"));
				}
			} else {
				if (item.isCachedProbation()) {
					// Items on probation are only cached once they have been hit at least 3 times.
					if (item.mCacheHit < 3) {
                        return;
                    }
				} else if (item.getStatus() == -2) {
                    // pre-loaded item - keep going, we're adding a page
				} else if (item.isCacheMiss()) {
                    // A cache-miss item never belongs in the instance cache; only the shared
                    // sentinel carries that status.
                    throw new CacheRuntimeException("CacheContainer.put" + "\t" + "Found an iCacheMiss where there should not be one!");
				} else if (!item.isCacheHit()) {
					if (this.mMessageLevel < 0) {
                        System.out.print("*Turning a ");

						if (item.isDirtyEntry()) {
                            System.out.print("dirty");
                        } else if (item.isCacheMiss()) {
							System.out.print("miss");
						} else {
							System.out.print("<undefined?!?>");
						}
                        System.out.println(" cache entry into a cache Hit!");
                    }
				}

				try {
                    // Now try to add the page to the CachedItem as a cache hit (status 0).
					item.setStatus(0, aPage);
				} catch (CacheStatusException e) {
					this.oLog.error("Unable to set iCacheHit status for " + key + "; " + e.getMessage(), e);
					return;
				}

				// Saving a new instance invalidates every rule resolution alias that was
				// registered for the rule name, since earlier resolutions could not have included
				// it.
				if (aIsNewInstance) {
					this.removeRuleResolutionKeys(aClass, aPage.getString("pxInsName"));
                }
            }

            // Before registering this as a hit or a miss, update the MRU.
			this.updateMRU(item);

            // update the class map
            classNameUC = ((ClassDefinitionImpl)aClass).getUCName();

            xref = null;
			if ((xref = (ClassXref)this.mClassXref.get(classNameUC)) == null) {
                xref = new ClassXref(aClass, key);
				this.mClassXref.put(classNameUC, xref);
			} else {
                xref.register(key);
            }

        } finally {
            /* restore prev autochain setting */
            if (prtiHandle != null) {
                prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
            }
        }

    }

    /**
     * Put this 'not found' key in the cache. That way, if the data keeps looking
     * for it, it will be cache hits.
     *
     * @param aClass
     *            the ClassDefinition for this item
     * @param aKey
     *            the key of the instance that was not found
     */

    public final synchronized void put(ClassDefinition aClass, String aKey) {
        /* suspend auto-chaining */
        PRThreadImpl prtiHandle = (PRThreadImpl)ThreadContainer.get();
        boolean bAutoChainPrevValue = true;
        if (prtiHandle != null) {
            bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
            prtiHandle.setDisableAutoChaining(true);
        }

        try {

			if (!this.okToCache(aClass)) {
                return;
            }

            CachedItem item = null;
			if ((item = (CachedItem)this.mInstanceCache.get(aKey)) == null) {
                // a new "not found" item (status 1) for the cache
                item = CachedItem.acquireResultItem(aKey, 1);
				this.mInstanceCache.put(aKey, item);
			} else {
				try {
                    // An existing entry, including one that held a page, is turned into a 'not
                    // found' entry.
                    item.setStatus(1, null);
				} catch (CacheStatusException e) {
					this.oLog.error("Unable to set iCacheHitNotFound status for " + aKey + "; " + e.getMessage(), e);
					return;
				}
            }

			this.updateMRU(item);

            // update the class map
            String classNameUC = ((ClassDefinitionImpl)aClass).getUCName();

            ClassXref xref = null;
			if ((xref = (ClassXref)this.mClassXref.get(classNameUC)) == null) {
                xref = new ClassXref(aClass, aKey);
				this.mClassXref.put(classNameUC, xref);
			} else {
                xref.register(aKey);
            }

        } finally {
            /* restore prev autochain setting */
            if (prtiHandle != null) {
                prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
            }
        }
    }

    /**
     * Add a set of rule resolution candidates to the cache.
     *
     * Any existing alias for the same rule resolution key is replaced. An empty
     * candidate set is cached as 'not found'. The rule resolution key is also
     * registered against the rule identity so that it can be invalidated when
     * the rule is saved.
     *
     * @param aClass
     *            the class we're resolving
     * @param aRuleName
     *            unqualified rule name
     * @param aRulesetList
     *            that is being used for this fetch
     * @param aCandidates
     *            the set that has just been resolved
     */
    public final synchronized void put(ClassDefinition aClass, String aRuleName, RulesetList aRulesetList, RuleResolutionCandidates aCandidates) {
        /* suspend auto-chaining */
        PRThreadImpl prtiHandle = (PRThreadImpl)ThreadContainer.get();
        boolean bAutoChainPrevValue = true;
        if (prtiHandle != null) {
            bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
            prtiHandle.setDisableAutoChaining(true);
        }

		try {
            if (!this.okToCache(aClass)) {
                return;
            }

			String ruleResolutionKey = CacheContainer.formatRRKey(aClass, aRuleName, false, aRulesetList, true);
			String ruleName = this.formatRuleName(aClass, aRuleName);

			CachedItem item = null;
			// Any existing alias for this key is removed and released before the new one is
			// stored, so at most one alias exists per rule resolution key.
			if ((item = (CachedItem)this.mRuleResolutionAliases.get(ruleResolutionKey)) != null) {

				// remove the existing alias
				this.mRuleResolutionAliases.remove(ruleResolutionKey);
				// release the alias
				CachedItem.release(item);

			}
			// An empty candidate set is stored as a 'not found' result (status 1) so the failed
			// resolution is not repeated.
			if (aCandidates.getCandidates().isEmpty()) {
				item = CachedItem.acquireResultItem(ruleResolutionKey, 1);
			} else {
				item = CachedItem.acquire(ruleResolutionKey, aCandidates);
			}

			if (item != null) {
				this.mRuleResolutionAliases.put(ruleResolutionKey, item);
				// Use the identity to register the resolution set
				Collection identities = null;
				// The identity list is an ArrayList, so the same rule resolution key is appended
				// again each time it is stored; removeAliasesViaIdentityList tolerates keys that
				// are no longer aliases.
				if ((identities = (Collection)this.mIdentities.get(ruleName)) == null) {
                    identities = new ArrayList(1);
                }
                identities.add(ruleResolutionKey);
				// The identity is keyed by the rule name without the class prefix (see
				// formatRuleName), matching the name used later by removeRuleResolutionKeys.
				this.mIdentities.put(ruleName, identities);
            }
		} finally {
			/* restore prev autochain setting */
			if (prtiHandle != null) {
                prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
            }
        }
    }

    /**
     * Return the found entry in the cache; may return an item with a status other
     * than iCacheHit.
     *
     * The MRU gets updated as the appropriate places.
     *
     * @param aClass
     *            the ClassDefinition for this item
     * @param aKey
     *            the String form of the handle for this Ruleinstance
     * @return the found CachedItem
     */
    public final synchronized CachedItem get(ClassDefinition aClass, String aKey, DatabaseImpl aDB) {

        /* suspend auto-chaining */
        PRThreadImpl prtiHandle = (PRThreadImpl)ThreadContainer.get();
        boolean bAutoChainPrevValue = true;
        if (prtiHandle != null) {
            bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
            prtiHandle.setDisableAutoChaining(true);
        }

        try {
			String className = aClass.getName();

			Reporter reporter = aDB == null ? new Reporter("bootstrap", null, null) : aDB.getReporter();
			Reporter.Action reporterAction = null;
			if (Reporter.enabled(aDB)) {
				reporterAction = reporter.createAction(-1L, ThreadContainer.get(), Reporter.Operation.oCacheMiss, -1, null, null, null, null, null, className,
						StringUtils.concat(0, "Looking for instance ", className, " ", aKey, " in the Instance cache"));
				reporterAction.startTiming();
			}

            try {
				// Each lookup prunes at most one stale entry from the MRU tail, spreading
				// age-based eviction over normal traffic instead of doing it in one sweep.
				if (this.mPruneOldItems) {
					this.pruneOldItems();
                }

			// Run before the class check so the item pool is tidied on every lookup, including
			// those for classes that are not cached.
			CachedItem.cleanCachedItemPool();
	            if (!this.okToCache(aClass)) {
	            	if (reporterAction != null) {
	    				reporterAction.setNote(StringUtils.concat(0, "Class ", className, " is not cached"));
					}

					// The shared 'not found' sentinel is returned instead of null, so callers
					// never receive null from this method; remove() relies on this to avoid
					// releasing the sentinel.
					return this.oEntryNotFound;
	            }

	            ClassXref xref = null;

				CachedItem item = (CachedItem)this.mInstanceCache.get(aKey);

				// A class cross reference is created on the first lookup even on a miss, so
				// per-class statistics exist for classes that have never been stored.
				if ((xref = (ClassXref)this.mClassXref.get(StringUtils.toUpperCase(null, className))) == null) {
	            	xref = new ClassXref(aClass, false);
					this.mClassXref.put(StringUtils.toUpperCase(null, className), xref);
	            }

				// An item on probation records the hit (which put() counts toward its threshold of
				// 3) but is reported as not found, so callers go to the database.
				if (item != null && item.isCachedProbation()) {
	                // count the hit, but don't hand out items on probation
	                item.hit();
					return this.oEntryNotFound;
	            }

				// The PAL counter is incremented for any item present, including pre-loaded ones
				// that are then counted below as a miss.
				if (item != null && aDB != null) {
					((PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(PALStatistic.oOtherFromCacheCount)).increment();
                }

				// A pre-loaded item (status -2) is treated as a miss.
				if (item != null && item.getStatus() != -2) {
                    // the items in the cache track their own counting.
                    item.hit();
                    this.mCacheHit++;

		            // update the MRU list to move the located entry to the top
		            this.updateMRU(item);

		            // update the register the get for the class
		            xref.register(aKey);

					if (item.isCachedNotFound()) {
						if (reporterAction != null) {
							reporterAction.setOp(Reporter.Operation.oCachedNotFound);
                        }
                        this.mCacheHitNotFound++;
					} else {
						if (reporterAction != null) {
							reporterAction.setOp(Reporter.Operation.oCacheHit);
						}
					}
				} else {
	                this.mCacheMiss++;
	                xref.miss(false);
	            }

				if (item == null) {
					return this.oEntryNotFound; // the shared "not found" entry
				} else {
					return item;
				}

	        } finally {
				if (reporterAction != null) {
					reporterAction.stopTiming();
					reporterAction.record();
				}
			}
		} finally {
			/* restore prev autochain setting */
			if (prtiHandle != null) {
        		prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
        	}
        }
    }

    /**
     * Return the found rule resolution entry in the cache; may return an item
     * with a status other than iCacheHit.
     *
     * @param aClass
     *            the ClassDefinition for this item
     * @param aRuleName
     *            the rule name
     * @param aRulesetList
     *            the ruleset list used for the resolution
     * @return the found CachedItem
     */

    public final synchronized CachedItem get(ClassDefinition aClass, String aRuleName, RulesetList aRulesetList, DatabaseImpl aDB) {

        /* suspend auto-chaining */
        PRThreadImpl prtiHandle = (PRThreadImpl)ThreadContainer.get();
        boolean bAutoChainPrevValue = true;
        if (prtiHandle != null) {
            bAutoChainPrevValue = prtiHandle.getDisableAutoChaining();
            prtiHandle.setDisableAutoChaining(true);
        }

		try {
			String className = aClass.getName();

			Reporter reporter = aDB == null ? new Reporter("bootstrap", null, null) : aDB.getReporter();
			Reporter.Action reporterAction = null;
			if (Reporter.enabled(aDB)) {
				reporterAction = reporter.createAction(-1L, ThreadContainer.get(), Reporter.Operation.oCacheMiss, -1, null, null, null, null, null, className,
						StringUtils.concat(0, "Looking for instance ", className, " ", aRuleName, " in the Rule Resolution cache"));
				reporterAction.startTiming();
			}

            try {
	            if (!this.okToCache(aClass)) {
					if (reporterAction != null) {
	    				reporterAction.setNote(StringUtils.concat(0, "Class ", className, " is not cached"));
					}

					return this.oEntryNotFound;
	            }

				String ruleResolutionKey = CacheContainer.formatRRKey(aClass, aRuleName, false, aRulesetList, true);
	            ClassXref xref = null;
				// Rule resolution aliases are not kept in the MRU list, so a hit here does not
				// move anything or trigger MRU pruning.
				CachedItem item = (CachedItem)this.mRuleResolutionAliases.get(ruleResolutionKey);
				if ((xref = (ClassXref)this.mClassXref.get(StringUtils.toUpperCase(null, className))) == null) {
	            	xref = new ClassXref(aClass, true);
					this.mClassXref.put(StringUtils.toUpperCase(null, className), xref);
	            }

				// The key built here must match the one built in the candidate put(), including
				// the personal ruleset flag (true in both), or stored aliases would never be
				// found.
				if (item != null) {
					if (item.isCachedProbation()) {
		                item.hit();
						return this.oEntryNotFound;
		            }

					PALCount counter = null;
					if (aDB != null) {
		            	counter = (PALCount)((PALImpl)aDB.getThread().getPAL()).getStatVal(PALStatistic.oRuleFromCacheCount);
		            }

					item.hit();
					this.mRRCacheHit++;
					xref.hit(true);
					if (item.isCachedNotFound()) {
						this.mRRCacheHitNotFound++;
						if (reporterAction != null) {
							reporterAction.setOp(Reporter.Operation.oCachedNotFound);
                        }

						if (counter != null) {
        					counter.increment();
        				}
        			} else {
        				if (reporterAction != null) {
        					reporterAction.setOp(Reporter.Operation.oCacheHit);
        				}

                        if (counter != null) {
        					// A found alias adds the number of resolved rules to the counter,
        					// whereas a cached 'not found' alias adds one.
        					counter.add(item.getRuleCollection().size());
        				}
        			}
                } else {
	                this.mRRCacheMiss++;
	                xref.miss(true);
	            }

				if (item == null) {
	                return this.oEntryNotFound; // the shared "not found" entry
	            } else {
	                return item;
	            }
	        } finally {
				if (reporterAction != null) {
					reporterAction.stopTiming();
					reporterAction.record();
				}
            }

		} finally {
			/* restore prev autochain setting */
			if (prtiHandle != null) {
            	prtiHandle.setDisableAutoChaining(bAutoChainPrevValue);
            }
        }
    }

    /**
     * Return the found entry in the cache; may return an item with a status other than iCacheHit.
     * This maps directly to the instance cache without consideration of class caching.
     *
     * @param aKey - InstanceName key
     * @return found instance item, or null if there is none
     */
    final synchronized CachedItem getInstanceCachedItemDirectlyByKey(String aKey) {
		CachedItem item = (CachedItem)this.mInstanceCache.get(aKey);
		if (item != null) {
        	// Direct access updates the access time so age-based pruning treats the entry as
        	// recently used, but it does not move it in the MRU list.
        	item.mAccessed = System.currentTimeMillis();
        }

		return item;
	}

    final synchronized CachedItem getRRCachedItemDirectlyByKey(String aKey) {
        CachedItem item = (CachedItem)this.mRuleResolutionAliases.get(aKey);
        if (item != null) {
			item.mAccessed = System.currentTimeMillis();
        }

        return item;
    }

    /**
     * Called to set the dirty status of a CachedItem.
     *
     * @param aKey
     *            the string key of the instance
     * @return whether the entry is now dirty
     * @exception CacheStatusException
     */
	private final synchronized boolean setDirty(String aKey) throws CacheStatusException {
        CachedItem item = null;
        // try to find the item in cache with the given aKey
        item = (CachedItem)this.mInstanceCache.get(aKey);

        if (item != null) {
        	// Dirtying an already dirty entry is not an error; it is logged and reported as
        	// success.
        	if (item.isDirtyEntry()) {
				if (this.oLog.isWarnEnabled()) {
					this.oLog.warn("Attempting to dirty '" + aKey + "' which is already dirty in the cache");
				}

				return true;
			}

			// Status 2 marks the entry dirty so other readers do not take it as a valid cached
			// page while it is being modified.
			item.setStatus(2, null);
		} else {
        	// add a dirty entry (status 2) to cache
        	item = CachedItem.acquireResultItem(aKey, 2);
			this.mInstanceCache.put(aKey, item);
        	// add entry to MRU
			this.updateMRU(item);
        }

        return item.isDirtyEntry();
	}

    /**
     * Called to set the clean status of a CachedItem.
     *
     * @param aKey
     *            the string key of the instance
     * @return whether the entry is now a cache hit
     * @exception CacheStatusException
     */
	private final synchronized boolean setClean(String aKey) throws CacheException, CacheUncleanableException {
        CachedItem item = null;
        // try to find the item in cache with the given aKey
        item = (CachedItem)this.mInstanceCache.get(aKey);

        // Cleaning a key with no cache entry counts as success.
        if (item == null) {
            // nothing cached for this key - that's allowed.
            return true;
        } else if (!item.isDirtyEntry()) {
            throw new CacheStatusException("CacheContainer.setClean" + "\t" + "Should not try to clean entries that are not dirty! key:" + aKey + "'");
        }
		// An entry that reports no page is refused; makeClean turns this into a false return.
		if (!item.hasPage()) {
			throw new CacheUncleanableException("CacheContainer.setClean" + "\t" + "Can't clean an entry without a PropertyStream!");
		}

		// mark as a cache hit (status 0)
		item.setStatus(0, null);
		return item.isCacheHit();
    }

    /**
     * Set the cache entry from "Clean" cache entry to a "Dirty" Cache Entry. This
     * is to be used by any code that intends to modify a Cache Entry in place,
     * and replace it back into the Cache using put(aClass, aPage).
     *
     * @param aClass
     *            the class of item to be set dirty
     * @param aKey
     *            the string key of the instance to be set
     * @return <code>true</code> if the set was successful.
     */
	public final boolean makeDirty(ClassDefinition aClass, String aKey, DatabaseImpl aDB) {
        // Uncached classes, empty keys and a disabled cache all count as success, so callers need
        // no separate checks.
        if (!this.okToCache(aClass)) {
            return true;
        }

		if (aKey == null || aKey.length() == 0) {
            return true;
        }

		if (!this.enabled(null)) {
            return true;
        }

        boolean tryAgain = true;
        int retry = 0;

		try {
			// setDirty is called up to 7 times, sleeping 1 ms after each failure; tryAgain ends
			// false once retry reaches 5. The method returns true only if setDirty succeeded while
			// retries remained.
			while (!this.setDirty(aKey) && tryAgain) {
                // If you fail, make up to five attempts to try again
				tryAgain = retry++ < 5;
                // sleep for one millisecond
				try {
                    Thread.sleep(1);
				} catch (InterruptedException e) {

					throw new PRInterruptedException(e);
				}
			}
		} catch (CacheStatusException e) {
			// Something has gone very wrong with this item in the cache; we need to remove it.
			this.remove(aClass, aKey, aDB);
			// Now, try again:
			try {
                setDirty(aKey);
                tryAgain = false;
			} catch (CacheStatusException ex) {
                tryAgain = false;
			} finally {
                // last attempt
                tryAgain = false;
			}
		}
        return tryAgain;
    }

    /**
     * Set the cache entry from "Dirty" cache entry to a "Clean" Cache Entry.
     *
     * Note that if the instance is not in the cache, this does nothing.
     *
     * @param aClass
     *            the class of item to be set clean
     * @param aKey
     *            the string key of the instance to be set
     * @return <code>true</code> if the set was successful.
     */
	public final boolean makeClean(ClassDefinition aClass, String aKey) throws CacheException {
        if (!this.okToCache(aClass)) {
            return true;
        }

		if (aKey == null || aKey.length() == 0) {
            return true;
        }

		if (!this.enabled(null)) {
            return true;
        }

		try {
    		boolean tryAgain = true;
			int retry = 0;

			// Same retry pattern as makeDirty: at most 7 calls with a 1 ms sleep, returning true
			// only on success while retries remained.
			while (!this.setClean(aKey) && tryAgain) {
				// make up to five attempts to try again
				tryAgain = retry++ < 5;

				try {
            		Thread.sleep(1);
				} catch (InterruptedException e) {
            		throw new PRInterruptedException(e);
				}
			}
			return tryAgain;
		} catch (CacheUncleanableException e) {
			return false;

		}
    }

    /**
     * Remove the rule resolution aliases for a rule from the cache when the instance has been saved.
     *
     * @param aClass - the instance's class
     * @param aRuleName - the instance's name
     */
    void removeRuleResolutionKeys (ClassDefinition aClass, String aRuleName) {

        String ruleName = this.formatRuleName(aClass, aRuleName);

		// Remove all registrations for the identity.
		Collection ruleResolutionKeys = (Collection)this.mIdentities.get(ruleName);
		// The identity entry is read and then removed; a mismatch between the two results is only
		// logged, and removal continues with the keys read first.
		if (ruleResolutionKeys != (Collection)this.mIdentities.remove(ruleName)) {
			this.oLog.warn("CacheContainer.put" + "\t" + "instances called '" + ruleName + "' expected when invalidating RR entries were not present!");
		}

		if (ruleResolutionKeys != null) {
			this.removeAliasesViaIdentityList(ruleResolutionKeys);
        }

    }

    /**
     * Remove an instance from the cache.
     *
     * @param aClass
     *            of the item to be removed
     * @param aKey
     *            instance name of the found item to be removed
     */
	public final void remove(ClassDefinition aClass, String aKey, DatabaseImpl aDB) {
        if (!this.okToCache(aClass)) {
            return;
        }
        CachedItem item = null;
        synchronized (this) {
			// The item is looked up directly in the instance cache, so entries on probation are
			// removed too and a removal is not counted as a lookup hit or miss.
			item = (CachedItem)this.mInstanceCache.get(aKey);
            if (item == null) {
                return;
            }
            // Get this item removed from the MRU, Instance and ClassXref
			this.mInstanceCache.remove(aKey);
			this.mMRUList.remove(item);
            ClassXref xref = null;
			if ((xref = (ClassXref)this.mClassXref.get(((ClassDefinitionImpl)aClass).getUCName())) != null) {
                xref.deregister(aKey);
            }
        } // synchronized on CacheContainer

        // Alias deregistration is done under the item's own lock, after the cache lock is
        // released.
        synchronized (item) {
            // Invalidate the rule resolution aliases registered against this item.
            item.deregister();
        }
        // Release the item, unless it is the shared "not found" entry
        if (item != this.oEntryNotFound) {
            CachedItem.release(item);
        }

    }

    /**
     * Remove an entire class from the cache.
     */
	public final synchronized void remove(ClassDefinition aClass, DatabaseImpl aDB) {
        if (!this.okToCache(aClass)) {
            return;
        }
        ClassXref xref = null;
		if ((xref = (ClassXref)this.mClassXref.get(((ClassDefinitionImpl)aClass).getUCName())) != null) {
            // getKeys() returns an array copy, so the per-key removal below can deregister keys
            // from this cross reference while looping.
            String[] list = xref.getKeys();
			for (int i = 0; i < list.length; i++) {
				this.remove(aClass, list[i], aDB);
            }
        }

    }

    /**
     * Checks the MRU for an old item to prune. If the MRU holds more than
     * mPruneToMinimum items and the least recently used one has not been
     * accessed within mPruneInterval, it is removed.
     */
    public final void pruneOldItems() {
		// Below mPruneToMinimum entries nothing is pruned; with the default target of 600 this
		// minimum is 300.
		if (this.mMRUList.size() <= this.mPruneToMinimum) {
            return;
        }

		// Example: with the default interval of 10 minutes, the tail entry is removed only if it
		// was last accessed more than 600000 ms ago.
		long cutoffTime = System.currentTimeMillis() - this.mPruneInterval;

		if (this.mMRUList.isEmpty()) {
            return;
        }

		CachedItem item = (CachedItem)this.mMRUList.getLast();
		// Only the single tail entry is checked per call; younger entries ahead of it are not
		// considered.
		if (item.mAccessed < cutoffTime) {
            // Remove it from the Cache, ClassXREF and MRU list.
			this.mMRUList.removeLast();
			this.mInstanceCache.remove(item.getKey());
            ClassXref xref = (ClassXref) this.mClassXref.get(InstanceName.getClassGroupFromHandle(item.getKey()));
            if (xref!=null) {
                xref.deregister(item.getKey());
            }
            CachedItem.release(item);
			this.mPruneOldReducedBy++;
			if (this.mMessageLevel > 6) {
				System.out.println(">>> Pruned " + item.getKey() + ", age: " + (System.currentTimeMillis() - item.mAccessed) / 1000 + ", items left: "
						+ this.mInstanceCache.size());
            }
        }
    }

    /**
     * Obtain a List of the current Cache Statistics for display and reporting.
     */
    public final synchronized ClipboardPage getCacheStatistics() {
        ClipboardPageAPI result = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        result.setUseDictionaryLookup(false);

        result.putString("pxObjClass", "Code-Pega-List");

		ClipboardProperty resultList = result.getProperty(".pxResults");

		ClipboardPageAPI stat = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        stat.setUseDictionaryLookup(false);

        stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");

		stat.putString(".pxCacheTarget", String.valueOf(this.mMRUSizeTarget));
		stat.putString(".pxCacheLimit", String.valueOf(this.mMRUSizeLimit));
		stat.putString(".pxCacheMax", String.valueOf(this.mMRUSizeMax));
		stat.putString(".pxCachedInstances", String.valueOf(this.mInstanceCache.size()));
		stat.putString(".pxCacheHighWaterMark", String.valueOf(this.mMRUHighWaterMark));
		stat.putString(".pxRuleAliases", String.valueOf(this.mRuleResolutionAliases.size()));
		stat.putString(".pxRuleIdentities", String.valueOf(this.mIdentities.size()));
		stat.putString(".pxCachedClasses", String.valueOf(this.mClassXref.size()));

		stat.putString(".pxCacheHits", String.valueOf(this.mCacheHit));
		stat.putString(".pxCacheHitNotFounds", String.valueOf(this.mCacheHitNotFound));
		stat.putString(".pxCacheMisses", String.valueOf(this.mCacheMiss));
		stat.putString(".pxRRCacheHits", String.valueOf(this.mRRCacheHit));
		stat.putString(".pxRRCacheHitNotFounds", String.valueOf(this.mRRCacheHitNotFound));
		stat.putString(".pxRRCacheMisses", String.valueOf(this.mRRCacheMiss));

		// The millisecond difference is divided by 1000 as a long before conversion, so rates are
		// per whole second; for example 1999 ms gives 1 second, and anything under 1000 ms gives
		// 0, which is raised to 1.
		float rateDenom = (System.currentTimeMillis() - this.mDateTimeCleared) / 1000;
		// Guard against the possibility of dividing by zero, if rateDenom is 0
		// seconds, use rate by seconds as 1.
        if (rateDenom < 1) {
            rateDenom = 1;
        }
		// Hits and misses per second since the last clear.
		stat.putString(".pxCacheHitRate", String.valueOf(this.mCacheHit / rateDenom));
		stat.putString(".pxCacheMissRate", String.valueOf(this.mCacheMiss / rateDenom));

		stat.putString(".pxDateTimeAdded", CacheContainer.oDateTime.formatDateTimeStamp(new Date(this.mDateTimeCreated)));
		stat.putString(".pxDateTimeCleared", CacheContainer.oDateTime.formatDateTimeStamp(new Date(this.mDateTimeCleared)));
		stat.putString(".pxCacheClears", String.valueOf(this.mCacheClearCount));

		stat.putString(".pxMRUMaxedPrunings", Integer.toString(this.mMRUMaxReducedBy));
		stat.putString(".pxOldInstancesPrunings", Integer.toString(this.mPruneOldReducedBy));
		stat.putString(".pxCachePruneInterval", Integer.toString(this.mPruneInterval));

        resultList.add(stat);
		result.putString(".pxResultCount", "1");

        return result;
    }

    /**
     * Obtain a List of the current Cache Statistics on a per-class basis for display and reporting.
     */
    public final synchronized ClipboardPage getClassStatistics() {
        ClipboardPageAPI result = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        result.setUseDictionaryLookup(false);

        result.putString("pxObjClass", "Code-Pega-List");

		ClipboardProperty resultList = result.getProperty(".pxResults");

		Collection values = this.mClassXref.values();
		Iterator it = values.iterator();
        int resultCount = 0;

		while (it.hasNext()) {
			ClipboardPageAPI stat = (ClipboardPageAPI) ClipboardPageFactory.acquire();
	        stat.setUseDictionaryLookup(false);

	        Object foo = it.next();
			ClassXref xref = (ClassXref)foo;

	        stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");

			stat.putString("pyClassName", xref.mClassName);

			stat.putString(".pxCachedInstances", String.valueOf(xref.mKeySet.size()));

			stat.putString(".pxCacheHits", String.valueOf(xref.mCacheHit));
			stat.putString(".pxCacheMisses", String.valueOf(xref.mCacheMiss));
			stat.putString(".pxRRCacheHits", String.valueOf(xref.mRRCacheHit));
			stat.putString(".pxRRCacheMisses", String.valueOf(xref.mRRCacheMiss));

			// Same whole-second rule as the overall statistics, measured from when the class was
			// first seen to its last access.
			float rateDenom = (xref.mAccessed - xref.mAdded) / 1000;
			// Guard against the possibility of dividing by zero, if rateDenom
			// is 0 seconds, use rate by seconds as 1.
            if (rateDenom < 1) {
                rateDenom = 1;
            }
			stat.putString(".pxCacheHitRate", String.valueOf(xref.mCacheHit / rateDenom));
			stat.putString(".pxCacheMissRate", String.valueOf(xref.mCacheMiss / rateDenom));

			stat.putString(".pxRuleAliases", String.valueOf(xref.mRuleAliases));
			stat.putString(".pxRuleIdentities", String.valueOf(xref.mRuleIdentities));

			stat.putString(".pxDateTimeAdded", CacheContainer.oDateTime.formatDateTimeStamp(new Date(xref.mAdded)));
			stat.putString(".pxDateTimeAccessed", CacheContainer.oDateTime.formatDateTimeStamp(new Date(xref.mAccessed)));

            resultList.add(stat);
            resultCount++;
        }
		result.putString(".pxResultCount", String.valueOf(resultCount));

        return result;
    }

    /**
     * Obtain a List of the instances of a particular class in the cache with their Statistics for display and reporting:
     * .pxInsHandle, .pyClassName, .pxCacheStatus, .pxCacheHits, .pxCacheHitRate, .pxRuleIdentities, and
     * .pxEstimatedSize if aIncludeSizes is set.
     *
     * .pxCacheStatus has three values
     *
     *     Cached Instance - standard cached instance
     *     Cached 'Not Found' - a standin for an entry that was not found
     *     Cached PreLoad - an instance pre-loaded as part of a rule resolution
     */
    public final synchronized ClipboardPage getInstanceStatistics(String aClassName, boolean aIncludeSizes) {
        ClipboardPageAPI result = (ClipboardPageAPI) ClipboardPageFactory.acquire();
        result.setUseDictionaryLookup(false);

        result.putString("pxObjClass", "Code-Pega-List");

		ClipboardProperty resultList = result.getProperty(".pxResults");

		// Class cross references are keyed by the upper case class name, so aClassName is upper
		// cased for the lookup; an unknown class yields an empty list with a count of 0.
		ClassXref thisClass = (ClassXref)this.mClassXref.get(StringUtils.toUpperCase(null, aClassName));

		Iterator it = thisClass == null ? Collections.emptyIterator() : thisClass.mKeySet.iterator();
        int resultCount = 0;

		while (it.hasNext()) {
			ClipboardPageAPI stat = (ClipboardPageAPI) ClipboardPageFactory.acquire();
	        stat.setUseDictionaryLookup(false);

			String cacheKey = (String)it.next();
			CachedItem item = (CachedItem)this.mInstanceCache.get(cacheKey);
			if (item == null) {
				continue;
			}

	        stat.putString("pxObjClass", "Code-Pega-Cached-Statistics");

			stat.putString("pyClassName", aClassName);

			stat.putString(".pxInsHandle", cacheKey);

			// status 1 is "not found", -2 is pre-loaded
			stat.putString(".pxCacheStatus", item.getStatus() == 1 ? "Cached 'Not Found'" : item.getStatus() == -2 ? "Cached PreLoad" : "Cached Instance");

			stat.putString(".pxCacheHits", String.valueOf(item.mCacheHit));

			// Rate is per whole second between the item's addition and its last access, with a
			// floor of one second.
			float rateDenom = (item.mAccessed - item.mAdded) / 1000;
			// Guard against the possibility of dividing by zero, if rateDenom
			// is 0 seconds, use rate by seconds as 1.
            if (rateDenom < 1) {
                rateDenom = 1;
            }
			stat.putString(".pxCacheHitRate", String.valueOf(item.mCacheHit / rateDenom));

			stat.putString(".pxRuleIdentities", String.valueOf(item.mRegisteredKeys.size()));

			if (aIncludeSizes) {
				stat.putString(".pxEstimatedSize", String.valueOf(item.estimateDataSize()));
            }

			stat.putString(".pxDateTimeAdded", CacheContainer.oDateTime.formatDateTimeStamp(new Date(item.mAdded)));
			stat.putString(".pxDateTimeAccessed", CacheContainer.oDateTime.formatDateTimeStamp(new Date(item.mAccessed)));

            resultList.add(stat);
            resultCount++;
        }
		result.putString(".pxResultCount", String.valueOf(resultCount));

        return result;
    }

	/**
	 * Builds the key for a rule resolution collection: the upper case class
	 * name (if a class is given), rule name and ruleset list, separated by '|'.
	 *
	 * @param aRuleName
	 *            the rulename without the class
	 * @param aRulesetList
	 *            the list of rulesets
	 * @param aIncludePersonal
	 *            whether the personal ruleset is included in the key
     * @return the formatted version of the key.
     */
	public final static String formatRRKey(ClassDefinition aClass, String aRuleName, boolean aRuleNameIsUpperCase, RulesetList aRulesetList,
            boolean aIncludePersonal) {
		// Example: class name upper cased to RULE-X, rule name abc and a ruleset list string a:01
		// give RULE-X|ABC|A:01; without a class the key is ABC|A:01.
		StringBuffer sbRRKey = StringBufferFactory.acquire(4096);

        // Callers that already hold an upper case rule name pass true to avoid converting it
        // again.
        String upperCaseRuleName = aRuleNameIsUpperCase ? aRuleName : StringUtils.toUpperCase(null, aRuleName);
		String upperCaseRulesetList = StringUtils.toUpperCase(null, aRulesetList.toString(aIncludePersonal));

        if (aClass == null) {
            sbRRKey.append(upperCaseRuleName).append('|').append(upperCaseRulesetList);
        }
        else {
            String ucName = ((ClassDefinitionImpl)aClass).getUCName();
            sbRRKey.append(ucName).append('|').append(upperCaseRuleName).append('|').append(upperCaseRulesetList);
        }

		// The buffer is handed back to the factory in exchange for the string, so it must not be
		// used after this call.
		return StringBufferFactory.exchangeForString(sbRRKey);
    }

    /**
     * Strips the class prefix (up to the first '!') from the rule name when the
     * class is keyed by pyClassName.
     *
     * @param aClass
     * @param aRuleName
     */
    private String formatRuleName(ClassDefinition aClass, String aRuleName) {
        String ruleName = aRuleName;
        Iterator keyIter = aClass.getKeyPropertyList().iterator();
        // Only classes whose first key property is pyClassName have a class prefix stripped.
        if (keyIter.hasNext() && ((String) keyIter.next()).equals("pyClassName")) {
            int ofs = ruleName.indexOf('!');
            // A '!' at position 0 is not stripped. Example: RULE-X!MYRULE becomes MYRULE.
            if (ofs > 0) {
                ruleName = ruleName.substring(ofs+1, ruleName.length());
            }
        }
        return ruleName;
    }

    /**
     * Number of cached instances.
     */
    public final int getInstanceCount() {
        return this.mInstanceCache.size();
    }

    /**
     * Number of rule resolution aliases.
     */
    public final int getAliasCount() {
        return this.mRuleResolutionAliases.size();
    }

    /**
     * Get the Rule Resolution Aliases.
     *
     * @return mRuleResolutionAliases
     */
    public final synchronized HashMap getRuleResolutionAliases() {
        return this.mRuleResolutionAliases;
    }

    /**
     * Number of rule identities.
     */
    public final int getRuleCount() {
        return this.mIdentities.size();
    }

    /**
     * Number of cached classes.
     */
    public final int getClassCount() {
        return this.mClassXref.size();
    }

    /**
     * Number of entries in the MRU.
     */
    public final int getMRUCount() {
        return this.mMRUList.size();
    }

    /**
     * Largest size the MRU has reached.
     *
     * @return mMRUHighWaterMark
     */
    public final int getMRUHighWaterSize() {
        return this.mMRUHighWaterMark;
    }

    /**
     * Registers the candidates of a rule resolution against aItem, adding a
     * pre-loaded entry to the instance cache for each candidate that is not
     * cached yet.
     *
     * If a candidate is cached as dirty or 'not found', aItem is deregistered
     * and false is returned.
     *
     * @param aItem the item to receive resolution details
     * @param aCandidates the rule candidates
     */
    final synchronized boolean loadCandidatesIntoCachedItem(CachedItem aItem, Collection aCandidates) {
        RuleCandidate instance = null;
        String key = null;
        CachedItem instanceItem = null;
				if (aCandidates.size() > 1) {
					this.oLog.debug("*here*");
        }

			for (Iterator it = aCandidates.iterator(); it.hasNext();) {
				instance = (RuleCandidate) it.next();
        key = instance.getHandle();

        instanceItem = (CachedItem)this.mInstanceCache.get(key);
        // Each candidate not yet cached gets a pre-loaded entry (status -2) that holds only the
        // handle, so later saves of that instance can find and invalidate this alias.
        if (instanceItem == null) {
            // add a pre-loaded entry (status -2)
            instanceItem = CachedItem.acquireResultItem(key, -2);
            this.mInstanceCache.put(key, instanceItem);
        } else {
            // A candidate that is dirty or cached as 'not found' means the resolution cannot be
            // trusted; all registrations made so far are undone and false is returned.
            if (instanceItem.isDirtyEntry() || instanceItem.isCachedNotFound()) {
                aItem.deregister();
				return false;
			}
        }

        // Register the instance with aItem
        aItem.register(key);

        // and add it to the MRU
		this.updateMRU(instanceItem);

        // the preloaded item needs to know which rule resolution item refers to it.
        instanceItem.register(aItem.getKey());

    }
				return true;

    }

    /**
     * Removes the rule resolution aliases with the given keys and deregisters
     * them from their instances.
     *
     * @param aKeyList
     */
    final synchronized void removeAliasesViaIdentityList(Collection aKeyList) {
        // An empty key list is not an error; it is only reported at negative message levels.
        if (aKeyList.size() == 0) {
			if (this.mMessageLevel < 0) {

				System.out.println("removeAliasesViaIdentityList(Collection)::No registrations found!");
			}

			return;
		}

        CachedItem item = null;

        Iterator iter = aKeyList.iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
			// Each alias is taken out of the map before deregistration, so a key listed twice is
			// removed once and then reported as not an alias.
			item = (CachedItem)this.mRuleResolutionAliases.remove(key);
            if (item == null) {
				if (this.mMessageLevel < 0) {

					System.out.println("removeAliasesViaIdentityList(Collection)::Key: '" + key + "' was not a Rule Resolution Alias!");
				}

			} else {
				if (this.mMessageLevel < 0) {

					System.out.println("removeAliasesViaIdentityList(Collection)::Deregistratering keys from - key: '" + key + "'");
                }

                item.deregister();
            }
            CachedItem.release(item);
        }
    }

    int getMsgLevel() {
		return this.mMessageLevel;
	}

    /**
     * Converts the checked ClassNotFoundException into an error so the lookup can be used in
     * static field initializers.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());

		}
	}

	static final class CachePageException extends CacheRuntimeException {
        static final long serialVersionUID = 1605070119251920000L;

		CachePageException(String aMsg, Throwable aCause) {
			super(aMsg, aCause);
		}

		CachePageException(String aMsg) {
            super(aMsg);
        }
    }

	static final class CacheStatusException extends CacheException {
        static final long serialVersionUID = 1605070119251920000L;

		CacheStatusException(String aMsg) {
            super(aMsg);
        }
    }

	static final class CacheUncleanableException extends CacheException {
        static final long serialVersionUID = 1605070119251920000L;

		CacheUncleanableException(String aMsg) {
            super(aMsg);
        }
    }

    /**
     * Tracks the cached items and hit/miss statistics for a given class.
     */
    public final class ClassXref {
        String mClassName = null;
        /**
         * A TreeSet, so keys are unique and getKeys returns them in sorted order.
         */
        Set mKeySet = null;
        long mCacheMiss = 0;
        long mCacheHit = 0;
        long mRRCacheMiss = 0;
        long mRRCacheHit = 0;
        long mRuleAliases = 0;
        long mRuleIdentities = 0;
        long mAdded;
        long mAccessed;

        // constructor
        @SuppressWarnings("unused")
		private ClassXref() {
        }

        /**
         * Created on the first stored entry for a class, so it starts with one hit and that key
         * registered.
         */
        public ClassXref(ClassDefinition aClass, String aKey) {
			this.mKeySet = new TreeSet();
			this.mClassName = aClass.getName();
			this.mCacheHit++;
			this.mAdded = this.mAccessed = System.currentTimeMillis();

			this.mKeySet.add(aKey);
        }

        /**
         * Created on a lookup before anything is stored; an instance lookup counts as a miss, a
         * rule resolution lookup as a hit.
         */
        public ClassXref(ClassDefinition aClass, boolean aRR) {
			this.mKeySet = new TreeSet();
			this.mClassName = aClass.getName();

			if (aRR) {
				this.mRRCacheHit++;
            } else {
				this.mCacheMiss++;
            }
			this.mAdded = this.mAccessed = System.currentTimeMillis();
        }

        // Methods
        public final synchronized void register(String aKey) {
			// Every registration counts as a hit and refreshes the access time, which feeds the
			// per-class rate statistics.
			this.mCacheHit++;
			this.mAccessed = System.currentTimeMillis();
			this.mKeySet.add(aKey);
        }

        public final synchronized void deregister(String aKey) {
			this.mKeySet.remove(aKey);
        }

        public final synchronized void hit(boolean aRR) {
			if (aRR) {
				this.mRRCacheHit++;
            } else {
				this.mCacheHit++;
            }
			this.mAccessed = System.currentTimeMillis();
        }

        public final synchronized void miss(boolean aRR) {
			if (aRR) {
				this.mRRCacheMiss++;
            } else {
				this.mCacheMiss++;
            }
			this.mAccessed = System.currentTimeMillis();
        }

        public final synchronized String[] getKeys() {
			return (String[])this.mKeySet.toArray(new String[0]);
        }

        public final Date getAdded() {
			return new Date(this.mAdded);
        }

        public final Date getAccessed() {
			return new Date(this.mAccessed);
        }

        public final long getHits() {
			return this.mCacheHit;
        }

        public final long getMisses() {
			return this.mCacheMiss;
        }

        public final long getAliases() {
			return this.mRuleAliases;
        }

        public final long getIdentities() {
			return this.mRuleIdentities;
        }
    }

}
