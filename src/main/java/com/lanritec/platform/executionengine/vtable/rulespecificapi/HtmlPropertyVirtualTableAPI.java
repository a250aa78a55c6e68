/*
 * Declares one operation that takes an executable, a virtual rule key, assembly parameters and an
 * assembly handler, and may throw FirstUseAssemblerException; what invalidation does is left to
 * implementations.
 */
package com.lanritec.platform.executionengine.vtable.rulespecificapi;

import com.lanritec.belvarex.priv.generator.AssemblyParameters;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.asm.AssemblyHandler;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

public interface HtmlPropertyVirtualTableAPI
{
    void invalidateContainer(IExecutable aDAO, VirtualRuleKey aProp, AssemblyParameters aParams, AssemblyHandler aHandler) throws FirstUseAssemblerException;
}
