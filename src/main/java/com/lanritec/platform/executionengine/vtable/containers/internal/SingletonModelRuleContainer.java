/*
 * A singleton container whose shared rule object is a data transform. Each method borrows that
 * shared instance with null tools and reads one value from it. The singleton borrow only touches
 * the class loader and hands back the same object, so nothing is returned afterwards.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.platform.coreassemblers.datatransform.AbstractDataTransform;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.vtable.containers.ModelContainer;

public class SingletonModelRuleContainer extends SingletonRuleContainer<Object> implements ModelContainer {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    public SingletonModelRuleContainer(Rule ruleInstance, String aspect, PALStatisticFinder aStatsFinder, PRClassLoader loader) {
        super(ruleInstance, aspect, aStatsFinder, loader);
    }
    
    /**
     * aTools is not used. The cast fails if the shared rule is not an AbstractDataTransform.
     */
    public boolean isCallSuperClassModelEnabled(PegaAPI aTools) {
        AbstractDataTransform dataTransform = (AbstractDataTransform)this.borrowInstance(null);
        return dataTransform.isCallSuperClassModelEnabled();
    }

    /**
     * runtime is not used; the trace info comes straight from the shared data transform instance.
     */
    public RuleTraceInfo getTraceInfoForUnqualifiedVersion(com.lanritec.platform.executionengine.runtime.Runtime runtime) {
        AbstractDataTransform dataTransform = (AbstractDataTransform)this.borrowInstance(null);
        return dataTransform.getRuleTraceInfo();
    }
}
