package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * POJO interface for invoking static functional-style rules
 */
public interface InvokableRuleContainer<T> extends VirtualRuleContainer {
    String VERSION = ModuleVersion.register("$Id:$");

    /**
     * Invoke this rule with the given parameters
     *
     * @param runtime the current runtime.
     * @param step    the current step page, as a ClipboardPage
     * @param params  the parameterized page for the table, as a PPage
     * @return the outcome
     */
    T invoke(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage step, ParameterPage params);

    /**
     * Any invokable container is executable unless an implementation overrides this default.
     */
    @Override
    default boolean isExecutable() {
        return true;
    }
}
