/*
 * A subclass of ExecutableRuleContainer that adds no behaviour of its own beyond a prefix on its
 * string form. Construction passes all arguments straight to the superclass.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;

import java.lang.reflect.Constructor;

/**
 * Container of a transient rule (one not resolved from the persistent rule base): every borrow
 * builds a new instance through the constructor, nothing is pooled or shared between callers.
 */
public class TransientRuleContainer extends ExecutableRuleContainer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public TransientRuleContainer(final String aAspect, final Constructor aConstructor,
            final PALStatisticFinder aStatsFinder, final PRClassLoader aLoader) {
        // The aspect, constructor, statistic finder and class loader are handled entirely by
        // ExecutableRuleContainer.
        super(aAspect, aConstructor, aStatsFinder, aLoader);
    }

    @Override
    public String toString() {
        // The prefix is joined to the superclass text with a semicolon. For example, if the
        // superclass prints X, this prints Transient;X.
        return "Transient;" + super.toString();
    }
}
