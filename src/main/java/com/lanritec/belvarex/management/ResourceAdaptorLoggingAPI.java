package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.management.ManagementAPIHelper;
import com.lanritec.belvarex.resadap.RAClient;

import java.util.HashMap;

/**
 * API implementation for ResourceAdaptorLogging
 */
public class ResourceAdaptorLoggingAPI extends ManagementAPIHelper
{
	//
	// IDs and version
	//
	public static final String COPYRIGHT = "Copyright (c) 2005 Example Vendor";		
	/**
	 * The $Id text is registered with ModuleVersion when the class loads.
	 */
	public static final String VERSION = ModuleVersion.register("$Id: ResourceAdaptorLoggingAPI.java,v 1.3 2006/04/26 21:10:09 devuser1 Exp $");

	//
	// Log
	//
	private static final LogHelper oLog = new LogHelper(ResourceAdaptorLoggingAPI.class);

	//
	// Root element of the result
	//
	private static final String RESOURCE_ADAPTOR_LOGGING_LEVEL ="ResourceAdaptorLoggingLevel";

	//
	// Methods
	//

//******************************************************************************************/
	/**<BR><BR>
	 * <B>Method SetResourceAdaptorLoggingLevel</B><BR>
	 *
	 * Sets the logging level of the resource adaptor.<BR>
	 *
	 * On successful execution the returned data contains the status 'True', otherwise it contains the
	 * error description.<BR>
	 *
	 * <BR> The table below summarizes each Data:<BR><BR>
	 *
   * <TABLE BORDER=1 >
	 *         <TR>
	 *               <TD><B>Data</B></TD>
	 *               <TD><B>Type</B></TD>
	 *               <TD><B>Description</B></TD>
   *        </TR>
	 *         <TR>
	 *               <TD>Level</TD>
	 *               <TD>String</TD>
	 *               <TD>Logging level to set; <BR><B>Input parameter</B></TD>
   *        </TR>
	 * </TABLE>
	 *
	 @return String
	 - String containing an xml return-data structure.
	 @param aLevel
	 - Logging level name for the resource adaptor (Example: DETAIL).
	 */

  public static String SetResourceAdaptorLoggingLevel(String aLevel)
	{
		// The buffer is returned to the factory only through exchangeForString at the end, so
		// every path, including both catch blocks, must reach it.
		StringBuffer sb = StringBufferFactory.acquire(3000);

		try
		{
      // Errors such as missing classes in environments without a resource adaptor surface here,
      // and the Error catch below turns them into a J2EE-only message.
      RAClient cl = new RAClient();
			HashMap hm = new HashMap();
      hm.put("LOGGING_LEVEL", aLevel);

      // The level travels under the LOGGING_LEVEL key of the map; the adaptor side must read that
      // same key.
      cl.execute("Adapter", "SetLoggingLevel", hm);
      // cleanup is skipped if execute throws, because it is not in a finally block.
      cl.cleanup();

			// The success document is started only after execute returns, so a failure never
			// leaves a half-written True status in the buffer.
			initialize(sb, RESOURCE_ADAPTOR_LOGGING_LEVEL);
			appendSimpleElement(sb, "Status", "True");
			finish(sb, RESOURCE_ADAPTOR_LOGGING_LEVEL);
		}
    catch (Error e)
    {
      // Any Error, not only a missing-class one, is reported with this fixed J2EE message, and the
      // original cause is not included.
      String msg = "Unable to set logging level - only supported in J2EE environments";

      processException(sb, msg, RESOURCE_ADAPTOR_LOGGING_LEVEL);
    }
		catch (Exception e)
		{
			String msg = "Exception occurred setting resource adaptor logging level, " + e.getMessage();

			processException(sb, msg, RESOURCE_ADAPTOR_LOGGING_LEVEL);
		}

		return StringBufferFactory.exchangeForString(sb);

	} //** SetResourceAdaptorLoggingLevel **
}
