package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * This class creates/updates Rule-Connect-dotNet* rules
 */
public class RuleGeneratorDotNet extends RuleGeneratorSOAP
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorDotNet.java 135276 2015-05-06 16:02:11Z DevUserA $");

    /**
     * Only the two names below differ from RuleGeneratorSOAP; all rule generation is inherited
     * unchanged.
     */
    public RuleGeneratorDotNet(RuleSaver aRuleSaver)
    {
        super(aRuleSaver);
    }

    /**
     * Get the type of connection this generator is for.
     * This describes the type of external system these data sources will talk to.
     */
    @Override
    public String getConnectionType()
    {
        // Type and class are the same string here, unlike the SAP generator, whose type is just
        // SAP.
        return "Rule-Connect-dotNet";
    }

    @Override
    public String getConnectorClass()
    {
        return "Rule-Connect-dotNet";
    }
}
