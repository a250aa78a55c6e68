package com.lanritec.belvarex.priv.alert;

import com.lanritec.belvarex.priv.DefaultPropertyWhitelist;
import com.lanritec.belvarex.priv.ModuleVersion;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BaseAlertBuildContext implements AlertBuildContext
{
  public static final String VERSION = ModuleVersion.register("$Id: BaseAlertBuildContext.java 0 2019-10-10 14:59:40Z - $");

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";

  /**
   * The default of 8 turns on both the version 7 and version 8 fields in DefaultAlertSerializer.
   * setAlertOptions never changes it.
   */
  protected static int mAlertVersion = 8;

  private static boolean mIncludeParamPageInAlerts = true;
  private static String[] obfuscateKeywords = null;
  private static Set<String> allowedKeywords = new HashSet<String>();
  private static String filterType = "allowed";
  private static int mAlertStackDepth = 5;

  // alert options to truncate parameter page entries (-1 means no limit)
  private static int mMaxIndividualValueLen = -1;
  /**
   * The total length is checked after each entry is appended, so the output can pass this limit by
   * one entry plus "+=+;". A per-value limit of 0 turns each non-empty value into "+".
   */
  private static int mMaxFullValueLen = -1;

  protected static Map alertOptionMap;

  /**
   * Linear scan with an exact, case-sensitive match.
   */
  private static boolean obfuscateKeywordName(String paramName)
  {
    if(obfuscateKeywords == null)
    {
      return false;
    }
    int numKeywords = obfuscateKeywords.length;
    for(int i = 0; i < numKeywords; i++)
    {
      if(obfuscateKeywords[i].equals(paramName))
      {
        return true;
      }
    }

    return false;
  }

  @Override
  public AlertBuildContext.ParameterPageFilterType filterType()
  {
    return filterType.equalsIgnoreCase("allowed") ? AlertBuildContext.ParameterPageFilterType.ALLOWED : AlertBuildContext.ParameterPageFilterType.OBFUSCATED;
  }

  @Override
  public boolean allowedKeyword(String aKey)
  {
    return allowedKeywords.contains(aKey);
  }

  @Override
  public boolean obfuscateKeyword(String aKey)
  {
    return obfuscateKeywordName(aKey);
  }

  @Override
  public int maxIndividualValueLen()
  {
    return mMaxIndividualValueLen;
  }

  @Override
  public int maxFullValueLen()
  {
    return mMaxFullValueLen;
  }

  @Override
  public boolean includeParamPageInAlerts()
  {
    return mIncludeParamPageInAlerts;
  }

  @Override
  public int alertStackDepth()
  {
    return mAlertStackDepth;
  }

  @Override
  public int alertVersion()
  {
    return mAlertVersion;
  }

  /**
   * The casts expect Boolean, Integer and String values. Any other type throws ClassCastException,
   * and fields set before that key keep their new values.
   */
  public synchronized static void setAlertOptions(Map aOptionMap)
  {
    if (aOptionMap == null)
    {
      return;
    }

    Boolean bIncludeParamPageInfo = (Boolean) aOptionMap.get("alerts/general/includeparameterpage");
    if(bIncludeParamPageInfo != null)
    {
      mIncludeParamPageInAlerts = bIncludeParamPageInfo.booleanValue();
    }

    Integer stackDepth = (Integer) aOptionMap.get("alerts/general/stackdepth");
    if(stackDepth != null)
    {
      mAlertStackDepth = stackDepth.intValue();
    }

    // options to truncate parameter page entries
    Integer maxFullValueLen = (Integer) aOptionMap.get("alerts/parameterpage/maxFullValueLen");
    if(maxFullValueLen != null)
    {
      mMaxFullValueLen = maxFullValueLen.intValue();
    }
    Integer maxIndividualValueLen = (Integer) aOptionMap.get("alerts/parameterpage/maxIndividualValueLen");
    if(maxIndividualValueLen != null)
    {
      mMaxIndividualValueLen = maxIndividualValueLen.intValue();
    }

    String keywordList = (String) aOptionMap.get("alerts/parameterpage/obfuscateKeywords");
    String[] keywords = null;
    // Two extra slots hold the built-in names: "ssn;pin" gives ssn, pin, Password, UserIdentifier.
    // An empty string splits to one empty entry.
    int numKeywords = 2;
    if(keywordList != null)
    {
      keywords = keywordList.split(";");
      numKeywords += keywords.length;
    }

    obfuscateKeywords = new String[numKeywords];
    if(keywords != null)
    {
      for(int i = 0; i < (numKeywords - 2); i++)
      {
        obfuscateKeywords[i] = keywords[i];
      }
    }

    obfuscateKeywords[numKeywords - 2] = "Password";
    obfuscateKeywords[numKeywords - 1] = "UserIdentifier";

    String aRmtFilterType = (String)aOptionMap.get("alerts/parameterpage/remoteFilterType");
    // A missing or unrecognised value falls back to "allowed".
    if( (null != aRmtFilterType) && ("allowed".equalsIgnoreCase(aRmtFilterType) || "obfuscate".equalsIgnoreCase(aRmtFilterType)) )
    {
        filterType = aRmtFilterType;
    }
    else
    {
        filterType = "allowed"; // Default
    }

    if(filterType.equalsIgnoreCase("allowed"))
    {
      keywordList = (String) aOptionMap.get("alerts/parameterpage/allowedKeywords");
      keywords = null;
      // The set is cleared first, so keywords from earlier calls do not stay; it holds only the
      // current list.
      if(keywordList != null && !keywordList.isEmpty())
      {
        keywords = keywordList.split(";");
        allowedKeywords.clear();
        for(String s : keywords)
        {
          allowedKeywords.add(s);
        }
      }
      else
      {
        allowedKeywords.clear();
      }

      // Enum constant names are always added, so the allowed set is not empty in allowed mode even
      // with no list configured.
      DefaultPropertyWhitelist[] whitelists = DefaultPropertyWhitelist.values();
      for(Enum e : whitelists)
      {
        allowedKeywords.add(e.name());
      }

    }
  }

}
