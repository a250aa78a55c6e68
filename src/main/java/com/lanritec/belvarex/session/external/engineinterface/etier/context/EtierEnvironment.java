package com.lanritec.belvarex.session.external.engineinterface.etier.context;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 * Interface to deal with differences in the environment in a J2EE environment
 */
public interface EtierEnvironment
{
    // Version string.
    static final String VERSION =
            ModuleVersion
                    .register("$Id: EtierEnvironment.java 28680 2012-06-04 11:39:03Z dev_alpha $"); //$NON-NLS-1$

    /**
     * Name under which the application server environment is looked up; keep it unchanged, since
     * every lookup must use this exact text.
     */
    public static final String APP_SERVER_ENVIRONMENT = "com.lanritec.ejb.server_environment";

    /**
     * Method to run discovery to find a valid engine.
     */
    public void runDiscovery();

    /**
     * Method to retrieve a delegate, which may depend on the J2EE container in which the engine runs.
     * 
     * @param aDelegate
     */
    public Object getDelegate(String aDelegate);

    /**
     * Method used to retrieve an environment object which may be customized per J2EE environment. This can be from JNDI or some
     * other configuration method, which may change depending on the J2EE environment
     * 
     * @param aName
     */
    public Object getEnvironmentObject(String aName);

    /**
     * Method to be used to retrieve a string from a place that is J2EE environment specific
     * 
     * @param aName
     */
    public String getEnvironmentString(String aName);

    /**
     * Method to check whether the environment was initialized.
     */
    public boolean isInitialized();

    /**
     * Lists the local JNDI bindings into the given buffer.
     * 
     * @param aResponse
     * @param aIndent
     */
    public void listLocalJNDIBindings(StringBuffer aResponse, String aIndent);

    /**
     * Method to retrieve the default JNDI name of the engine bean in this cluster.
     */
    public String getDefaultEngineBeanName();

}
