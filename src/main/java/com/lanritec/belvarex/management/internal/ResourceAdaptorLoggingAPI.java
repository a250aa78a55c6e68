/*
 * Serves resource adaptor operations for a management bean. Setting the logging level is passed on
 * to the same-named class in the parent management package. InitializeConnection builds its own
 * XML reply: it opens an RAClient and cleans it up straight away. Any Error or Exception is
 * written into the reply through processException rather than thrown to the caller.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.resadap.RAClient;

/**
 * Resource adaptor operations of the ResourceAdaptorLogging bean: its logging level and a check
 * that a connection to it can be made.
 */
public class ResourceAdaptorLoggingAPI extends ManagementAPIHelper
{
  public static final String VERSION = ModuleVersion.register("$Id$");

  private static final String INITIALIZE_CONNECTION = "InitializeConnection";

  public static String SetResourceAdaptorLoggingLevel(String aLevel)
  {
    return com.lanritec.belvarex.management.ResourceAdaptorLoggingAPI.SetResourceAdaptorLoggingLevel(aLevel);
  }

  /**
   * Makes a connection to the resource adaptor through its connection factory and releases it;
   * the status is True when the connection could be made, else the error.
   */
  public static String InitializeConnection()
  {
    StringBuffer sb = StringBufferFactory.acquire(3000);
    try
    {
      // Creating the RAClient is the connection test, and cleanup follows at once, so nothing
      // stays open. The reply element is started only after both succeed, so on failure sb holds
      // nothing from this path when processException runs.
      RAClient cl = new RAClient();
      cl.cleanup();
      initialize(sb, INITIALIZE_CONNECTION);
      appendSimpleElement(sb, "Status", "True");
      finish(sb, INITIALIZE_CONNECTION);
    }
    catch (Error e)
    {
      // An Error gets this fixed message and loses its own text, while an Exception below keeps
      // its message in the reply.
      processException(sb, "Unable to connect to the resource adaptor - only supported in J2EE environments", INITIALIZE_CONNECTION);
    }
    catch (Exception e)
    {
      processException(sb, "Exception occurred connecting to the resource adaptor, " + e.getMessage(), INITIALIZE_CONNECTION);
    }
    return StringBufferFactory.exchangeForString(sb);
  }
}
