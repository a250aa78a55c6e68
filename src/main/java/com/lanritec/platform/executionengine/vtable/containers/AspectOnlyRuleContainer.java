package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.PRClassLoader;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Implementation of a VirtualRuleContainer interface which has an Aspect but nothing else.
 */
public class AspectOnlyRuleContainer implements VirtualRuleContainer {

    private static final String VERSION = ModuleVersion.register(
            "$Id: AspectOnlyRuleContainer.java 96446 2014-07-03 16:08:38Z ChrisHolt $");

    /**
     * Original key of this container.
     */
    private final String mAspect;

    /**
     * Keyed by aspect name; no shown method reads or writes this map.
     */
    private static final ConcurrentMap<String, AspectOnlyRuleContainer> oEmptyContainerCache =
            new ConcurrentHashMap<>(12);


    /**
     * Basic constructor, given an aspect name.
     *
     * @param aAspect the aspect name of this container.
     */
    public AspectOnlyRuleContainer(final String aAspect) {
        this.mAspect = aAspect;
    }

    /**
     * The loader given here is used by touchClassLoader; a null loader is replaced lazily on first
     * touch.
     */
    public AspectOnlyRuleContainer(final String aAspect, final PRClassLoader loader) {
        this(aAspect);
        this.prClassLoader = loader;
    }

    @Override
    public void returnInstance(final GeneratedJava aInstance) {
        // Nothing to do here as we are only an aspect, and NOT an instance.
    }

    /**
     * An aspect-only container has no constructor, so callers get null and must upgrade before
     * executing.
     */
    @Override
    public GeneratedJava borrowInstance(final PegaAPI aTools) {
        return null;
    }

    @Override
    public Class<? extends GeneratedJava> getInstanceClass() {
        return null;
    }

    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public String getAspect() {
        return this.mAspect;
    }

    @Override
    public String toString() {
        return "Aspect:" + this.mAspect;
    }

    @Override
    public VirtualRuleContainer upgrade(final IPRThread aOnThread, final VirtualTableCandidate aCandidate,
                                        final AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // Resolution is delegated to the handler by aspect name; the result replaces this
        // container.
        return aUsingHandler.lookupForAspect(aOnThread, aCandidate, this.mAspect);
    }

    /**
     * Equality and hash use only the aspect, so two aspect-only containers with the same aspect
     * are interchangeable.
     */
    @Override
    public int hashCode() {
        return this.mAspect.hashCode();
    }

    @Override
    public boolean equals(final Object aObj) {
        boolean result = false;
        if (aObj instanceof AspectOnlyRuleContainer) {
            result = this.mAspect.equals(((AspectOnlyRuleContainer) aObj).mAspect);
        }
        return result;
    }

    @Override
    public String getInstanceClassName() {
        return null;
    }

    protected PRClassLoader prClassLoader;

    /**
     * Makes sure that the class loader touches the class that this rule is associated with.
     *
     */
    protected void touchClassLoader(final String className) {
        // Falls back to the engine-wide generator's loader when none was supplied at construction.
        if (null == this.prClassLoader) {
            this.prClassLoader = PREngineProvider.getGen().getPRClassLoader();
        }
        this.prClassLoader.doTouch(className);
    }

    /**
     * Size guesstimate of this container.
     * 
     * @return the number of bytes.
     */
    @Override
    public int getEstimatedSize() {
        // The plain aspect-only container counts as zero bytes; any subclass starts from 4, so
        // ExecutableRuleContainer reports 4 + 4 = 8.
        return this.getClass().equals(AspectOnlyRuleContainer.class) ? 0 : 4;
    }

    @Override
    public VirtualRuleContainer.Behavior getBehavior() {
        return VirtualRuleContainer.Behavior.NOT_EXECUTABLE;
    }

}
