/*
 * Holds only an aspect name and, when upgraded, asks the assembly handler to assemble that aspect,
 * where the base container instead asks it to look the aspect up.
 */
package com.lanritec.platform.executionengine.vtable.containers.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.containers.AspectOnlyRuleContainer;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Implements a leaf node which overrides the upgrade operation to force assemble the aspect.
 */
public class ForceAssemblyRuleContainer extends AspectOnlyRuleContainer {

    private static final String VERSION = ModuleVersion.register(
            "$Id: ForceAssemblyRuleContainer.java 207693 2016-08-11 23:17:59Z RobinYates $");
    
    /**
     * Constructor for this instance
     * 
     * @param aAspect the aspect to assemble.
     */
    public ForceAssemblyRuleContainer(final String aAspect) {
        // Equality and hashing are inherited, so this container equals an AspectOnlyRuleContainer
        // with the same aspect; its size estimate is 4 because it is a subclass.
        super(aAspect);
    }

    @Override
    public VirtualRuleContainer upgrade(final IPRThread aOnThread, final VirtualTableCandidate aCandidate,
            final AssemblyHandler aUsingHandler) throws FirstUseAssemblerException {
        // Calls assembleForAspect with false as the final argument, rather than lookupForAspect.
        return aUsingHandler.assembleForAspect(aOnThread, aCandidate, this.getAspect(), false);
    }
}
