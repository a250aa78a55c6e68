package com.lanritec.belvarex.exec.internal.basic.toggle;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.toggle.Toggle;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleDAO;
import com.lanritec.belvarex.exec.external.util.toggle.ToggleManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.concurrent.ConcurrentMap;

public class ToggleManagerImpl implements ToggleManager {

    private static final String VERSION = ModuleVersion.register("$Id: ToggleManagerImpl.java 207693 2016-08-11 23:17:59Z JordanSample $"); //$NON-NLS-1$
    private static final LogHelper oLog = new LogHelper(ToggleManagerImpl.class);

    /**
     * Number of references between usage reports; 100 when the setting is absent.
     */
    private final int mReferenceInterval;
    private final boolean mAlertsEnabled;
    private final ConcurrentMap<String, Toggle> mToggles;
    private ToggleDAO mToggleDAO;

    public ToggleManagerImpl(ToggleDAO toggleDAO) {
        // get the toggle data access object ready
        mToggleDAO = toggleDAO;
        // load existing toggles into the cache
        mToggles = mToggleDAO.loadAllToggles();

        mReferenceInterval = PREngineProvider.getExec().getSettings()
                .getAsInt("initialization/toggles/alerts/referenceInterval", 100);
        mAlertsEnabled = PREngineProvider.getExec().getSettings()
                .getAsBoolean("initialization/toggles/alerts/enable", false);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec
     * .belvarex.exec.external.util.toggle.ToggleManager.isEnabled(java.lang.
     * String, java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isEnabled(String toggleType, String toggleName, String operatorId,
            String accessGroup) {
        // The toggle is assumed to be OFF if it can't be found. We want to fail
        // gracefully, so we construct a fake toggle
        // and put it into the cache if a call with a toggle name that hasn't
        // been passed in the past
        // is referenced. If it doesn't exist in the cache, it certainly doesn't
        // exist in the database either.
        String toggleKey = Toggle.getKey(toggleType, toggleName);
        // An unknown toggle gets an off placeholder so later calls find it in the cache and
        // resolve to false without another database query.
        Toggle togglePlaceHolder = new Toggle(toggleType, toggleName, null, "false", false, null);

        // putIfAbsent keeps concurrent first calls on one shared instance; the one already cached
        // always wins.
        Toggle requestedToggle = mToggles.putIfAbsent(toggleKey, togglePlaceHolder);
        if (requestedToggle == null) {
            requestedToggle = togglePlaceHolder;
        }

        if (mAlertsEnabled) {

            // if the toggle doesn't exist
            if (!requestedToggle.doesToggleExist()) {
                oLog.warnForced(requestedToggle.getKey()
                        + " has been requested, however no Data-Admin-Toggle instance could be found, returning false");
                if (oLog.isDebugEnabled()) {
                    oLog.debug(Thread.currentThread().getStackTrace());
                }
                // With alerts enabled a missing toggle returns false at once; with alerts disabled
                // the placeholder's own value, also false, is returned.
                return false;
            }

            // if the toggle is expired
            if (requestedToggle.isExpired()) {
                oLog.warnForced(
                        requestedToggle.getKey() + " expired on " + requestedToggle.getExpiredDate()
                                + ". This toggle was expected to be removed by this date. "
                                + "The owner should be contacted to update/remove the toggle as appropriate. "
                                + "Usage and behavior of this toggle are unaffected.");
            }

            // report usage once the reference interval has been reached
            if (requestedToggle.getPeriodRefs() >= mReferenceInterval) {
                oLog.info(requestedToggle.getKey() + " was accessed " + mReferenceInterval
                        + " times in the past " + requestedToggle.getPeriodSecondsLength()
                        + " seconds and a total of " + requestedToggle.getTotalRefs()
                        + " times since system startup.");
                requestedToggle.resetPeriodRefs();
            }
        }

        return requestedToggle.isEnabled(operatorId, accessGroup);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.lanritec.belvarex.exec.external.util.toggle.ToggleManager#
     * loadToggle(java.lang.String, java.lang.String)
     */
    @Override
    public boolean loadToggle(String pzInsKey, String toggleKey) {
        boolean isToggleLoaded = true;
        Toggle toggle = mToggles.get(toggleKey);
        Toggle loadedToggle = mToggleDAO.loadToggle(toggleKey);

        // case when the toggle was removed
        if (null == loadedToggle) {
            isToggleLoaded = false;
            toggle = null;
            // A toggle deleted from the database is removed here, so a later isEnabled call
            // recreates it as an off placeholder.
            mToggles.remove(toggleKey);
        }

        // it already existed so simply update the toggle
        if (null != toggle && isToggleLoaded) {
            // Updating in place keeps the same Toggle instance that other threads may already
            // hold.
            toggle.update(loadedToggle);
        } // the toggle is new so load it completely
        else if (isToggleLoaded) {
            mToggles.put(toggleKey, loadedToggle);
        }
        return isToggleLoaded;
    }

}
