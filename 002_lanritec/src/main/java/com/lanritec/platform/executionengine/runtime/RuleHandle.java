package com.lanritec.platform.executionengine.runtime;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * A handle to a rule returned by a RuleHandleFactory.
 */
public interface RuleHandle {
    /**
     * The current version of this interface.
     */
    public final static String VERSION = ModuleVersion.register("$Id: RuleHandle.java 0 2019-10-10 14:59:57Z - $");

    /**
     * The copyright notice.
     */
    public final static String COPYRIGHT = "Copyright (c) 2018 Pegasystems Inc.";
}
