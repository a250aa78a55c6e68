package com.lanritec.platform.executionengine.vtable.dao.query;

import com.lanritec.platform.executionengine.vtable.VirtualTableConfig;
import com.lanritec.platform.executionengine.vtable.dao.VirtualTableDbTableLocator;

/**
 * Interface for factory for creating {@link RuleSpecificQueryTemplate} instances
 * for rule types.
 * 
 */
@Deprecated
public interface RuleSpecificQueryFactory
{
    /**
     * Returns a {@link RuleSpecificQueryTemplate} for the specified rule type
     * key
     * 
     * @param aRuleTypeKey
     * @param aIsSearchFetch
     * @param aQueryAnalyzer
     * @param aTableLocator
     * @return a concrete instance for a rule type
     */
    RuleSpecificQueryTemplate getConcreteQuery(String aRuleTypeKey, boolean aIsSearchFetch,
            VirtualTableConfig aQueryAnalyzer, VirtualTableDbTableLocator aTableLocator);
}
