package com.lanritec.platform.executionengine.vtable.rulespecificapi;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

import java.util.Set;

public interface ModelVirtualTableAPI
{
	public static final String COPYRIGHT = "Copyright (c) 2019  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id:$");
	
    /**
     * Return the set of {@link VirtualRuleContainer}s for the given
     * {@link VirtualRuleKey}
     *
     * @param pCurrent
     *            - The current {@link IExecutable}
     * @param pModelKey
     *            - The key used for resolving the candidates
     * @param contextObject
     *            - The context object
     * @param appliesToClass
     *            - This contains the applies to class  
     */
    public Set<VirtualRuleContainer> resolveMultipleContainer(IExecutable pCurrent, VirtualRuleKey pModelKey, StringMap contextObject, String appliesToClass) throws FirstUseAssemblerException;
}
