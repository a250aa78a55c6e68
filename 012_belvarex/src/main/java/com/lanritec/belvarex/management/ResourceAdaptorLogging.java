package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * <BR><BR>
 * <B>Management Console ResourceAdaptorLogging Bean</B><BR>
 *
 *
 * The ResourceAdaptorLogging Bean is a very simple bean that allows a user of the management console to set the
 * logging level of the Resource Adaptor.
 *
 * This log level setting is only applicable to J2EE environments.<BR>
 * <BR>
 */
public class ResourceAdaptorLogging extends MBeanHelper
{
	//******************************************************************************************/
	// Data & Constants
	/*******************************************************************************************/

	//** Log
  private static final LogHelper oLog = new LogHelper(ResourceAdaptorLogging.class);

	//** {COPYRIGHT}
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";

	//** {VERSION}
  public static final String VERSION = ModuleVersion.register("$Id: ResourceAdaptorLogging.java,v 1.4 2006/04/26 22:41:19 devuser2 Exp $");

	//** MbeanMajorVersion
	private static final String MBEANMAJORVERSION = "1";


	//** MBeanMinorVersion
	private static final String MBEANMINORVERSION = "0";

	//** ClassName
  private static final String CLASSNAME = "com.lanritec.belvarex.management.ResourceAdaptorLoggingAPI";

	//** Name
	private static final String MBEANNAME = "ResourceAdaptorLogging";

  /**
   * Category is static, so setCategory changes the value for every instance of this bean, not only
   * the one it is called on.
   */
  private static String Category = "Advanced";


	//******************************************************************************************/
	// Public Methods
	/*******************************************************************************************/

  public String getCategory()
  {
    // This returns the shared static value, which any instance may have changed through
    // setCategory.
    return Category;
  }


  public void setCategory(String aCategory)
  {
    // No check is made here, so null or any other text is stored and then returned by every
    // instance.
    Category = aCategory;
  }


	public String getName()
	{
		// The name, major version and minor version are fixed constants and do not depend on
		// Category.
		return MBEANNAME;
	}

	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

  //******************************************************************************************/
	/**<BR><BR>
	 * <B>Method SetResourceAdaptorLoggingLevel</B><BR>
	 *
	 * SetResourceAdaptorLoggingLevel is the only operation exposed by this management console bean. It sets
	 * the logging level of the resource adaptor by invoking ResourceAdaptorLoggingAPI.<BR>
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
	 *               <TD>Logging level to set on the resource adaptor; <BR><B>Input parameter</B></TD>
   *        </TR>
	 * </TABLE>
	 *
	 @return String
	 - String containing an xml return-data structure.
	 @param aLevel
	 - Logging level name for the resource adaptor (Example: DETAIL).
	 */

  public String SetResourceAdaptorLoggingLevel(String aLevel)
  {

    // The parameter types and values are parallel lists; their order and length must match the
    // target method's signature, here a single String.
    ArrayList parameterTypes  = new ArrayList();
    parameterTypes.add(String.class);

    ArrayList values = new ArrayList();
    // aLevel is passed through unchecked, so validating the level is left to the API class and the
    // adaptor.
    values.add(aLevel);


    // The operation name must match the static method name in ResourceAdaptorLoggingAPI exactly,
    // since the call is resolved by the class name string and the method name.
    return invokeOperation(CLASSNAME, "SetResourceAdaptorLoggingLevel", parameterTypes, values);

	} // ** SetResourceAdaptorLoggingLevel **
}
