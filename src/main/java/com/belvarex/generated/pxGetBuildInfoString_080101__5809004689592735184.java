/*
 * Returns the display version string from BuildInfo as the function's result. If that lookup
 * throws, it logs the exception text and returns empty text. invoke unboxes the two positional
 * flags and hands them to the static method.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.util.BuildInfo;

@SuppressWarnings("all") // auto generated class


public class pxGetBuildInfoString_080101__5809004689592735184 extends pega_rules_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

    public Object invoke(Object[] aArgs) throws Exception
  {
    // Both entries are unboxed, so they must be non-null Booleans.
    String pzReturnValue = pxGetBuildInfoString08_01_01((Boolean) aArgs[0],(Boolean) aArgs[1]);

    return pzReturnValue;
  }

  public static final String pxGetBuildInfoString08_01_01(boolean showGA, boolean showDistributionWarning)
  {
      try {
          return BuildInfo.getDisplayVersion();
      }
      catch (Exception e) {
          // The log line carries only the exception's toString, not its stack trace.
          oLog.error("Unable to acquire the PRPC build label from BuildInfo in pxGetBuildInfoString: " + e.toString());
          // Callers get empty text instead of the exception.
          return "";
      }
  }

  private static final String []pzMetadataString = {"pxGetBuildInfoString","RULE-UTILITY-FUNCTION UTILITIES PXGETBUILDINFOSTRING #20180713T131444.510 GMT","08-01-01","20180713T131444.510 GMT","Pega-RULES","Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  } // End pzGetMetaData


  /**
    * Used to get the ruleset version numbers for all the rules inside the
    * non-incremental (for unqualified lookup) jar file
    */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Puts the ruleset name at index 4 first, then the version string at index 2.
    return new String[]{pzMetadataString[4],pzMetadataString[2]};
  } // End getRuleSetForUnqualifiedVersion

}
