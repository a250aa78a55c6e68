package com.lanritec.belvarex.management.internal.open;

import com.lanritec.belvarex.management.internal.MBeanHelper;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * The methods here forward by name to the class in CLASSNAME and do no diagnostic work themselves.
 */
public class Diagnostics extends MBeanHelper
{

    public Diagnostics() {
		super();
	}

    private static final String VERSION = ModuleVersion.register("$Id: Diagnostics.java 128875 2015-03-20 15:43:22Z JaneRoe $");

    private static final LogHelper oLog = new LogHelper(Diagnostics.class);

    private static final String MBEANMAJORVERSION = "2";
    private static final String MBEANMINORVERSION = "0";
    private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.open.DiagnosticsAPI";
    private static final String MBEANNAME = "Diagnostics";
    /**
     * Static, so setCategory affects every Diagnostics instance, not only the one it is called on.
     */
    private static String Category = "Administration";

    /**
     * Return the "category" of the MBean
     *
     * @return
     */
    public String getCategory() {
        return Category;
    }

    /**
     * Set the "category" of the MBean
     *
     * @param aCategory
     */
    public void setCategory(String aCategory) {
        Category = aCategory;
    }



    /**
     * Return the name of the MBean.
     *
     * @return The Name of the mbean.
     */
    public String getName() {
        return MBEANNAME;
    }

    /**
     * Return the major version of the MBean.
     *
     * @return The major version of the mbean.
     */
    public String getMajorVersion() {
        return MBEANMAJORVERSION;
    }

    /**
     * Return the minor version of the MBean.
     *
     * @return The minor version of the mbean.
     */
    public String getMinorVersion() {
        return MBEANMINORVERSION;
    }

    /**
     * Verifies the set up of the database handle.
     *
     * @return the result of the verification
     */
    public String VerifyHandleSetup()
    {
		// Passing null types and values selects the no-argument form of the operation.
		return this.invokeOperation(CLASSNAME, "VerifyHandleSetup", null, null);
    }

  /**
   * Get visibility data for the given class.
   * @param className fully-qualified class name of the rule
   * @return visibility data
   */
  public String GetClassVisibility(String className) {
      // The types and values lists are matched by position, so the single String.class entry pairs
      // with className.
      ArrayList types = new ArrayList();
      types.add(String.class);
      ArrayList obs = new ArrayList();
      // A null className is still added to the list, so a null argument is passed on as it is.
      obs.add(className);
      return this.invokeOperation(CLASSNAME, "GetClassVisibility", types, obs);
  }

}
