package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;

/**
 *  This method generates code for the Property-Set-Special step
 *
 */
public class MethodPropertySetSpecial implements ExecuteStepMethod {
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor";

  /** Version Details */
  public static final String VERSION = ModuleVersion.register("$Id: MethodPropertySetSpecial.java,v 1.9 2006/04/26 21:10:24 devuser Exp $");

  /**
   *  Generates the property assignments for this step
   *
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext) { 
    String propNameName = "Property";
    String propValueName = "Value";
    // Property and Value name the parameters holding each name and value; the true flag separates
    // this step from other callers of doPropertiesSet.
    ActivityUtilityMethods.doPropertiesSet(aContext, propNameName, propValueName, true);
  }
}
