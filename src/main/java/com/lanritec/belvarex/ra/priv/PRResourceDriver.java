package com.lanritec.belvarex.ra.priv;

import com.lanritec.belvarex.internal.etier.interfaces.PRRAInteractionSpec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.resource.ResourceException;
import javax.resource.cci.InteractionSpec;
import javax.resource.cci.Record;

/**
 * Driver for the resource adapter.
 * Sets up and invokes the requested resource.
 */
public class PRResourceDriver
{
  private static final String VERSION = "$Id: PRResourceDriver.java 0 2024-03-15 20:42:05Z - $";

  static Logger oLog = Logger.getLogger("com.lanritec.belvarex.ra");
  /**
   * Maps the exact, case-sensitive level names accepted by SetLoggingLevel to Level constants; any
   * other spelling is rejected.
   */
  static HashMap loggerLevels = new HashMap();

  PRResourceNode mNode = null;

  private HashMap resourceManagers = new HashMap();

  static
  {
    loggerLevels.put("SEVERE", Level.SEVERE);
    loggerLevels.put("WARNING", Level.WARNING);
    loggerLevels.put("INFO", Level.INFO);
    loggerLevels.put("CONFIG", Level.CONFIG);
    loggerLevels.put("FINE", Level.FINE);
    loggerLevels.put("FINER", Level.FINER);
    loggerLevels.put("FINEST", Level.FINEST);
  }

  /**
   * Executes the interaction with the specified parameters.
   * @param ispec
   *      Interaction specification naming the resource and the function
   * @param in
   *      Record containing the function parameters
   * @param configProps
   *      Map of configuration properties
   * @exception ResourceException
   *      thrown if error occurs
   */
  public Record call(InteractionSpec ispec, Record in, Map configProps) throws javax.resource.ResourceException
  {
    Record out = null;
    // Only PRRAInteractionSpec is accepted; any other InteractionSpec fails here with
    // ClassCastException.
    PRRAInteractionSpec InterSpec = (PRRAInteractionSpec) ispec;
    String functionName;
    String resourceName;

    functionName = InterSpec.getFunctionName();
    resourceName = InterSpec.getResourceName();
    // Both names must be present before dispatch, because the equals calls below would otherwise
    // throw NullPointerException.
    if (functionName == null)
    {
      throw new ResourceException("Function Name is not specified in the InteractionSpec");
    }
    else if (resourceName == null)
    {
      throw new ResourceException("Resource Name is not specified in the InteractionSpec");
    }

    if (oLog.isLoggable(Level.FINE))
    {
      oLog.fine("Resource: " + resourceName + ", executing function: " + functionName);
    }

    // RESOURCE_ADAPTER and FILEIO are matched exactly; every other resource name is treated as an
    // asynchronous task resource.
    if (resourceName.equals("RESOURCE_ADAPTER"))
    {
      out = invokeAdapterFunction(functionName, in);
    }
    else if (resourceName.equals("FILEIO"))
    {
      out = invokeResource(resourceName, functionName, in);
    }
    else
    {
      out = invokeAsyncResource(resourceName, functionName, in, configProps);
    }

    return out;
  }

  /**
   * Iterates over the <code>resourceManagers</code> map and calls
   * cleanup method for each resource.
   */
  public void cleanup() throws ResourceException
  {
    // Only managers created through invokeResource are cleaned up; the singleton node and its
    // scheduler are left running.
    if (!resourceManagers.isEmpty())
    {
      Iterator iter = resourceManagers.values().iterator();

      while (iter.hasNext())
      {
        ResourceManager rm = (ResourceManager) iter.next();

        rm.cleanup();
      }
    }
  }

  /**
   * Handles requests for functions that the resource adapter intercepts
   * itself, such as the initialize, acknowledgeMDB, shutdown, and setLoggingLevel functions.
   * @param aFunction
   *      string name of function to be executed
   * @param aParams
   *      Map of function parameters
   * @exception ResourceException
   */
  private Record invokeAdapterFunction(String aFunction, Record aParams) throws ResourceException
  {
    Record returnParams = null;

    if (aFunction.equals("Shutdown"))
    {
      // mNode is cached per driver, but getInstance returns one shared node, so Shutdown from any
      // driver clears state for all of them.
      if (mNode == null) mNode = PRResourceNode.getInstance();
      mNode.shutdown();
    }
    else if (aFunction.equals("Initialize"))
    {
      if (mNode == null) mNode = PRResourceNode.getInstance();
      try
      {
        mNode.initializeConnection();
      }
      catch (Exception ex)
      {
        throw new ResourceException("Problem initializing connection", ex);
      }
    }
    else if (aFunction.equals("AcknowledgeMDB"))
    {
      if (mNode == null) mNode = PRResourceNode.getInstance();
      try
      {
        mNode.acknowledgeMDB();
      }
      catch (Exception ex)
      {
        throw new ResourceException("Problem acknowledging connection", ex);
      }
    }
    else if (aFunction.equals("SetLoggingLevel"))
    {
      String levelName = (String) ((Map) aParams).get("LOGGING_LEVEL");
      if (levelName == null)
      {
        throw new ResourceException("Function SET_LOGGING failed, logger Level is not specified");
      }
      Level lvl = (Level) loggerLevels.get(levelName);
      if (lvl == null)
      {
        throw new ResourceException("Function SET_LOGGING failed, unsupported Logger Level: " + levelName);
      }

      // The filter is removed so that the new level alone decides what the logger emits.
      oLog.setFilter(null);
      oLog.setLevel(lvl);
      if (oLog.isLoggable(Level.INFO))
      {
        oLog.info("Setting Resource Adapter logger level to: " + oLog.getLevel().toString());
      }

      Handler[] handlers = oLog.getHandlers();
      // With no handlers, a console handler is added at the same level, so FINE and lower records
      // are not dropped by a parent handler's level.
      if ((handlers == null) || (handlers.length <= 0))
      {
        PRAdapterConsoleHandler ch = new PRAdapterConsoleHandler();

        oLog.addHandler(ch);
        ch.setLevel(lvl);
      }
      else
      {
        for (int idx = 0; idx < handlers.length; idx++)
        {
          // Only handlers of this exact class get the new level; other handlers keep their own
          // levels.
          if (handlers[idx].getClass().getName().equals("com.lanritec.belvarex.ra.priv.PRAdapterConsoleHandler"))
          {
            handlers[idx].setLevel(lvl);
          }
        }
      }
    }
    else
    {
      throw new ResourceException("Specified function: " + aFunction + " is not supported by resource: " + "RESOURCE_ADAPTER");
    }

    // Adapter functions produce no output record, so this is always null.
    return returnParams;
  }

  /**
   * Handler for functions that involve asynchronous tasks.
   * Passes the requested task execution request to PRResourceNode.
   * @param aResource
   *      string name of the resource type of the task
   * @param aFunction
   *      string name of function to be executed
   * @param aParameters
   *      Map of function parameters
   * @param aConfigProps
   *      Map of configuration properties
   * @exception ResourceException
   */
  private Record invokeAsyncResource(String aResource, String aFunction, Record aParameters, Map aConfigProps) throws javax.resource.ResourceException
  {
    Record returnParams = null;

    // The node is fetched before the function is checked, so an unknown function still creates the
    // singleton.
    if (mNode == null) mNode = PRResourceNode.getInstance();

    if (aFunction.equals("Execute"))
    {
      try
      {
        // The Record is passed on as a Map, so the caller must supply a Record that also
        // implements Map.
        mNode.executeAsyncTask(aResource, (Map) aParameters, aConfigProps);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new ResourceException("Failed to execute asynchronous task: " + e);
      }
    }
    else if (aFunction.equals("Cancel"))
    {
      try
      {
        mNode.cancelAsyncTask(aResource, (Map) aParameters);
      }
      catch (Exception e)
      {
        e.printStackTrace();
        throw new ResourceException("Failed to execute asynchronous task: " + e);
      }
    }
    else
    {
      throw new ResourceException("Specified function is not valid: " + aFunction);
    }
    
    return returnParams;
  }

  /**
   * Maintains a list of non-Async resource managers - for example,
   * instances of IOResourceManager.
   * Instantiates the appropriate resource if not found in the list.
   * Invokes the specified function on the resource and
   * returns whatever data is passed to the driver by the function call.
   * @param aResourceName
   *      string name of resource manager to be instantiated and invoked
   * @param aFunction
   *      string name of function to be executed
   * @param aParams
   *      Map of function parameters
   * @exception ResourceException
   */
  private Record invokeResource(String aResourceName, String aFunction, Record aParams) throws javax.resource.ResourceException
  {
    Record returnParams = null;
    ResourceManager rm = null;

    // The first FILEIO call creates the manager and every later call on this driver reuses it
    // until cleanup.
    if (resourceManagers.containsKey(aResourceName))
    {
      rm = (ResourceManager) resourceManagers.get(aResourceName);
    }
    else
    {
      rm = ResourceManagerFactory.getResourceManager(aResourceName);
      resourceManagers.put(aResourceName, rm);
    }
    // The Record must also implement Map or this cast fails.
    returnParams = rm.invoke(aFunction, (Map) aParams);
    return returnParams;
  }

}
