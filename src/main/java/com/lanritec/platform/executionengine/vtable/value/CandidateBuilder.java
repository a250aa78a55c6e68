/*
 * Deprecated functional contract that turns one cache row, read through a
 * VirtualTableCacheDataAccessor, into a VirtualTableCandidate. CacheDataToCandidateMapper gets one
 * per new key from RuleSpecificCandidateBuilderFactory, chosen by the row's instance class, and
 * calls its single method with the configuration and collaborators the candidate needs.
 */
package com.lanritec.platform.executionengine.vtable.value;

import com.lanritec.belvarex.data.external.access.InstanceNameAPI;
import com.lanritec.belvarex.data.external.dictionary.ClassMap;
import com.lanritec.belvarex.generation.external.PRGenProviderForModules;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.asm.ClassNameGeneratorFactory;
import com.lanritec.platform.executionengine.vtable.containers.RuleContainerFactory;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableCacheDataAccessor;
import com.lanritec.platform.executionengine.vtable.ruleres.VirtualTableCandidate;

/**
 * Used to build up a VirtualTableCandidate instance from the contents of a VirtualTableCacheDataAccessor.
 *
 */
@FunctionalInterface @Deprecated
public interface CandidateBuilder {
    /**
     * Any exception thrown here makes the mapper log the row and skip it, with no candidate stored
     * for that key.
     */
    VirtualTableCandidate createCandidate(VirtualTableCacheDataAccessor dataAccessor, VirtualTableConfig config,
            IPRThread thread, RuleContainerFactory containerFactory, boolean forceAssembly, ClassNameGeneratorFactory classNameGeneratorFactory,
            PRGenProviderForModules genProvider, ClassMap classMap, InstanceNameAPI instanceNameProvider) throws Exception;
}
