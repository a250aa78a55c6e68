/*
 * Builds a fresh PropertyInfoImpl holding a mode's default entry code, adjusted only for modes
 * 'S', 's' and 'L' when mode-specific information is present.
 */
package com.lanritec.belvarex.data.internal.dictionary;

import com.lanritec.belvarex.data.external.dictionary.PropertyInfoAPI;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Distribute property information based on mode.  Only a few modes have any mode-specific information attached.
 */
public class DictionaryInfoForMode
{
  private final static String VERSION = ModuleVersion.register("$Id:$");

  private DictionaryInfoForMode()
  {
    // Throwing here blocks instantiation even through reflection, leaving only the static method
    // usable.
    throw new RuntimeException();
  }
  
  public static PropertyInfoAPI.I getDefault(char aMode, String aModeSpecificInfo)
  {
    String defaultEntryCode = PropertyInfoImpl.getDefaultEntryCode(aMode);
    // For 'S' and 'L', the info is appended to "S*N" or "L*N", e.g. "Abc" gives "S*NAbc". For 's',
    // each '?' in the default code becomes the info's first character.
    if (aMode == 'S' && !StringUtils.isBlank(aModeSpecificInfo))
    {
      defaultEntryCode = getEntryCodeWithClass("S*N", aModeSpecificInfo);
    }
    else if (aMode == 's' && !StringUtils.isBlank(aModeSpecificInfo))
    {
      defaultEntryCode = defaultEntryCode.replace('?', aModeSpecificInfo.charAt(0));
    }
    else if (aMode == 'L'  && !StringUtils.isBlank(aModeSpecificInfo))
    {
        defaultEntryCode = getEntryCodeWithClass("L*N", aModeSpecificInfo);
    }
      
    return new PropertyInfoImpl(defaultEntryCode, false);
  }

  private static String getEntryCodeWithClass(String aEntryCode, String aModeSpecificInfo) 
  {
	  StringBuilder builder = new StringBuilder(aModeSpecificInfo.length()+3);
	  builder.append(aEntryCode);
	  builder.append(aModeSpecificInfo);
	  
	  return builder.toString();
  }  
}
