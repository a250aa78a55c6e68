package com.lanritec.platform.executionengine.vtable.rulespecificapi;

import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.platform.clipboard.property.Scalar;
import com.lanritec.platform.executionengine.vtable.containers.VirtualRuleContainer;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;

public interface RDEVirtualTableAPI
{
	public static final String VERSION = "$Id:$";
	
    /**
     * Return a {@link VirtualRuleContainer} for the given
     * {@link VirtualRuleKey}
     *
     * @param pCurrent
     *            - The current {@link IExecutable}
     * @param pExpressionKey
     *            - The key used for resolving the candidate
     * @param name
     *            - The name to resolve for
     * @param scalar
     *            - The clipboard scalar to resolve for
     */
    public VirtualRuleContainer resolveExpression(IExecutable pCurrent, VirtualRuleKey pExpressionKey, String name, Scalar scalar) throws FirstUseAssemblerException;
    
    /**
     * Only reports whether an expression resolves for the name, so unlike resolveExpression it
     * declares no FirstUseAssemblerException.
     */
    public boolean doesExpressionExist(IExecutable pCurrent, VirtualRuleKey pExpressionKey, String name, String ml);
    
}
