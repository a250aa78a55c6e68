package com.lanritec.belvarex.integration.config.internal.connect;

import com.lanritec.belvarex.integration.config.internal.ConnectivityTester;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.services.ConnectorException;

import java.util.Map;

/**
 * A connector that can be invoked and tested for connectivity.
 */
public interface Connector extends ConnectivityTester
{
    static final String VERSION = ModuleVersion.register(
            "$Id: Connector.java 203396 2016-07-13 21:16:00Z SamRivera $");

    /**
     * Runs the connector against the given page with caller parameters; failures surface as
     * ConnectorException.
     */
    ClipboardPage invoke(ClipboardPage aPage, Map<String, Object> aParams) throws ConnectorException;

    
    /**
     * Names the rule class this implementation serves; used as the ancestor in class validity
     * checks.
     */
    String getPegaConnectorClass();
    
    /**
     * This Exception is thrown when there is an error setting up the SSL connection.
     */
    final public static class SSLSetupException extends ConnectorException
    {
        private static final long serialVersionUID = 1L;
        public SSLSetupException(String aMsg)
        {
            super(aMsg);
        } 
        
        public SSLSetupException(String aMsg, Throwable aCause)
        {
            super(aMsg,aCause);
        } 
        
    }
   
}
