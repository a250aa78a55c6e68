package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.integration.config.internal.util.RuleSaver;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * This class creates/updates Rule-Connect-SAP* rules
 */
public class RuleGeneratorSAP extends RuleGeneratorSOAP
{
    private static final String VERSION = ModuleVersion.register("$Id: RuleGeneratorSAP.java 162539 2015-11-10 09:02:39Z DevUserB $");

    public RuleGeneratorSAP(RuleSaver aRuleSaver)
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
        return "SAP";
    }

    @Override
    public String getConnectorClass()
    {
        return "Rule-Connect-SAP";
    }

    /**
     * Generate the data source based on the template given.
     * 
     * @param aTemplate the page containing the data for the new data source.
     * @return the new data source.
     */
    @Override
    public ClipboardPage createTemplateConnectorRule( ClipboardPage aTemplate )
    {
        // Let the SOAP base build the rule page first; the SAP connection settings are then added
        // onto that page.
        ClipboardPage connPage = super.createTemplateConnectorRule(aTemplate);
        // Precondition: aTemplate must carry a pyConnectSAPTemplate page holding the SAP
        // connection details.
        ClipboardPage sapConnectorDetails = aTemplate.getProperty("pyConnectSAPTemplate").getPageValue();
        // Most names are copied as they are, but pySAPRouter becomes pyRouter and
        // pySAPAuthenticationProfile becomes pySAPAuthProfile.
        connPage.putString( "pyRouter",  sapConnectorDetails.getString("pySAPRouter") );
        connPage.putString( "pySystemID",sapConnectorDetails.getString("pySystemID") );
        connPage.putString( "pyServer",  sapConnectorDetails.getString("pyServer") );
        connPage.putString( "pyClientNumber",  sapConnectorDetails.getString("pyClientNumber") );
        connPage.putString( "pyLanguage",sapConnectorDetails.getString("pyLanguage") );
        connPage.putString( "pySystemNumber",  sapConnectorDetails.getString("pySystemNumber") );
        connPage.putString( "pySAPAuthProfile",  sapConnectorDetails.getString("pySAPAuthenticationProfile") );
        return connPage;
    }
}
