package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;

/**
 * Model class which represent a functional specification for models.
 */
public interface ModelContainer {
    String VERSION = "$Id:$";

    /**
     * Gets the information necessary to efficiently create a trace for the given rule version.
     *
     * @param thisThread the current runtime
     * @return the appropriate information
     */
    RuleTraceInfo getTraceInfoForUnqualifiedVersion(com.lanritec.platform.executionengine.runtime.Runtime thisThread);

    /**
     * Determines whether the superclass model should also be executed.
     *
     * @param aTools the tools to utilize to lookup the business logic currently in scope on the owning thread.
     * @return true/false flag indicating if the model should be executed on top of the "current" instance execution.
     */
    default boolean isCallSuperClassModelEnabled(final PegaAPI aTools) {
        // By default the superclass model is never run in addition to the current one.
        return false;
    }


}
