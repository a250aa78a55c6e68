/*
 * Exposes a configuration status query as a management bean by forwarding the ConfigurationStatus
 * operation, with no arguments, to the class named in CLASSNAME through the inherited
 * invokeOperation.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

public class ConfigurationManagement extends MBeanHelper
{
  private static final LogHelper oLog = new LogHelper(ConfigurationManagement.class);

  private static final String VERSION = ModuleVersion.register("$Id: ConfigurationManagement.java 596 2009-10-05 15:57:42Z DevUserC $");
  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.ConfigurationManagementAPI";

  private static final String MBEANNAME = "ConfigurationManagement";
  
  /**
   * Defaults to "Administration", while the other beans in this package start at "Advanced". The
   * field is static, so setCategory changes it for every instance.
   */
  private static String Category = "Administration";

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
  
  public String ConfigurationStatus()
  {
    // Both argument lists are null because the operation takes no parameters.
    return invokeOperation(CLASSNAME,"ConfigurationStatus",null,null);
  }
}
