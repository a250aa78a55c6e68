package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * PassivationManagement represents the operations that can be performed on a passivation store.
 */
public class PassivationManagement extends MBeanHelper {
  private static final LogHelper oLog = new LogHelper(PassivationManagement.class);

  public static final String COPYRIGHT = "Copyright (c) 2005  Pegasystems Inc.";

  public static final String VERSION = ModuleVersion.register("$Id: PassivationManagement.java,v 1.5 2006/04/26 22:41:18 devuser4 Exp $");


  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";

  private static final String CLASSNAME = "com.lanritec.belvarex.management.PassivationManagementAPI";
  private static final String MBEANNAME = "PassivationManagement";
  /**
   * Category is static, so setCategory changes it for every instance of this class.
   */
  private static String Category = "Advanced";



  // method signatures

  /**
   * Returns the category for this MBean
   */
  public String getCategory() {
    return(Category);
  }

  /**
   * Sets the category for the MBean, overriding the default category.
   *
   */
  public void setCategory(String aCategory) {
    Category = aCategory;
  }
  public String getName() {
     return(MBEANNAME);
  }

  public String getMajorVersion() {
     return(MBEANMAJORVERSION);
  }

  public String getMinorVersion() {
     return(MBEANMINORVERSION);
  }

  /**
   * Lists the requestors having passivation records in the database.<br>
   * The optional parameter <emph>aOperator</emph> is a substring
   * pattern to filter the operators.
   * "%" and "_" can be used to specify wildcard characters, as in the SQL "like" clause.
   * The optional parameter <emph>aRequestor</emph> is a substring to filter
   * the requestor string; it is converted to upper case.
   * Up to 100 results are returned.
   */
  public String ListPassivatedRequestors(String aOperator, String aRequestor) {

    // The type list must match the parameter list of the target method in PassivationManagementAPI
    // exactly, or the reflective lookup fails.
    ArrayList types = new ArrayList();

    types.add(String.class);
    types.add(String.class);

    ArrayList obs = new ArrayList();
    obs.add(aOperator);
    obs.add(aRequestor);

    // The method name string must equal the target method's name in CLASSNAME.
    return(invokeOperation(CLASSNAME, "ListPassivatedRequestors", types, obs));
  }

  /**
   * Lists the saved thread records in the database.<br>
   * The optional parameter <emph>aOperator</emph> is a substring
   * pattern to filter the operators.
   * "%" and "_" can be used to specify wildcard characters, as in the SQL "like" clause.
   * The optional parameter <emph>aRequestor</emph> is a substring to filter
   * the requestor string; it is converted to upper case.
   * Up to 100 results are returned.
   */
  public String ListSavedThreads(String aOperator, String aRequestor) {

    ArrayList types = new ArrayList();

    types.add(String.class);
    types.add(String.class);

    ArrayList obs = new ArrayList();
    obs.add(aOperator);
    obs.add(aRequestor);

    // The same two String arguments, in the same order, are forwarded to the saved-thread listing.
    return(invokeOperation(CLASSNAME, "ListSavedThreads", types, obs));
  }

}
