package com.lanritec.belvarex.deploy.external;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;

import java.util.Map;

/**
 * Thread state for deploy work, following the PRThreadState reuse, disposal and passivation
 * lifecycle.
 */
public interface PRDeployThreadState extends PRThreadState
{

    /**
     * Registers this file's revision string with ModuleVersion once, on interface initialization.
     */
    String VERSION = ModuleVersion.register("$Id: PRDeployThreadState.java 28680 2012-06-04 11:39:03Z DeveloperThree $");

    /**
    * Clear state from this thread after use in <code>PRThread.releaseAndClose()</code>.
    */
    @Override
    public void clearForReuse();

    /**
    * Clear state from this thread while it is being permanently disposed on
    * <code>PRThread.releaseAndClose()</code>.
    */
    @Override
    public void clearForDisposal();

    /**
    * Return a serializable (passivated) version of this state. It should be possible
    * to activate this thread state by calling the <code>activate()</code> method
    * with this map.
    */
    @Override
    public Map passivate();    

    /**
    * Re-activate this state with values from the map. These values are only okay
    * if they were not created in a different VM.
    */
    @Override
    public void activate(Map passivation);    

}
