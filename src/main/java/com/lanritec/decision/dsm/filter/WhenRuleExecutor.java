package com.lanritec.decision.dsm.filter;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Interface for the component that takes care of the When Rule invocation
 *
 */
public interface WhenRuleExecutor {
  
  public static final String VERSION = ModuleVersion.register("$Id: WhenRuleExecutor.java 0 2019-10-10 14:59:39Z - $");
  
  public static final String COPYRIGHT = "Copyright (c) 2013  Example Vendor Ltd.";
  
  /**
   * Returns the boolean result of the when rule named by keys, evaluated with params as its
   * parameter page.
   */
  public boolean evaluateWhen(StringMap keys, ParameterPage params);

}
