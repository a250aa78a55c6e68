package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * <BR><BR>
 * <B>Management Console RuleAssemblyCache Bean</B><BR>
 *
 *
 * The RuleAssemblyCache bean is a management console bean that calls the RuleAssemblyCacheManagementAPI class to
 * report from the rules engine's Assembly Cache.<BR>
 *
 * <BR>There are four methods that this management console bean uses to interface to the Assembly Cache:
 * <B><I><A HREF="#Summary()">Summary</A></I></B>, <B><I><A HREF="#Detail(String)">Detail</A></I></B>,
 * <B><I><A HREF="#GenerateReport(String)">GenerateReport</A></I></B> and
 * <B><I><A HREF="#RemoveFromCache(String)">RemoveFromCache</A></I></B>.<BR>
 *
 * <BR>
 * <BR>
 */
public class RuleAssemblyCacheManagement extends MBeanHelper
{

  // ******************************************************************************************/
  // Data & Constants
  // /*****************************************************************************************/

	//** Log
  private static final LogHelper oLog = new LogHelper(RuleAssemblyCacheManagement.class);


	//** ClassName
  private static final String CLASSNAME = "com.lanritec.belvarex.management.RuleAssemblyCacheManagementAPI";

	//** {COPYRIGHT}
	public static final String COPYRIGHT = "Copyright (c) 2005  Example Vendor";

	//** {VERSION}
  public static final String VERSION = ModuleVersion.register("$Id: RuleAssemblyCacheManagement.java,v 1.6 2006/05/25 22:45:52 devuser3 Exp $");

	//** MbeanMajorVersion
	private static final String MBEANMAJORVERSION = "1";


	//** MBeanMinorVersion
	private static final String MBEANMINORVERSION = "0";


	//** Name
	private static final String MBEANNAME = "RuleAssemblyCacheManagement";

  /**
   * Category is static, so a change made through setCategory affects every instance of this bean.
   */
  private static String Category = "Advanced";


  //
  // Methods
  //

	/**
	 * <BR><BR>
	 * <B>Method getCategory</B><BR> <BR>
	 *
	 @return category name that this management console bean represents.
	 */

  public String getCategory()
  {
    return Category;
  }

  // ******************************************************************************************/
  // Public Methods
  // /*****************************************************************************************/

	/**
	 * <BR><BR>
	 * <B>Method setCategory</B><BR><BR> Uses the String input parameter to change the category name that this
	 * management console helper represents.<BR> <BR>
	 *
	 @param aCategory
	 - new category name for this bean.
	 */

  public void setCategory(String aCategory)
  {
    // The value is stored without any check and is shared by all instances.
    Category = aCategory;
  }

	/**
	 * <BR><BR>
	 * <B>Method getName</B><BR> <BR>
	 *
	 @return name of this management console bean.
	 */
	public String getName()
	{
		return MBEANNAME;
	}

	/**
	 * <BR><BR>
	 * <B>Method getMajorVersion</B><BR> <BR>
	 *
	 @return major version of this management console bean.
	 */
	public String getMajorVersion()
	{
		return MBEANMAJORVERSION;
	}

	/**
	 * <BR><BR>
	 * <B>Method getMinorVersion</B><BR> <BR>
	 *
	 @return minor version of this management console bean.
	 */
	public String getMinorVersion()
	{
		return MBEANMINORVERSION;
	}

  // ******************************************************************************************/
  // Caching
  // /*****************************************************************************************/

	/**<BR><BR>
	 * <B>Method Summary
	 * </B><BR><BR>
	 *
	 * <BR> Invokes RuleAssemblyCacheManagementAPI's Summary method from this management console bean and
	 * returns its result.<BR>
	 *
	 @return String
	 - String containing an xml return-data structure.
	 */
	public String Summary()
  {
    // Summary takes no arguments, so both the type list and the value list are null rather than
    // empty.
    return invokeOperation(CLASSNAME, "Summary", null, null);
  }

  // Summary

	/**<BR><BR>
	 * <B>Method Detail
	 * </B><BR><BR>
	 *
	 * <BR> Invokes RuleAssemblyCacheManagementAPI's Detail method from this management bean and returns its
	 * result.<BR>
	 *
	 @return String - String containing an xml return-data structure.
	 @param aRule - Rule Set Name to filter the Assembly Cache Statistics.
	 */
	public String Detail(String aRule)
  {

     // The type list and value list must line up one to one with the String parameter of the
     // target API method.
     ArrayList parameterTypes  = new ArrayList();
     parameterTypes.add(String.class);

	    ArrayList values = new ArrayList();
	    values.add(aRule);

     // The operation is found by the name "Detail" on the class named in CLASSNAME, so renaming
     // the API method breaks this call without any compile error.
     return invokeOperation(CLASSNAME, "Detail", parameterTypes, values);

	}

	/**<BR><BR>
	 * <B>Method GenerateReport
	 * </B><BR><BR>
	 *
	 * <BR> Invokes RuleAssemblyCacheManagementAPI's GenerateReport method from this management bean and returns
	 * its result.<BR>
	 *
	 @return String - String containing an xml return-data structure.
	 @param aReportType - type of the report to generate.
	 */
	public String GenerateReport(String aReportType)
  {
    // This uses the same single-String layout as Detail; the report type is forwarded unchecked.
    ArrayList parameterTypes  = new ArrayList();
     parameterTypes.add(String.class);

	    ArrayList values = new ArrayList();
	    values.add(aReportType);

     // This resolves GenerateReport by name on the API class, so the string must match that
     // method's name exactly.
     return invokeOperation(CLASSNAME, "GenerateReport", parameterTypes, values);

  }

	/**<BR><BR>
	 * <B>Method RemoveFromCache
	 * </B><BR><BR>
	 *
	 * <BR> Invokes RuleAssemblyCacheManagementAPI's RemoveFromCache method from this management bean and
	 * returns its result.<BR>
	 *
	 @return String - String containing an xml return-data structure.
	 @param aRule - Rule Set Name to remove from the Assembly Cache.
	 */
	public String RemoveFromCache(String aRule)
  {
     // aRule is forwarded as is, and any null or empty handling is left to the API's
     // RemoveFromCache.
     ArrayList parameterTypes  = new ArrayList();
     parameterTypes.add(String.class);

	    ArrayList values = new ArrayList();
	    values.add(aRule);

     // This resolves RemoveFromCache by name on the API class, so the string must match that
     // method's name exactly.
     return invokeOperation(CLASSNAME, "RemoveFromCache", parameterTypes, values);
	}
}
