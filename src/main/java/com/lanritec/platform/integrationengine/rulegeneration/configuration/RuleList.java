/*
 * Built once per request from the PublicAPI tools and a RuleSaver; addRule takes RuleName values
 * and getRuleList is typed to return the IProcessingRule steps for that request.
 */
package com.lanritec.platform.integrationengine.rulegeneration.configuration;

import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;

/**
 * The processing rules of one rule generation request, which save through the request's rule
 * saver. The processing rules were not shipped.
 */
public class RuleList
{
    public RuleList(PublicAPI tools, RuleSaver ruleSaver)
    {
    }

    public void addRule(RuleName aRuleName)
    {
        throw new UnsupportedOperationException("RuleList.addRule: not shipped");
    }

    public List<IProcessingRule> getRuleList()
    {
        throw new UnsupportedOperationException("RuleList.getRuleList: not shipped");
    }
}
