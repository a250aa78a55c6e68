/*
 * Runs one fixed search-install activity as an upgrade step. isReady gates the step on the
 * search-initialize capability being activated. execute builds a key map naming the activity's
 * class and activity name, then hands it to the public API of the thread obtained from the
 * supplier. Any exception from the activity is logged with the tracking id and rethrown as
 * FTSException; otherwise a success result is returned.
 */
package com.lanritec.platform.pegasearch.upgrade.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.CapabilityChecker;
import com.lanritec.belvarex.priv.search.nextgen.ExecutionResult;
import com.lanritec.belvarex.priv.search.nextgen.FTSException;
import com.lanritec.belvarex.priv.search.nextgen.SearchCapability;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.search.TrackingIdHolder;
import com.lanritec.platform.search.upgrade.UpgradeTask;

import java.util.function.Supplier;

import javax.inject.Inject;

/**
 * Upgrade task that runs the search install activity on the current thread.
 */
public class ESUpgradeTask implements UpgradeTask {
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ESUpgradeTask.class);

    private static final String ACTIVITY_NAME = "pzSearchInstall";
    private static final String CLASS_NAME = "Pega-Search-Install";

    /**
     * Read on each execute call rather than at construction, so the production default picks up
     * whichever thread is current when the task runs.
     */
    private final Supplier<PRThread> threadSupplier;
    private final CapabilityChecker capabilityChecker;


    @Inject
    public ESUpgradeTask(final CapabilityChecker capabilityChecker) {
        // Binds the production supplier to the thread container lookup; the package-private
        // constructor lets tests pass in a fixed thread instead.
        this(ThreadContainer::get, capabilityChecker);
    }

    @VisibleForTesting
    ESUpgradeTask(final Supplier<PRThread> threadSupplier, final CapabilityChecker capabilityChecker) {
        this.threadSupplier = threadSupplier;
        this.capabilityChecker = capabilityChecker;
    }


    @Override
    public boolean isReady() {
        return capabilityChecker.isActivated(SearchCapability.ES_INITIALIZE_SEARCH);
    }

    @Override
    public ExecutionResult execute(final TrackingIdHolder trackingIdHolder) {
        StringMap keyParams = new HashStringMap();
        keyParams.putString("pyClassName", CLASS_NAME);
        keyParams.putString("pyActivityName", ACTIVITY_NAME);

        try {
            threadSupplier.get()
                          .getPublicAPI()
                          .doActivity(keyParams, null, null);
        } catch (Exception e) {
            // A missing tracking id is logged as empty quotes, giving "[Track: '']", so the log
            // call still succeeds.
            oLog.error(new StringBuilder().append("[Indexer][Upgrade][Track: '")
                                          .append((String) trackingIdHolder.getTrackingId().orElse(""))
                                          .append("'] Cannot execute activity ")
                                          .append(ACTIVITY_NAME)
                                          .toString(),
                       e);
            // execute never returns a failed result, because every failure leaves through this
            // exception, so callers must catch it rather than inspect the return value.
            throw new FTSException("Exception during activity execution", e);
        }

        return ExecutionResult.success();
    }

    @Override
    public String getName() {
        // Class name and activity name joined by a dot, built from the same two constants that
        // execute sends.
        return CLASS_NAME + "." + ACTIVITY_NAME;
    }

}
