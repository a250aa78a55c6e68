/*
 * Holds SOAP service flags and a maximum rule browse value in a lazily created singleton; callers
 * of getInstance share one instance and its fields.
 */
package com.lanritec.belvarex.integration.engine.internal;

import com.lanritec.belvarex.priv.ModuleVersion;

public class DynamicSystemSettings 
{
  private static final String VERSION = ModuleVersion.register("$Id: DynamicSystemSettings.java 207693 2016-08-11 23:17:59Z JordanLee $");
  
  /**
   * volatile makes a thread that sees a non-null value also see the fully constructed object,
   * which the unlocked first check relies on.
   */
  private static volatile DynamicSystemSettings INSTANCE;
  
  /**
   * Get the singleton instance
   * 
   * @return the instance
   */
  public static DynamicSystemSettings getInstance()
  {
    DynamicSystemSettings inst;
    inst = INSTANCE;
    if (inst == null) 
    {
      synchronized (DynamicSystemSettings.class) 
      {
        inst = INSTANCE;
        // Checked again under the lock so two threads racing past the first check create only one
        // instance.
        if (inst == null)
        {
          inst = new DynamicSystemSettings();
          INSTANCE = inst;
        }
      }
    }
    return INSTANCE;
  }
  
  private boolean gSOAPServicePreserveWhiteSpaces = false;
  private boolean gSOAPServiceAddElementNamespaces = false;
  /**
   * Stored as text with default 0; nothing here parses or checks it.
   */
  private String gMaxRuleBrowse = "0";
  
  public String getMaxRuleBrowse()
  {
    return gMaxRuleBrowse;
  }
  public void setMaxRuleBrowse(String gMaxRuleBrowse)
  {
    this.gMaxRuleBrowse = gMaxRuleBrowse;
  }
 
  public boolean isSOAPServiceAddElementNamespaces()
  {
    return gSOAPServiceAddElementNamespaces;
  }
  public void setSOAPServiceAddElementNamespaces(boolean soapServiceAddElementNamespaces)
  {
    gSOAPServiceAddElementNamespaces = soapServiceAddElementNamespaces;
  }
 
  public boolean isSOAPServicePreserveWhiteSpaces()
  {
    return gSOAPServicePreserveWhiteSpaces;
  }
  public void setSOAPServicePreserveWhiteSpaces(boolean soapServicePreserveWhiteSpaces)
  {
    gSOAPServicePreserveWhiteSpaces = soapServicePreserveWhiteSpaces;
  }
  
}
