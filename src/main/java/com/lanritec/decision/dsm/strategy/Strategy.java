package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.Activity;

import java.util.Set;

/**
 * A strategy rule runs as an activity and also decides whether its results are written to
 * interaction history.
 */
public interface Strategy extends Activity {

    public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: Strategy.java 0 2019-10-10 14:59:39Z - $");

    /**
     * @return true if interaction history saving is enabled for this strategy
     */
    boolean interactionHistoryEnabled();

    /**
     * Returns the interaction history parameters for the given parameters.
     * @param parameters the parameters to process
     */
    Set getInteractionHistoryParameters(Set parameters);

}
