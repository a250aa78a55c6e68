package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.DefaultPropertyWhitelist;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A context determining how to build an alert.
 */
public class BaseAlertBuildContext implements AlertBuildContext
{
  private static final String VERSION = ModuleVersion.register("$Id: BaseAlertBuildContext.java 207693 2016-08-11 23:17:59Z jdoe $");
  
  /**
   * All settings are static, so every context object shares the values last given to
   * setAlertOptions.
   */
  protected static int mAlertVersion=8;
/** True if the parameter page data should be included in alerts. */
 private static boolean mIncludeParamPageInAlerts = true;
 /** Obfuscate keywords */
 private static String obfuscateKeywords[] = null;
 /** allowed keywords for parameter page */
 private static Set<String> allowedKeywords = new HashSet<String>();
 /** parameter page filter type, "allowed" or "obfuscate" */
 private static String  filterType = "allowed";
 /** depth of stack frames included in alert */
 private static int mAlertStackDepth = 5;
 /** max length of a single parameter value before it is trimmed */
 private static int mMaxIndividualValueLen = -1;
 /** max parameter page size contents before parameter page is trimmed */
 private static int mMaxFullValueLen = -1;
 
 /** Options for alerts */
 protected static Map alertOptionMap;

  private static boolean obfuscateKeywordName(final String paramName)
  {
    if (obfuscateKeywords == null) return false;
    int numKeywords = obfuscateKeywords.length;
    for (int i = 0; i<numKeywords; i++)
    {
      if (obfuscateKeywords[i].equals(paramName)) return true;
    }
    return false;
  }

  @Override
  public ParameterPageFilterType filterType() 
  {
    return filterType.equalsIgnoreCase("allowed") ? 
        ParameterPageFilterType.ALLOWED : ParameterPageFilterType.OBFUSCATED;
  }

  @Override
  public boolean allowedKeyword(String akey) 
  {
    return allowedKeywords.contains(akey);
  }

  @Override
  public boolean obfuscateKeyword(String akey) 
  {
    return obfuscateKeywordName(akey);
  }

  @Override
  public int maxIndividualValueLen() {
    return mMaxIndividualValueLen;
  }

  @Override
  public int maxFullValueLen() {
    return mMaxFullValueLen;
  }

  @Override
  public boolean includeParamPageInAlerts() {
    return mIncludeParamPageInAlerts;
  }

  @Override
  public int alertStackDepth() {
    return mAlertStackDepth;
  }

  @Override
  public int alertVersion() {
    return mAlertVersion;
  }
  
  public static synchronized void setAlertOptions(final Map aOptionMap)
  {
 
    // A null map leaves every setting as it was.
    if (aOptionMap == null) return;
    // Values must be of the cast types, or this throws ClassCastException.
    Boolean bIncludeParamPageInfo = (Boolean)aOptionMap.get("alerts/general/includeparameterpage");
 
    if(bIncludeParamPageInfo != null)
    {
      mIncludeParamPageInAlerts = bIncludeParamPageInfo.booleanValue();
    }
   
    Integer stackDepth = (Integer)aOptionMap.get("alerts/general/stackdepth");
 
    if(stackDepth != null)
    {
      mAlertStackDepth = stackDepth.intValue();
    }
  
    Integer maxFullValueLen = (Integer)aOptionMap.get("alerts/parameterpage/maxFullValueLen");
    if(maxFullValueLen != null)
    {
      mMaxFullValueLen = maxFullValueLen.intValue();
    }
  
    Integer maxIndividualValueLen = (Integer)aOptionMap.get("alerts/parameterpage/maxIndividualValueLen");
    if(maxIndividualValueLen != null)
    {
      mMaxIndividualValueLen = maxIndividualValueLen.intValue();
    }
  
    // configured keywords plus the two built-in ones
    int numKeywords = 2;
    String keywordList = (String)aOptionMap.get("alerts/parameterpage/obfuscateKeywords");
    String keywords[] = null;
    if (keywordList != null)
    {
      keywords = keywordList.split(";");
      numKeywords+=keywords.length;
    }
    // Rebuilt on each call with the configured keywords first and the two built-in names last.
    // Example: "a;b" gives a, b, Password, UserIdentifier.
    obfuscateKeywords = new String[numKeywords];
    if (keywords != null)
    {
      for (int i = 0; i<numKeywords-2; i++)
      {
        obfuscateKeywords[i] = keywords[i];
      }
    }
    obfuscateKeywords[numKeywords-2] = "Password";
    obfuscateKeywords[numKeywords-1] = "UserIdentifier";
    
    String aRmtFilterType = (String)aOptionMap.get("alerts/parameterpage/remoteFilterType");
    if ("allowed".equalsIgnoreCase(aRmtFilterType) || "obfuscate".equalsIgnoreCase(aRmtFilterType))
    {
      filterType = aRmtFilterType;
    }
    else
    {
      filterType = "allowed"; // default stricter filtering
    }
    
    if (filterType.equalsIgnoreCase("allowed"))
    {
      keywordList = (String)aOptionMap.get("alerts/parameterpage/allowedKeywords");
      keywords = null;
      if (keywordList != null && !keywordList.isEmpty())
      {
        keywords = keywordList.split(";");
        allowedKeywords.clear();
        for (String s : keywords)
        {
          // The set is cleared first, so keywords from earlier calls do not stay; it holds
          // only the current list.
          allowedKeywords.add(s);
        }
      }
      else
      {
        allowedKeywords.clear();
      }
      
      // add by default anything which is whitelisted
      for (DefaultPropertyWhitelist whiteListKey : DefaultPropertyWhitelist.values())
      {
        allowedKeywords.add(whiteListKey.name());
      }
    }
  }

}
