/*
 * Keeps an in-memory map of toggles, filled once from the DAO at construction and then refreshed
 * one key at a time through loadToggle. isEnabled answers from that map and caches a placeholder
 * set to "false" for unknown keys. When alerts are switched on in the settings, it also warns
 * about missing or expired toggles and logs usage counts. Entries are added and removed with
 * ConcurrentMap calls, since all callers share the map.
 */
package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.toggle.Toggle;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentMap;

/**
 * This class implements Toggle Manager interface and performs the task of keeping the internal toggles cache up to date with the database. 
 * 
 */
public class ToggleManagerImpl implements ToggleManager
{
    public static final String VERSION = ModuleVersion.register("$Id: ToggleManagerImpl.java 0 2019-10-10 14:58:59Z - $");
    public static final String COPYRIGHT = "Copyright (c) 2016 Example Corp.";

    /**
     * initialize local project logging
     */
    private static final LogHelper oLog = new LogHelper(ToggleManagerImpl.class);

    private final int mReferenceInterval;
    private final boolean mAlertsEnabled;

    /**
     * Local hash map objects to manage toggles and DAO objects
     */
    private final ConcurrentMap<String, Toggle> mToggles;
    private ToggleDAO mToggleDAO;

    public ToggleManagerImpl(ToggleDAO toggleDAO)
    {
        mToggleDAO = toggleDAO;
        mToggles = mToggleDAO.loadAllToggles();
        // Both settings are read once at construction; the defaults are a 100-reference interval
        // and alerts off.
        mReferenceInterval = PREngineProvider.getExec().getSettings().getAsInt("initialization/toggles/alerts/referenceInterval", 100);
        mAlertsEnabled = PREngineProvider.getExec().getSettings().getAsBoolean("initialization/toggles/alerts/enable", false);
    }

    @Override
    public boolean isEnabled(String toggleType, String toggleName, String operatorId, String accessGroup)
    {

        String toggleKey = Toggle.getKey(toggleType, toggleName);
        // A placeholder is built on every call but stored only when the key is absent. putIfAbsent
        // returns the earlier value, so concurrent first requests all end up using one instance.
        Toggle togglePlaceHolder = new Toggle(toggleType, toggleName, null, "false", false, null);
        Toggle requestedToggle = mToggles.putIfAbsent(toggleKey, togglePlaceHolder);

        if(requestedToggle==null)
        {
            requestedToggle = togglePlaceHolder;
        }

        if(mAlertsEnabled)
        {
            // With alerts on, a key with no database record returns false here and skips the
            // Toggle's own evaluation; with alerts off, the placeholder's isEnabled decides.
            if(!requestedToggle.doesToggleExist())
            {
                oLog.warnForced(requestedToggle.getKey() + " has been requested, however no Data-Admin-Toggle instance could be found, returning false");
                if(oLog.isDebugEnabled())
                {
                    oLog.debug(Thread.currentThread().getStackTrace());
                }
                return false;
            }

            if(requestedToggle.isExpired())
            {
                oLog.warnForced(requestedToggle.getKey() + " expired on " + requestedToggle.getExpiredDate() + ". This toggle was expected to be removed by this date. " +
                        "The owner should be contacted to update/remove the toggle as appropriate. Usage and behavior of this toggle are unaffected.");
            }

            // Example with the default of 100: once the toggle's period count reaches 100, the
            // counts are logged and the period count starts over.
            if(requestedToggle.getPeriodRefs() >= mReferenceInterval)
            {
                oLog.info(requestedToggle.getKey() + " was accessed " + mReferenceInterval + " times in the past " + requestedToggle.getPeriodSecondsLength()
                        + " seconds and a total of " + requestedToggle.getTotalRefs() + " times since system startup.");
                requestedToggle.resetPeriodRefs();
            }
        }

        return requestedToggle.isEnabled(operatorId, accessGroup);
    }

    @Override
    public boolean loadToggle(String pzInsKey, String toggleKey)
    {
        boolean isToggleLoaded = true;
        Toggle toggle = mToggles.get(toggleKey);
        // Reads the single toggle from the database, without the ToggleOverride property values
        // that the full load applies.
        Toggle loadedToggle = mToggleDAO.loadToggle(toggleKey);

        if(null == loadedToggle)
        {
            isToggleLoaded = false;
            toggle = null;
            mToggles.remove(toggleKey);  // the next request caches a placeholder again
        }
        // An already cached toggle is updated in place rather than replaced; a key that is not yet
        // cached gets the loaded toggle.
        if(null != toggle && isToggleLoaded)
        {       
            toggle.update(loadedToggle);
        }
        else if(isToggleLoaded)
        {
            mToggles.put(toggleKey, loadedToggle);
        }
        
        return isToggleLoaded;
    }
    
    
}
