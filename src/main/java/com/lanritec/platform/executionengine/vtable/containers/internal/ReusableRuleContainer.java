/*
 * Keeps at most one idle generated instance per thread for reuse. borrowInstance takes the
 * thread's cached instance and clears the slot, then cleans the instance with the caller's tools.
 * If the slot is empty it asks the parent to build one. Both paths peek the class loader and count
 * PAL statistics. returnInstance cleans the instance with null tools and stores it in the thread's
 * slot.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.bootstrap.util.VicariousThreadLocal;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.runtime.FUAReusable;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.platform.executionengine.vtable.containers.ExecutableRuleContainer;

import java.lang.reflect.Constructor;

public class ReusableRuleContainer extends ExecutableRuleContainer {

    private static final String VERSION = ModuleVersion
            .register("$Id: ReusableRuleContainer.java 140377 2015-06-16 16:01:54Z DevUserOne $");
    /**
     * Holds the current thread's idle instance; it is null when none is cached or while the cached
     * one is on loan.
     */
    private final VicariousThreadLocal<FUAReusable> mPool = new VicariousThreadLocal<FUAReusable>();

    public ReusableRuleContainer(String aAspect,
                                 Constructor<GeneratedJava> aConstructor,
                                 PRClassLoader classLoaderForPeeking,
                                 PALStatisticFinder aStatsFinder) {
        super(aAspect, aConstructor, aStatsFinder, classLoaderForPeeking);
    }

    @Override
    public GeneratedJava borrowInstance(PegaAPI aTools) {
        FUAReusable instance = mPool.get();
        if (instance == null) {
            instance = (FUAReusable) super.borrowInstance(aTools, false);
        } else {
            // The slot is cleared first, so a nested borrow on the same thread gets a new instance
            // instead of this one.
            mPool.set(null);
            // Cleaned again with the real caller's tools, because returnInstance cleaned it with
            // null.
            instance.cleanForReuse(aTools);
            touchClassLoader(instance.getClass().getName());
        }

        if (prClassLoader != null) {
            prClassLoader.peekClass(instance.getClass().getName());
        }

        incrementPALStats(aTools, (GeneratedJava) instance);
        return (GeneratedJava) instance;
    }

    @Override
    public void returnInstance(GeneratedJava aInstance) {
        FUAReusable reusableInstance = (FUAReusable)aInstance;
        reusableInstance.cleanForReuse(null);
        // This overwrites the slot. After a nested borrow on one thread, whichever instance is
        // returned last is the one kept.
        mPool.set(reusableInstance);
    }

    @Override
    public int getEstimatedSize() {
        // Adds 80 to the parent's estimate to cover the per-thread pool field.
        return 80 + super.getEstimatedSize();
    }
}
