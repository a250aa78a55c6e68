package com.lanritec.belvarex.deploy.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;

import java.util.Map;

/**
 * Deploy-specific requestor state; configuration given here must be reproducible when a passivated
 * session is restored.
 */
public interface PRDeployRequestorState extends PRRequestorState
{

    /**
     * Registers this file's revision string with ModuleVersion once, on interface initialization.
     */
    String VERSION = ModuleVersion.register("$Id: PRDeployRequestorState.java 50849 2013-04-04 07:50:00Z DeveloperTwo $");

    /**
    * When we configure a requestor, we configure its thread states
    * as well. This is a record of the pairing so we can do the
    * same when we restore the session state. 
    */
    public void configure(Map parameters);
    
}
