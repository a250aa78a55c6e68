/*
 * Exposes declarative rule caches and rule descriptions as a management bean by forwarding each
 * operation, by name, to the class named in CLASSNAME through the inherited invokeOperation.
 * Queries take no arguments, one key, two keys or four strings. Each passes parallel lists of
 * String types and values in parameter order, or null lists when there are no arguments. The
 * category is kept in a static field that every instance shares.
 */
package com.lanritec.belvarex.management.internal;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.ArrayList;

public class DeclarativeRulesManagement extends MBeanHelper
{
  // logging info
  private static final LogHelper oLog = new LogHelper(DeclarativeRulesManagement.class);

  private static final String VERSION = ModuleVersion.register("$Id: DeclarativeRulesManagement.java 596 2009-10-05 15:57:42Z DevUserC $");
  private static final String MBEANMAJORVERSION="1";
  private static final String MBEANMINORVERSION="0";
  private static final String MBEANNAME = "DeclarativeRulesManagement";
  private static final String CLASSNAME = "com.lanritec.belvarex.management.internal.DeclarativeRulesManagementAPI";
  
  /**
   * Static, so one category serves every instance, and setCategory changes it for all of them.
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

  public String getDeclarativeRuntimeMode()
  {
    return invokeOperation(CLASSNAME, "getDeclarativeRuntimeMode", null, null);
  }
  
  public String listCaches()
  {
    return invokeOperation(CLASSNAME, "listCaches", null, null);
  }
  
  public String getCacheDetail(String aCacheKey)
  {
    ArrayList alTypes = new ArrayList();
    alTypes.add(String.class);
    ArrayList<Object> alValues = new ArrayList<Object>();
    alValues.add(aCacheKey);
    
    return invokeOperation(CLASSNAME, "getCacheDetail", alTypes, alValues);
  }
  
  public String getCacheClassDetail(String aCacheKey, String aClassName)
  {
    // Cache key first, class name second, in both lists, so the positions of types and values line
    // up.
    ArrayList alTypes = new ArrayList();
    alTypes.add(String.class);
    alTypes.add(String.class);
    ArrayList<Object> alValues = new ArrayList<Object>();
    alValues.add(aCacheKey);
    alValues.add(aClassName);
    
    return invokeOperation(CLASSNAME, "getCacheClassDetail", alTypes, alValues);
  }
  
  public String getRuleDetail(String aRuleKey)
  {
    ArrayList alTypes = new ArrayList();
    alTypes.add(String.class);
    ArrayList<Object> alValues = new ArrayList<Object>();
    alValues.add(aRuleKey);
    
    return invokeOperation(CLASSNAME, "getRuleDetail", alTypes, alValues);
  }

  public String DeclarativeRulesList()
  {
    return invokeOperation(CLASSNAME, "DeclarativeRulesList", null, null);
  }

  public String ClearDeclarativeNetworks()
  {
    // The operation name sent is "ClearNetworks", not the method's own name, so the target must
    // provide an operation with that name.
    return invokeOperation(CLASSNAME, "ClearNetworks", null, null);
  }

  public String ClearEditedDeclarativeRuleCache()
  {
	  // Takes no arguments, so both lists are null.
	  return invokeOperation(CLASSNAME, "ClearEditedDeclarativeRuleCache", null, null);
  }
  
  public String EditedDeclarativeRuleReport()
  {
	  return invokeOperation(CLASSNAME, "EditedDeclarativeRuleReport", null, null);
  }
  
  public String DescribeDeclarativeRule(String classname, String property, String rulesets, String locale)
  {
    // Four String types followed by four values in the same order: classname, property, rulesets,
    // locale. A null argument still takes its slot, so the later values keep their positions.
    ArrayList alTypes = new ArrayList();
    alTypes.add(String.class);
    alTypes.add(String.class);
    alTypes.add(String.class);
    alTypes.add(String.class);
    ArrayList<Object> alValues = new ArrayList<Object>();
    alValues.add(classname);
    alValues.add(property);
    alValues.add(rulesets);
    alValues.add(locale);
    
    return invokeOperation(CLASSNAME, "DescribeDeclarativeRule", alTypes, alValues);
  }
}
