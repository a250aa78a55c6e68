/*
 * Maps Connect rule classes to connector implementations and builds a connector for a rule page by
 * reflection. A static block loads each known implementation class and records its two-argument
 * constructor in two shared maps, keyed by rule class name. invokeConnector and testConnection
 * both go through getConnector. It finds the constructor for the page's class, or for its nearest
 * dash-separated prefix, and creates a new connector from the caller's utils and rule page.
 */
package com.lanritec.belvarex.integration.config.internal.connect;

import com.lanritec.belvarex.integration.engine.internal.IntegrationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.util.ConnectorUtilsPriv;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.services.ConnectorException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class PRConnectorFactory
{
    private static final String VERSION = ModuleVersion.register("$Id: PRConnectorFactory.java 203811 2016-07-15 18:12:00Z SamRivera $");
    private static final LogHelper oLog = new LogHelper(PRConnectorFactory.class);
    public static String CONNECTOR_RULE_PREFIX = "Rule-Connect-";
    public static String CONNECTOR_IMPL_PREFIX = "com.lanritec.belvarex.integration.engine.internal.connect.";
    public static String FTP_CONNECTOR_RULE = CONNECTOR_RULE_PREFIX + "FTP";
    public static String FTP_CONNECTOR_IMPL = CONNECTOR_IMPL_PREFIX + "ftp.FTPConnectorImpl";
    public static String CMIS_CONNECTOR_RULE = CONNECTOR_RULE_PREFIX + "CMIS";
    public static String CMIS_CONNECTOR_IMPL = CONNECTOR_IMPL_PREFIX + "cmis.CMISConnector";
    public static String REST_CONNECTOR_RULE = CONNECTOR_RULE_PREFIX + "REST";
    public static String REST_CONNECTOR_IMPL = CONNECTOR_IMPL_PREFIX + "rest.RESTConnector";
    /**
     * Filled only through addConnector. A rule appears here only if its implementation loaded and
     * exposed the expected constructor.
     */
    private static final Map<String, Constructor> gConnectorCtor = new HashMap<>();
    private static final Map<String, Class<? extends Connector>> gConnectorClass = new HashMap<>();

    /*
     * Initialize the knowns connectors.
     */
    static
    {
        // Runs once at class load. A missing implementation is logged and left out, so requests
        // for that rule fall back to a base class or fail in getConnector.
        addConnector(FTP_CONNECTOR_RULE, FTP_CONNECTOR_IMPL);
        addConnector(CMIS_CONNECTOR_RULE, CMIS_CONNECTOR_IMPL);
        addConnector(REST_CONNECTOR_RULE, REST_CONNECTOR_IMPL);
    }

    /*
     * Add the known connector mapping to the connector maps.
     */
    static void addConnector(String ruleClassName, String connClassName)
    {
        try
        {
            @SuppressWarnings("rawtypes")
            Class<?> clazz = Class.forName(connClassName);
            // Need to cast to a generic class sub type to be able to put into class map.
            @SuppressWarnings("unchecked") // Must validate at runtime.
            Class<? extends Connector> connClazz = (Class<? extends Connector>) clazz;

            // When no matching constructor exists, neither map gets the rule, which keeps the two
            // maps in step.
            Constructor ctor = getConstructor(connClazz);
            if (null != ctor)
            {
                gConnectorCtor.put(ruleClassName, ctor);
                gConnectorClass.put(ruleClassName, connClazz);
            }
        } catch (ClassNotFoundException ex)
        {
            oLog.error("Unable to load connector class '" + connClassName + "' : " + ex.getMessage(), ex);
        }
    }

    /**
     * Invoke the connector defined by the given rule page.
     * 
     * @param aConnUtils The thread's ConnectorUtilsPriv instance.
     * @param aConnector Handle to the parent Connector-* page.
     * @param aStepPage Parameter to the requesting method.
     * @param aParams Parameters passed in from the activity caller.
     *
     * @return The results of the service invocation.
     * @throws ConnectorException Could not invoke the connector.
     */
    public static ClipboardPage invokeConnector(ConnectorUtilsPriv aConnUtils, ClipboardPage aConnector,
            ClipboardPage aStepPage, ParameterPage aParams)
            throws ConnectorException
    {
        // A new connector is built on every call, and nothing here caches it.
        Connector conn = getConnector(aConnUtils, aConnector);
        return conn.invoke(aStepPage, aParams);
    }

    public static boolean testConnection(ConnectorUtilsPriv aConnUtils, ClipboardPage aConnector,
            ClipboardPage aResultsPage) throws ConnectorException
    {
        Connector conn = getConnector(aConnUtils, aConnector);
        return conn.testConnection(aResultsPage);
    }

    public static Connector getConnector(ConnectorUtilsPriv aConnUtils, ClipboardPage aConnector)
            throws ConnectorException
    {
        String ruleClassName = aConnector.getClassName();
        Constructor ctor = gConnectorCtor.get(ruleClassName);
        if (null == ctor)
        {
            String baseClass = getRuleBaseClass(ruleClassName);
            // For example, with 'Rule-Connect-REST-Custom' the exact lookup misses,
            // getRuleBaseClass yields 'Rule-Connect-REST', which is registered, and the loop
            // stops. With no match the walk moves on to 'Rule-Connect' and then 'Rule', after
            // which the base is null and the loop ends.
            while (null == ctor && IntegrationUtils.hasValue(baseClass))
            {
                ctor = gConnectorCtor.get(baseClass);
                baseClass = getRuleBaseClass(baseClass);
            }
        }
        
        if (null != ctor)
        {
            Object[] ctorParams = { aConnUtils, aConnector };
            try
            {
                // The arguments must match the (ConnectorUtilsPriv, ClipboardPage) signature
                // chosen in getConstructor. Any failure, including an exception from the
                // connector's own constructor, is rethrown as a ConnectorException that names the
                // rule class.
                Connector conn = (Connector) ctor.newInstance(ctorParams);
                return conn;
            } catch (Exception ex)
            {
                String msg = "Error invoking conntector: "
                    + ruleClassName + " - " + ex.getMessage();
                throw new ConnectorException(msg, ex);
            }
        }
        // Reached when neither the class nor any of its prefixes is registered.
        throw new ConnectorException("Unable to instantiate conntector: " + ruleClassName);
    }

    /** Chop off the last suffix of the class name in any. */
    static String getRuleBaseClass(String ruleClassName)
    {
        // 'Rule-Connect-FTP' gives 'Rule-Connect'. A name with no dash, or with only a leading
        // dash at index 0, gives null, which ends the walk in getConnector.
        int ixDash = ruleClassName.lastIndexOf('-');
        if (ixDash > 0)
            return ruleClassName.substring(0, ixDash);
        else
            return null;
            
    }
    
    static Constructor getConstructor(Class<? extends Connector> connClazz)
    {
        try
        {
            Class<?>[] ctorParamaters =
                { ConnectorUtilsPriv.class, ClipboardPage.class };
            // Only a public constructor with exactly these parameter types is found. Any lookup
            // failure is logged and null is returned, so the caller skips registration.
            Constructor connCtor = connClazz.getConstructor(ctorParamaters);
            return connCtor;
        } catch (Exception ex)
        {
            oLog.error("No constructor available for connector: " + connClazz.getName(), ex);
        }
        return null;
    }
}
