/*
 * Declares the factory methods that build virtual rule containers from an aspect name. Only
 * createExecutableContainer takes an implementing class, a key state token, a force flag and a
 * candidate, and only it may throw checked exceptions.
 */
package com.lanritec.platform.executionengine.vtable.containers;

import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyStateToken;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Interface giving access to various methods for building instances.
 */
public interface RuleContainerFactory {

    /**
     * Callers must handle any Exception raised while building the executable container.
     */
    public VirtualRuleContainer createExecutableContainer(final String aspect,
            Class<? extends GeneratedJava> instanceClass, final VirtualRuleKeyStateToken keyStateToken,
            boolean forceAssembly, final VirtualTableCandidate candidate) throws Exception;

    public VirtualRuleContainer createAspectContainer(final String aAspect);

    public VirtualRuleContainer createForcedAssemblyContainer(final String aAspect);

    /**
     * Takes a package and a class name in addition to the aspect.
     */
    public VirtualRuleContainer createClassNameContainer(final String aAspect, final String aPackage, final String aClassName);
}
