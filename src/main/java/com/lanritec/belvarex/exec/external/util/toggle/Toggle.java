/*
 * Holds one feature toggle's in-memory state: its on/off value, whether it exists, an expiry, hit
 * counters, and per-operator and per-access-group overrides. Reads of the state take the read side
 * of one read-write lock, while update, setToggleValue and addOverride take the write side, so a
 * reader never sees a half-applied change. The operator-and-access-group isEnabled checks an
 * operator override first, then an access-group override, and otherwise falls back to the toggle's
 * own value. update copies a freshly loaded definition into this instance and reuses addOverride
 * to refresh overrides that are already present.
 */
package com.lanritec.belvarex.exec.external.util.toggle;

import edu.emory.mathcs.backport.java.util.Collections;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.DateTimeUtils;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Toggle
{
    private static final String VERSION = ModuleVersion.register("$Id: Toggle.java 207693 2016-08-11 23:17:59Z ChrisParker $");

    private static final LogHelper oLog = new LogHelper(Toggle.class);
    
    public static final String ON = "true";
    public static final String OFF = "false";
    /**
     * Separator between type and name in toggle keys; validateKey splits on it, so a key validates
     * only when neither part contains it.
     */
    private static final String delim = "!";

    private final DateTimeUtils mDTUtils = PREngineProvider.getExec().getDateTimeUtils();
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    // readLock guards reads of the toggle state
    private final Lock readLock = readWriteLock.readLock();
    // writeLock is used to lock the entire object when a toggle is being changed
    final Lock writeLock = readWriteLock.writeLock(); 

    private final String mName;
    private final String mToggleType;
    private final String mKey;
    private final String mExtId;

    /**
     * Not final because update and setToggleValue change these under the write lock.
     */
    protected String mValue;
    protected boolean mToggleExist;

    private Date mExpiredDate;
    private String mExpiredDateString;
    /**
     * Volatile so that getPeriodSecondsLength, which takes no lock, sees the date written by
     * resetPeriodRefs.
     */
    private volatile Date mLastPeriodDate;
    /**
     * The counters are atomic so isEnabled can increment them without the write lock; update sets
     * them to zero when the existence flag flips.
     */
    protected AtomicInteger mTotalRefs = new AtomicInteger(0);
    private AtomicInteger mTotalOverrideRefs = new AtomicInteger(0);
    protected AtomicInteger mPeriodRefs = new AtomicInteger(0);

    /**
     * Keyed by the upper-cased override name as stored by addOverride; these are plain HashMaps,
     * so every access relies on the locks.
     */
    protected final Map<String, Override> mAccessGroupOverrides = new HashMap<>();
    protected final Map<String, Override> mOperatorOverrides = new HashMap<>();

    public Toggle(String toggleType, String name, String extId, String value, boolean exists, Date expiredDate)
    {
        this.mToggleType = toggleType;
        this.mName = name;
        this.mExtId = extId;
        this.mValue = value;
        this.mToggleExist = exists;
        this.mExpiredDate = expiredDate;
        // The expiry is also kept as a formatted string because isExpired compares timestamps in
        // string form through DateTimeUtils.
        this.mExpiredDateString = mDTUtils.formatDateTimeStamp(mExpiredDate);
        this.mLastPeriodDate = new Date();
        // Built from the type, "!" and the name, the form validateKey accepts; for example, type
        // "Feature" and name "X" give "Feature!X".
        this.mKey = getKey(this.mToggleType, this.mName);
    }

    public String getName()
    {
        return this.mName;
    }

    public String getExtId()
    {
        return this.mExtId;
    }
    
    public String getToggleType()
    {
        return this.mToggleType;
    }

    public String getValue()
    {
        return this.mValue;
    }

    public boolean doesToggleExist()
    {
        return this.mToggleExist;
    }

    public int getTotalRefs()
    {
        return this.mTotalRefs.get();
    }

    public int getPeriodRefs()
    {
    	return this.mPeriodRefs.get();
    }

    public long getPeriodSecondsLength()
    {
        // Whole seconds since construction or since the last resetPeriodRefs; the integer division
        // truncates, so 2,500 ms gives 2.
        return (new Date().getTime() - this.mLastPeriodDate.getTime()) / 1000;
    }
    
    public Date getExpiredDate()
    {
        return mExpiredDate;
    }

    public boolean isExpired()
    {
        return this.mDTUtils.isBefore(this.mDTUtils.getCurrentTimeStamp(), this.mExpiredDateString);
    }

    /**
     * @return true if the toggle is defined, and the value is == 'true',
     * false in all other cases
     */
    public boolean isEnabled()
    {
        // Counted before the lock is taken and on every call, whatever the result.
        this.mTotalRefs.incrementAndGet();
        this.mPeriodRefs.incrementAndGet();
        this.readLock.lock(); 
        try
        {
            // A toggle whose value is "true" but that does not exist still reports false.
            boolean isEnabled = this.mToggleExist && ON.equals(this.mValue);
            if (oLog.isDebugEnabled())
            {
                oLog.debug(this.mKey + " is enabled? " + isEnabled);
            }
            return isEnabled;
        }
        finally
        {
            this.readLock.unlock();
        }
    }

    public boolean isEnabled(String operatorId, String accessGroup)
    {
        this.readLock.lock(); 
        try
        {
            // First we check the operator overrides
            Override override = this.mOperatorOverrides.get(StringUtils.concat(1, operatorId, ""));
            // Next we check the access group overrides
            if (null == override)
            {
                // The access-group override is consulted only when no operator override matched,
                // so an operator override wins even when the access group's value differs.
                override = this.mAccessGroupOverrides.get(StringUtils.concat(1, accessGroup, ""));
            }

            // Return the effective value
            if (null == override)
            {
                // With no override, falls back to the toggle's own value; isEnabled() takes the
                // read lock again, which the reentrant lock allows while this thread already holds
                // it.
                return this.isEnabled();
            }
            else
            {
                // Override hits are counted separately, and on this path the toggle's own counters
                // are not incremented.
                this.mTotalOverrideRefs.incrementAndGet();
                return override.isEnabled();
            }
        }
        finally
        {
            this.readLock.unlock();
        }
    }

    /**
     * Given another toggle definition, updates the current toggle with any new information
     * including the Date Expired, Toggle Value, and Overrides
     *
     * @param newToggleDefinition The new Toggle Definition to set oneself to
     */
    public void update(Toggle newToggleDefinition)
    {
        this.writeLock.lock();
        try
        {
            // Read up front so it can be compared with the current flag before that flag is
            // overwritten.
            boolean toggleExist = newToggleDefinition.doesToggleExist();

            this.mExpiredDate = newToggleDefinition.getExpiredDate();
            this.mExpiredDateString = this.mDTUtils.formatDateTimeStamp(this.mExpiredDate);
            // Becomes "true" only when the new definition both exists and has the value "true";
            // calling isEnabled on it also increments that definition's counters.
            this.mValue = newToggleDefinition.isEnabled() ? "true" : "false";
            // Changing Toggle Exist should reset the counters
            if(this.mToggleExist != toggleExist)
            {
                this.mToggleExist = toggleExist;
                // A change in existence, for example a toggle going from missing to existing,
                // restarts all three counts from zero; the period start date is left as it was.
                this.mTotalRefs.set(0);
                this.mPeriodRefs.set(0);
                this.mTotalOverrideRefs.set(0);
            }
            this.mToggleExist = newToggleDefinition.doesToggleExist();

            // Overrides are refreshed under the same write lock so that readers see the value and
            // the overrides change together; the nested addOverride calls take the reentrant write
            // lock again.
            this.updateOverrides(this.mOperatorOverrides, newToggleDefinition.getOperatorOverrides());
            this.updateOverrides(this.mAccessGroupOverrides, newToggleDefinition.getAccessGroupOverrides());
        }
        finally
        {
            this.writeLock.unlock();
        }
    }

    /**
     * Makes currentOverrides match newOverrides by key: it drops keys missing from the new map,
     * inserts new keys holding the other toggle's Override object itself, and updates existing
     * keys in place through addOverride.
     */
    private void updateOverrides(Map<String, Override> currentOverrides, Map<String, Override> newOverrides)
    {
        Iterator<Map.Entry<String, Override>> itr = currentOverrides.entrySet().iterator();

        Override override = null;
        Override newOverrideDefinition = null;
        Map.Entry<String, Override> pair = null;
        
        // Remove current overrides that no longer exist
        while(itr.hasNext())
        {
            pair = itr.next();
            // An entry whose new value is null counts as absent and is removed.
            if (null == newOverrides.get(pair.getKey()))
            {
                itr.remove();
            }
        }

        // Update or add the new overrides
        itr = newOverrides.entrySet().iterator();       
        pair = null;
        newOverrideDefinition = null;
        while(itr.hasNext())
        {
            pair = itr.next();
            override = currentOverrides.get(pair.getKey());
            newOverrideDefinition = pair.getValue();
            // If override doesn't exist, then we assign it the new override
            
            if (null == override)
            {
                // Stores the same Override instance that the new definition holds.
                currentOverrides.put(pair.getKey(), newOverrideDefinition);
            }
            // Otherwise, update the current override
            else
            {
                // addOverride finds the entry again by type and upper-cased name and sets value
                // and existence on the existing Override; an unrecognised type changes nothing.
                addOverride(newOverrideDefinition.getOverrideType(),
                            newOverrideDefinition.getName(),
                            newOverrideDefinition.getValue(),
                            newOverrideDefinition.doesToggleExist());
            }
        }
    }

    /**
     * Resets the counter that tracks the total times the toggle has been hit within a set period.
     * <p>
     * If mPeriodRefs is being used and needs to be reset, this method should be called.
     * </p>
     */
    public void resetPeriodRefs()
    {
    	// Only the period counter restarts; the total and override counts keep growing.
    	this.mPeriodRefs.set(0);
    	this.mLastPeriodDate = new Date();
    }

    public String getKey()
    {
        return this.mKey;
    }

    public static String getKey(String toggleType, String toggleName)
    {
        return StringUtils.concat(1, toggleType, delim, toggleName);
    }

    public static void validateKey(String toggleKey)
    {
        // The "!" is matched literally and trailing empty strings are dropped, so "A!B" passes,
        // "A!B!C" and "A!" fail, and "!B" passes with an empty type.
        String[] toggles = toggleKey.split(delim);
        if (toggles.length != 2)
        {
            throw new IllegalArgumentException("Toggle key must be split ToggleType" + delim + "ToggleName");
        }
    }

    public void setToggleValue(String value)
    {
        this.writeLock.lock();
        try
        {
            // Anything other than exactly "true", including null or "TRUE", is stored as "false".
            this.mValue = ON.equals(value) ? "true" : "false";
        }
        finally
        {
            this.writeLock.unlock();
        }
    }

    public void addOverride(String pxObjClass, String name, String value, boolean exists)
    {
        this.writeLock.lock();
        try
        {
            // Upper-casing makes names that differ only in case share one override entry; name
            // must be non-null.
            String key = name.toUpperCase();
            Override override = null;
            // pxObjClass selects the map; any other class leaves override null, and nothing is
            // added.
            boolean isOperatorOverride = "Data-Admin-Toggle-Operator".equals(pxObjClass);
            boolean isAccessGroupOverride = "Data-Admin-Toggle-AccessGroup".equals(pxObjClass);

            if (isOperatorOverride)
            {
                override = this.mOperatorOverrides.get(key);
            }
            else if (isAccessGroupOverride)
            {
                override = this.mAccessGroupOverrides.get(key);
            }

            // if null, add a new one

            if(null == override)
            {
                if(isOperatorOverride)
                {
                    override = new Override(this, this, "Data-Admin-Toggle-Operator", name, value, exists);
                    this.mOperatorOverrides.put(key, override);
                }
                else if(isAccessGroupOverride)
                {
                    override = new Override(this, this, "Data-Admin-Toggle-AccessGroup", name, value, exists);
                    this.mAccessGroupOverrides.put(key, override);
                }
            }
            // otherwise, update the value and existence
            else
            {
                // Updated in place, so a caller that got this Override from getOperatorOverrides
                // or getAccessGroupOverrides sees the new value.
                override.setToggleValue(value);
                override.setToggleExists(exists);
            }
        }
        finally
        {
            this.writeLock.unlock();
        }
    }

    public String toPrettyString()
    {
        return String.format("%s (%s) is %s. This toggle %s in the database and expires on %s. Related provided info: '%s'",
                             this.mName,
                             this.mToggleType,
                             "true".equals(this.mValue) ? "enabled" : "disabled",
                             this.mToggleExist ? "exists" : "does not exist",
                             this.mExpiredDateString,
                             this.mExtId == null ? "No information available" : this.mExtId);
    }
    
    public Map<String, Override> getOperatorOverrides()
    {
        this.readLock.lock();
        try
        {
            // Returns a read-only view that other toggles' update calls iterate as the new
            // override set.
            return Collections.unmodifiableMap(this.mOperatorOverrides);
        }
        finally
        {
            this.readLock.unlock();
        }
    }

    public Map<String, Override> getAccessGroupOverrides()
    {
        this.readLock.lock();
        try
        {
            return Collections.unmodifiableMap(this.mAccessGroupOverrides);
        }
        finally
        {
            this.readLock.unlock();
        }
    }


    /**
     * An operator's or access group's own value of this toggle (pxObjClass
     * Data-Admin-Toggle-Operator or Data-Admin-Toggle-AccessGroup); like the toggle, it is on
     * only when it exists and its value is "true".
     */
    protected static class Override
    {
        private final String mOverrideType;
        private final String mName;
        /**
         * Volatile so that isEnabled, which reads without the write lock, sees values set by
         * addOverride.
         */
        private volatile String mValue;
        private volatile boolean mToggleExist;

        /**
         * The two Toggle parameters are not stored; the value is normalised through
         * setToggleValue.
         */
        Override(Toggle outer, Toggle toggle, String overrideType, String name, String value, boolean exists)
        {
            this.mOverrideType = overrideType;
            this.mName = name;
            setToggleValue(value);
            this.mToggleExist = exists;
        }

        public String getOverrideType()
        {
            return this.mOverrideType;
        }

        public String getName()
        {
            return this.mName;
        }

        public String getValue()
        {
            return this.mValue;
        }

        public boolean doesToggleExist()
        {
            return this.mToggleExist;
        }

        public boolean isEnabled()
        {
            return this.mToggleExist && ON.equals(this.mValue);
        }

        void setToggleValue(String value)
        {
            // Stored as the toggle stores its own value: anything but "true" is "false".
            this.mValue = ON.equals(value) ? ON : OFF;
        }

        void setToggleExists(boolean exists)
        {
            this.mToggleExist = exists;
        }
    }
}
