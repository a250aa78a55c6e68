package com.lanritec.belvarex.session.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;

/**
 * The methods and attributes for this class provide the functionality to determine whether background
 * processing penalties are currently being imposed
 */
public class BackgroundProcessingStatus implements com.lanritec.belvarex.session.external.async.IBackgroundProcessingStatus {

    private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
            .register("$Id: BackgroundProcessingStatus.java 16561 2011-11-02 14:00:45Z DevUserOne $");

    /**
     * Is processing free of a penalty period imposed by a critical failure?
     */
    private boolean mStatusGood = true;

    /**
     * Are we enabled?
     */
    private boolean mProcessingEnabled = true;

    /**
     * When did the current penalty period begin?
     */
    private long mBreakStartedAt = 0;

    /**
     * How long should the penalty break last (in seconds)?
     */
    private final int oBreakInterval = PREngineProvider.getExec().getSettings()
    		.getAsInt("initialization/backgroundtaskretrytime", 600);

    /**
     * Created during class initialization, so the retry interval is read from the engine settings
     * once, when the class is first loaded.
     */
    private static final com.lanritec.belvarex.session.external.async.IBackgroundProcessingStatus gInstance = new BackgroundProcessingStatus();

    /**
     * Retrieve a handle to the one instance of this object
     */
    static public final com.lanritec.belvarex.session.external.async.IBackgroundProcessingStatus getInstance() {
        return gInstance;
    }

    /**
     * Enables or disables background processing
     *
     * @param aValue status to set
     * @return status prior to this change
     */
    public boolean setEnabled(boolean aValue){
        // The warning is logged only when processing actually turns off, so a repeated disable
        // does not log again.
        if (!aValue && mProcessingEnabled) {
            Agent.oLog.warnForced(
                "Disabling Background Processing!"
            );
        }

        if (aValue && !mProcessingEnabled) {
            Agent.oLog.infoForced(
                "Enabling Background Processing."
            );
        }

        // This method is not synchronized, unlike the status checks; the old value is read and
        // replaced in two separate steps.
        boolean old = mProcessingEnabled;
        mProcessingEnabled = aValue;
        return old;
    }

    /**
     * Returns whether or not background execution is able to occur, doing some "bookkeeping" on penalties
     * in the process
     *
     * @return Good status
     */
    synchronized public boolean isStatusGood(){
        // Being disabled overrides any penalty state: while disabled, this returns false without
        // updating the break or purging connections.
        if (!mProcessingEnabled) {
            return false;
        }

        /**
         * We are enabled; try to keep this brief.
         */
        if (!mStatusGood) {
            /**
             * We're not in Good status; have we penalized enough?
             */
            long lCurrentTime = System.currentTimeMillis();
            // The break has ended only once more than oBreakInterval seconds have passed since it
            // started; with the default of 600, a break begun at time T ends on the first check
            // after T + 600000 ms.
            if ((mBreakStartedAt + (oBreakInterval * 1000)) < lCurrentTime) {
                /**
                 * Yes! Reset the penalty, giving background processing another go around.
                 * However, we also need to purge database connections out so we get new ones (not point giving them another
                 * go around if we're simply going to fail again on the old ones)
                 */
                com.lanritec.belvarex.data.external.access.ConnectionManager cmHandle = null;
                try {
                    cmHandle = com.lanritec.belvarex.common.PREngineProvider.getData().getConnectionManager();
                } catch (com.lanritec.belvarex.pub.database.DatabaseException dbEx) {
                    Agent.oLog.warnForced(
                        "Unable to purge database connections; additional tracebacks may occur",
                        dbEx
                    );
                }

                // A null handle means the lookup failed; the status is still reset below, so the
                // retry goes ahead on the old connections.
                if (cmHandle != null) {
                    java.util.ArrayList alNames = cmHandle.getDatabaseNames();

                    for (int i = 0; i < alNames.size(); i++) {
                        String sName = (String)alNames.get(i);
                        cmHandle.removeConnectionsForDB(sName);
                    }
                } else {
                    Agent.oLog.warnForced(
                        "Unable to clear existing database connections"
                    );
                }

                Agent.oLog.warnForced(
                    "Background processing execution will now be attempted again."
                );

                // Reset only after the purge attempt, so the next caller in the retry works
                // against freshly opened connections where the purge succeeded.
                mStatusGood = true;
            }
        }

        return mStatusGood;
    }

    /**
     * Places a penalty on background processing (if one hasn't yet been placed)
     */
    synchronized public void invokePeriodBreak() {
        // A repeated failure during an active break neither restarts the timer nor logs again; the
        // break always runs from the first failure.
        if (mStatusGood) {
            mStatusGood = false;
            mBreakStartedAt = System.currentTimeMillis();
            Agent.oLog.warnForced(
                "Unable to perform background processing due to a critical failure; there will be no attempts to execute processing for the next "+
                oBreakInterval+
                " seconds."
            );
        }
    }

}
