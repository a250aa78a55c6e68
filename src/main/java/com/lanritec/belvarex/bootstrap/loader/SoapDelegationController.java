/*
 * Edits the given Properties in place; nothing happens until processSoapClassOverrides is called,
 * and then only when enabled at construction.
 */
package com.lanritec.belvarex.bootstrap.loader;

import java.util.Properties;

/**
 * Keeps an application server's own SOAP factories (set as system properties by IBM servers) from
 * taking the place of those that the application ships: with the overrides enabled, a SOAP factory
 * property that names an IBM class is removed, so the factories are found on the class path.
 */
class SoapDelegationController
{
    /**
     * Only these four keys are examined; any other property is left as it is.
     */
    static final String[] SOAP_FACTORY_PROPERTIES = {
        "javax.xml.soap.MessageFactory",
        "javax.xml.soap.SOAPFactory",
        "javax.xml.soap.SOAPConnectionFactory",
        "javax.xml.soap.MetaFactory"
    };

    private final Properties mProperties;
    private final boolean mEnabled;

    SoapDelegationController(Properties aProperties, boolean aEnabled) {
        mProperties = aProperties;
        mEnabled = aEnabled;
    }

    void processSoapClassOverrides() {
        if (!mEnabled) {
            return;
        }
        for (String key : SOAP_FACTORY_PROPERTIES) {
            String value = mProperties.getProperty(key);
            // An absent key, or a value without the checked prefix, is kept, so a factory the
            // application sets itself survives.
            if (value != null && value.startsWith("com.ibm.")) {
                mProperties.remove(key);
            }
        }
    }
}
