/*
 * Lazily creates the single asynchronous services manager, choosing a JUnit variant by reflection
 * in a JUnit embedded environment and the standard manager otherwise. While services are disabled,
 * no thread is bound or the node has not started, it returns null and leaves the field unset, so a
 * later call tries again.
 */
package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.embedded.EmbeddedEnvironment;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;

/**
* Factory that instantiates the asynchronous services manager, or its JUnit variant when running in a JUnit embedded environment
*
*/
public class AsyncServiceManagerFactory
{
private static final String VERSION = ModuleVersion.register("$Id SamTaylor $"); //$NON-NLS-1$

/**
* The logger for the AsyncServiceManagerFactory class
*/
private static final LogHelper oLog = new LogHelper(AsyncServiceManagerFactory.class);

/**
* The thread safe, singleton, static, IAsyncServicesManager
*/
private static IAsyncServicesManager oManager;

/**
* @return a thread safe, singleton, static, IAsyncServicesManager
*/
public static synchronized IAsyncServicesManager getAsyncManager()
{
  
  // The enable setting, default true, is read only while no manager exists; once one is created it
  // is returned even if the setting is later turned off.
  if (oManager == null && PREngineProvider.getExec().getSettings().getAsBoolean("asyncservices/enable", true))
  { 
    PRThread thread = ThreadContainer.get();
    if (thread == null || !((IPRNode) PREngineProvider.getSession().getNodeContainer()).isStarted())
    {
      return null;
    }
   
    if (Boolean.TRUE.equals(EmbeddedEnvironment.getInstance().getEnvironmentObject("com.lanritec.embedded.init.junit")))
  	{
	   String jUnitImpl = "com.lanritec.belvarex.exec.internal.async.JUnitAsynchronousServiceManager";
      try
	   {
		   Class junitImplClass = Class.forName(jUnitImpl);
		   oManager = (IAsyncServicesManager)junitImplClass.newInstance();
	   }
    catch (Exception e)
	   {
  		if ( oLog.isWarnEnabled() )
	  	{
		   oLog.warn("Could not instantatiate JUnitAsynchronousServiceManager",e);
		   oLog.warn("Reveting back to AsynchronousServiceManager");
	   }
	  }

	}
	  
  // Reached outside JUnit and also when the JUnit class could not be loaded; a PRException returns
  // null and leaves oManager unset, so the next call retries.
  if(oManager == null)
 {
  		try
  		{
	    oManager = new AsyncServicesManager();
	   }
	   catch (PRException p)
	   {
	  	return null;
	   }
 }
  }
  return oManager;

}
}
