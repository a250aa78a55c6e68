/*
 * Holds one rule object that every caller shares: borrowing hands it out, returning does nothing,
 * and invoke calls its main method directly. Each invoke first counts the rule as used and as
 * executed in the thread's PAL statistics, then touches the class loader. The container is always
 * executable, upgrade keeps it as it is, and its behavior is ALWAYS_EXECUTES_SAME_CLASS. Equality
 * and hashing extend the parent's with the instance's class name.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Rule;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.AspectOnlyRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.InvokableRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

public class SingletonRuleContainer<T> extends AspectOnlyRuleContainer implements InvokableRuleContainer {
    private static final String VERSION = ModuleVersion.register("$Id:$");

    /**
     * The single object returned by every borrow and run by every invoke; it is never replaced.
     */
    private final Rule<T> instance;
    private final PALStatisticFinder mStatsFinder;

    public SingletonRuleContainer(Rule ruleInstance, String aspect, PALStatisticFinder aStatsFinder, PRClassLoader loader) {
        super(aspect, loader);
        this.instance = ruleInstance;
        this.mStatsFinder = aStatsFinder;
    }

    @Override
    public T invoke(final com.lanritec.platform.executionengine.runtime.Runtime runtime, final ClipboardPage step, final ParameterPage params) {
        // Statistics are counted before main runs, so a call that throws is still counted.
        incrementPALStats(runtime);
        touchClassLoader(getInstanceClassName());
        return instance.main(runtime, step, params);

    }

    public String toString() {
        return "InstanceClassName:" + getInstanceClassName() + " " + super.toString();
    }

    public int hashCode() {
        // Consistent with equals, which also requires matching class names on top of the parent's
        // equality.
        return getInstanceClassName().hashCode() + super.hashCode();
    }

    public boolean equals(Object aObj) {
        // For example, if the parent says equal but the other object is not a
        // SingletonRuleContainer, the result is false. Two singletons whose instances have
        // different class names are also unequal.
        boolean result = super.equals(aObj);
        if (result) {
            if (aObj instanceof SingletonRuleContainer) {
                String myClass = this.getInstanceClassName();
                String theirClass = ((SingletonRuleContainer)aObj).getInstanceClassName();
                if (!myClass.equals(theirClass)) {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean isExecutable() {
        // There is no state token, so this container never stops being executable.
        return true;
    }

    @Override
    public VirtualRuleContainer upgrade(IPRThread aOnThread, VirtualTableCandidate aCandidate, AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // There is nothing to reload for a fixed instance, so the same container stays in use.
        return this;
    }

    @Override
    public String getInstanceClassName() {
        return instance.getClass().getName();
    }

    @Override
    public int getEstimatedSize() {
        // Adds 24 for the instance and statistics-finder fields.
        return 24 + super.getEstimatedSize();
    }

    @Override
    public Behavior getBehavior() {
        return Behavior.ALWAYS_EXECUTES_SAME_CLASS;
    }

    /**
     * Intentionally empty: the shared instance never leaves ownership of this container, so there
     * is nothing to pool.
     */
    @Override
    public void returnInstance(GeneratedJava aInstance) {
    }

    @Override
    public GeneratedJava borrowInstance(PegaAPI aTools) {
        // The class loader is touched on every borrow, just as in invoke, and the same object
        // comes back each time.
        touchClassLoader(getInstanceClassName());
        return (GeneratedJava)instance;
    }

    @Override
    public Class<? extends GeneratedJava> getInstanceClass() {
        // Unchecked cast: it relies on the rule class also being a GeneratedJava, as
        // borrowInstance assumes.
        return (Class<? extends GeneratedJava>)instance.getClass();
    }

    private void incrementPALStats(com.lanritec.platform.executionengine.runtime.Runtime runtime) {
        // A null runtime skips counting entirely; invoke still calls main with it.
        if (runtime != null) {
            IPAL pal = (IPAL) runtime.getTools().getThread().getPAL();
            // Each counted invoke adds one to rules used and one to rules executed.
            PALCount rulesUsed = (PALCount) pal.getStatVal(mStatsFinder.getRulesUsed());
            rulesUsed.increment();

            PALCount rulesExecuted = (PALCount) pal.getStatVal(mStatsFinder.getRulesExecuted());
            rulesExecuted.increment();
        }
    }
}
