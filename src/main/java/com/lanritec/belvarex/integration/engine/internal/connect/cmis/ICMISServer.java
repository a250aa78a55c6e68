package com.lanritec.belvarex.integration.engine.internal.connect.cmis;

import com.lanritec.belvarex.integration.config.internal.ConnectivityTester;
import com.lanritec.platform.integrationcore.config.NameBasedAuthConfiguration;

import java.util.Map;

/**
 * Server definition that can be connectivity-tested and supplies session parameters for one
 * repository.
 */
public interface ICMISServer extends ConnectivityTester {

    public abstract String getEndpointURI();

    public abstract String getProtocol();

    public abstract String getProviderName();

    /**
     * @param sessionParameters the map to which parameters (keys = names, values = values) are added
     */
    void addSessionParams(Map<String, String> sessionParameters, NameBasedAuthConfiguration configuration,
            String repoID);

    /**
     * get the name of the Instance
     * @return instanceName
     */
    String getInstanceName();

    /**
     * get the class of the Instance
     * @return pyClassName
     */
    String getInstanceClass();

    /**
     * Registered as a plain constant, not through ModuleVersion.
     */
    public static final String VERSION = "$Id:$";
    /** Name of the property containing the CMIS provider name. */
    public static final String PY_CMIS_PROVIDER = "pyCMISProvider";
    
    /**
     * Returns the authentication configuration to pass to addSessionParams.
     */
    public NameBasedAuthConfiguration getLatestAuthConfiguration();
}
