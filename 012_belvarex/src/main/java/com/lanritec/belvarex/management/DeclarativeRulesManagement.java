package com.lanritec.belvarex.management;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

/**
 * <p>
 * Pega Rules Engine Management Bean.
 * </p>
 * <p>
 * Extends <code>MBeanHelper</code>, and is supported by
 * <code>DeclarativeRulesManagementAPI</code>, which provides support for
 * listing and describing declarative rules.
 * </p>
 */
public class DeclarativeRulesManagement extends MBeanHelper {

  /**
   * Logger for this bean; no call in this class writes to it.
   */
  private final static LogHelper oLog = new LogHelper(DeclarativeRulesManagement.class);

  public static final String COPYRIGHT = "Copyright (c) 2005  Acme Software";

  public static final String VERSION = ModuleVersion.register("$Id: DeclarativeRulesManagement.java,v 1.7 2006/05/25 21:45:41 jdoe Exp $"); 

  private static final String MBEANMAJORVERSION = "1";

  private static final String MBEANMINORVERSION = "0";

  private static final String MBEANNAME = "DeclarativeRulesManagement";

  private static final String CLASSNAME = "com.lanritec.belvarex.management.DeclarativeRulesManagementAPI";

  /** Category name */
  private static String Category = "Advanced";

  /**
   * Get category name
   */
  public String getCategory() {
    return Category;
  }

  /**
   * Set category name
   */
  public void setCategory(String aCategory) {
    // Category is static, so setting it on one instance changes the value every instance of this
    // bean reports.
    Category = aCategory;
  }

  /**
   * Get MBean name.
   */
  public String getName() {
    return MBEANNAME;
  }

  /**
   * Get MBean major version.
   */
  public String getMajorVersion() {
    return MBEANMAJORVERSION;
  }

  /**
   * Get MBean minor version.
   */
  public String getMinorVersion() {
    return MBEANMINORVERSION;
  }

  /**
   * DeclarativeRulesList MBean operation.
   * <p>
   * Lists defined declarative rules.
   * </p>
   * 
   * @return Formatted XML string
   */
  public String DeclarativeRulesList() {

    // The operation is invoked by name on DeclarativeRulesManagementAPI, so this string must match
    // a public method there exactly; null type and argument lists select the no-argument form.
    return invokeOperation(CLASSNAME, "DeclarativeRulesList", null, null);
  }

  /**
   * ClearDeclarativeNetworks MBean operation.
   * <p>
   * Clear cached declarative networks.
   * </p>
   * 
   * @return Formatted XML string from List operation
   */
  public String ClearDeclarativeNetworks() {

    // The API method is named ClearNetworks, not ClearDeclarativeNetworks; the bean operation name
    // and the invoked name differ on purpose and must both stay in step with their targets.
    return invokeOperation(CLASSNAME, "ClearNetworks", null, null);
  }

  /**
   * DescribeDeclarativeRule MBean operation.
   * 
   * @param classname
   * @param property
   * @param rulesets
   * @param locale
   * @return Formatted XML string
   */
  public String DescribeDeclarativeRule(String classname, String property, String rulesets, String locale) {

    // Types and values are passed as parallel lists, so their order must match the API signature
    // (classname, property, rulesets, locale) and each other.
    ArrayList types = new ArrayList();
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    types.add(String.class);
    // Null arguments are added as they stand; the API method dereferences rulesets and locale, so
    // null there ends in its error response.
    ArrayList obs = new ArrayList();
    obs.add(classname);
    obs.add(property);
    obs.add(rulesets);
    obs.add(locale);
    return invokeOperation(CLASSNAME, "DescribeDeclarativeRule", types, obs);
  }

}
