/*
 * Exposes passivation queries as management-bean operations that forward to the class named in
 * CLASSNAME through invokeOperation from MBeanHelper, returning its String result. Arguments
 * travel as parallel lists of types and values, and the category sits in a static field shared by
 * every instance.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class PassivationManagement extends MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(PassivationManagement.class);

  // Represents the version of this class in source control.
  private static final String VERSION = ModuleVersion
      .register("$Id: PassivationManagement.java 596 2009-10-05 15:57:42Z devuser3 $");

  private static final String MBEANMAJORVERSION = "2";
  private static final String MBEANMINORVERSION = "0";

  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.PassivationManagementAPI";
  private static final String MBEANNAME = "PassivationManagement";

  /**
   * Static, so setCategory on one instance changes what all instances report.
   */
  private static String Category = "Advanced";

  public String getCategory()
  {
    return Category;
  }

  public void setCategory(String aCategory)
  {
    Category = aCategory;
  }
  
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
   * Short form that fills the thread, page and max-record arguments with null and delegates to the
   * five-argument overload.
   */
  public String ListPassivatedRequestors(String aOperator, String aRequestor)
  {
    return ListPassivatedRequestors(aOperator, aRequestor, null, null, null);
  }

  public String ListPassivatedRequestors(String aOperator, String aRequestor,
      String aThread, String aPage, String aMaxRecords)
  {
    // All five parameters are declared as String, including aMaxRecords, so a record limit is
    // passed as text such as "50".
    ArrayList types = new ArrayList();
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);

    ArrayList obs = new ArrayList();
    obs.add(aOperator);
    obs.add(aRequestor);
    obs.add(aThread);
    obs.add(aPage);
    obs.add(aMaxRecords);

    return invokeOperation(CLASSNAME, "ListPassivatedRequestors", types, obs);
  }

  /**
   * Both lists must keep the order operator then requestor, or values are paired with the wrong
   * position.
   */
  public String ListSavedThreads(String aOperator, String aRequestor)
  {
    ArrayList types = new ArrayList();
    types.add(String.class);
    types.add(String.class);

    ArrayList obs = new ArrayList();
    obs.add(aOperator);
    obs.add(aRequestor);

    return invokeOperation(CLASSNAME, "ListSavedThreads", types, obs);
  }

}
