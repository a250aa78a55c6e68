/*
 * Runs the enterprise tier shutdown when the WebLogic application is about to stop: preStop fills
 * in the environment on the shared EtierEnvironment singleton, then asks it to invoke the engine
 * shutdown. Any exception is printed to standard error rather than thrown.
 */
package com.lanritec.belvarex.etier.context;

import com.lanritec.belvarex.priv.ModuleVersion;

import weblogic.application.ApplicationLifecycleEvent;
import weblogic.application.ApplicationLifecycleListener;

/**
 * Weblogic specific lifecycle.
 */
public class WeblogicLifecycle extends ApplicationLifecycleListener
{
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: WeblogicLifecycle.java,v 1.6 2006/04/26 21:10:59 devuser Exp $");
	
    /**
	 * In the preStop method of the LifeCycle event listener, execute Shutdown sequence
	 * in the engine.
	 */
	public void preStop( ApplicationLifecycleEvent evt )
	{
        System.out.println( "(preStop) Beginning BelvaRex shutdown..." );
        
	    EtierEnvironment eenv = EtierEnvironment.getInstance();

	    try
	    {
			// Fills the environment if nothing has done so yet; it returns at once when the
			// environment map already holds entries.
			eenv.runDiscovery();

		   // invoke the engine shutdown method
		    eenv.invokeEngine("com.lanritec.belvarex.etier.engine.EngineStartup",  "shutdown");
		    
	        System.out.println( "BelvaRex Enterprise Tier shutdown is complete." );
	    }
	    catch( Exception e )
	    {
	        // The inner try keeps a failure while printing the error from escaping preStop.
	        try
	        {
		        System.err.println( "Exception during enterprise tier shutdown" );
		        e.printStackTrace( System.err );
	        }
	        catch( Exception exc )
	        {
	            // swallow exception
	        }
	    }
	}

}
