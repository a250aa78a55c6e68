/*
 * Implements ExternalRuleExecutor by passing the keys, the step page and the parameters straight
 * to the PublicAPI of the current thread's ThreadContainer. It holds no state, so one instance can
 * serve any caller.
 */
package com.lanritec.decision.dsm.strategy;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

public final class SimpleExternalRuleExecutor implements ExternalRuleExecutor {

    public static final String COPYRIGHT = "Copyright (c) 2013  Pegasystems Inc.";

    public static final String VERSION = ModuleVersion.register("$Id: SimpleExternalRuleExecutor.java 0 2019-10-10 14:59:39Z - $");

    @Override
    public void doAction(StringMap keys, ClipboardPage stepPage, ParameterPage params) {
        ThreadContainer.get().getPublicAPI().doAction(keys, stepPage, params);
    }

}
