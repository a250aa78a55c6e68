package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * <p>The class <code>DatabaseTableInfo</code> is a simple JMX MBean class that provides information about the RULES
 * database tables.<p>
 *
 */
public class DatabaseTableInfo extends MBeanHelper
{
	final private static LogHelper oLog = new LogHelper(DatabaseTableInfo.class);

	public final static String COPYRIGHT = "Copyright (c) 2005  Example Corp.";

	public final static String VERSION = ModuleVersion.register("$Id: DatabaseTableInfo.java,v 1.6 2006/05/25 21:45:41 dev2 Exp $");

	private final static String MBEANMAJORVERSION = "1";

	private final static String MBEANMINORVERSION = "0";

	private final static String CLASSNAME = "com.lanritec.belvarex.management.DatabaseTableInfoAPI";

	private final static String MBEANNAME = "DatabaseTableInfo";
	// Category info - the classification of this MBean- default is category "Advanced"
  static private String Category = "Advanced";

  public String getCategory()	{ return Category;	}
	/**
	 * Category is static, so setting it on one instance changes the value every instance of this
	 * MBean reports.
	 */
	public void setCategory(String aCategory) { Category = aCategory; }

	public String getName()
	{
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

  /**
   * Invoke the Bean to execute the command
   *
   * @return The status as a big string!
   *
   */
  public String ListTableNames()
  {

      // Forwards by class name to DatabaseTableInfoAPI.ListTableNames, with no argument types or
      // values.
      return invokeOperation(CLASSNAME, "ListTableNames",null,null);
  }

  /**
   * Invoke the Bean to execute the command
   *
   * @return The status as a big string!
   *
   */
  public String ListRecordCount(String aTable)
  {

      // The parameter types and argument values are parallel lists; their order must match the
      // ListRecordCount(String) signature in the API class.
      ArrayList types = new ArrayList();
      types.add(String.class);
      ArrayList obs = new ArrayList();
      obs.add(aTable);
      return invokeOperation(CLASSNAME, "ListRecordCount",types,obs);
  }
}
