package com.lanritec.belvarex.integration.config.internal.mapping;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

/**
 * Interface to the various specialized Classes that generate Data Sources for specific Connector Types.
 * For example:
 * RuleGeneratorSAP generates data sources that talk to a SAP system.
 * RuleGeneratorSOAP generates data sources that talk to an external SOAP server.
 */
public interface ConnectorGenerator
{
    /**
     * Unlike the two settings below, this is not a compile-time constant, so it is set and
     * registered only when the interface is initialized.
     */
    public static final String VERSION = ModuleVersion.register("$Id: ConnectorGenerator.java 84507 2014-03-19 17:35:23Z DevUserA $");
    
    /**
     * Both settings are compile-time constants and get copied into callers when those are
     * compiled, so changing a value means recompiling every user.
     */
    public static final String SETTING_CONNECTORCLASS = "pyConnectorClass";
    public static final String SETTING_CONNECTOR_DEFAULT_CLASS = "Data-";


    /**
     * Generate the data source based on the template given.
     * 
     * @param aTemplate the page containing the data for the new data source.
     */
    public ClipboardPage createTemplateConnectorRule( ClipboardPage aTemplate );

    /**
     * Get the type of connection this generator is for.
     * This describes the type of external system these data sources will talk to.
     */
    public String getConnectionType();
    
    /**
     * Get the name of the class this generator builds data sources for.
     * This describes the way in which the data sources will be executed.
     */
    public String getConnectorClass();
}
