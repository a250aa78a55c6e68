/*
 * Deprecated lookup that picks a CandidateBuilder from an instance class name and the table
 * configuration.
 */
package com.lanritec.platform.executionengine.vtable.value;

import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;

@Deprecated public interface RuleSpecificCandidateBuilderFactory
{
    CandidateBuilder getCandidateBuilder(String p_sInsClass, VirtualTableConfig config) throws Exception;
}
