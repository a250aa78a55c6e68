/*
 * Builds a space-separated browser class string such as "ie ie11", "wk safari no-flex" or "edge"
 * for the requesting browser. The static method first tries to read a Trident version number from
 * the first User-Agent request header, then asks the runtime's browser utilities which browser is
 * in use. The utilities are queried in a fixed order and the first match returns, so that order
 * decides the result when more than one check could succeed. The invoke method adapts the static
 * method to the Function interface, and the metadata accessors expose a fixed array describing the
 * rule.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.runtime.IAutoStreamRuntime;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class pzGetBrowserClassString_080101_5899355659558514767 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  /**
   * Expects the runtime as the first argument and passes it on unchanged.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    String pzReturnValue = pzGetBrowserClassString08_01_01((IAutoStreamRuntime)aArgs[0]);
    return (Object)pzReturnValue;
  }

  public static final String pzGetBrowserClassString08_01_01(IAutoStreamRuntime pzAuto)
  {
    PublicAPI tools = null;
    // The PublicAPI comes from the current thread's context rather than from the arguments, and
    // both the header lookup and the standards-mode parameter read go through it.
    PRThread thisThread = ThreadContainer.get();
    if (thisThread != null)
    {
      tools = thisThread.getPublicAPI();
    }
    // Stays empty unless a non-empty Trident number is found; an empty value later disables the
    // version remapping.
    String tridentVer = "";
    try {
      List headers = ((PegaAPI)tools).getHTTPHeaders("User-Agent");
      if (headers != null) { String userAgent = (String)headers.get(0);
        // Captures the digits after "Trident/", which may be none, so the group is checked for
        // length before use; "Trident/7.0" yields "7".
        Pattern pattern = Pattern.compile("Trident/([0-9]*)");
        Matcher matcher = pattern.matcher(userAgent);
        if ((matcher.find()) && (matcher.group(1).trim().length() != 0)) {
          tridentVer = matcher.group(1).trim(); }  }
    } catch (Exception e) { oLog.error("Error in detecting browser version via trident and regex"); }

    if (pzAuto.getBrowserUtils().isIE()) {
      String ieVersion = pzAuto.getBrowserUtils().getBrowserVersion();
      // Keeps only the major version before the first dot, so "7.0" becomes "7".
      ieVersion = ieVersion.substring(0, ieVersion.indexOf('.'));
      // A reported major version of 7 is replaced by the Trident number plus 4 only when the
      // inStandardsMode parameter is "true" and a Trident number was found; for example Trident 7
      // gives 7 + 4 = 11, so the result is "ie ie11". If the number cannot be parsed, the logged
      // error leaves "7" in place.
      if ((ieVersion.equalsIgnoreCase("7")) && ("true".equalsIgnoreCase(tools.getParamValue("inStandardsMode"))) && (!("".equals(tridentVer)))) {
        try { ieVersion = String.valueOf(Integer.valueOf(tridentVer).intValue() + 4);
        } catch (Exception e) { oLog.error("Trident version is not a number");
        }
      }

      return new StringBuilder("ie ie").append(ieVersion).toString();
    }
    if (pzAuto.getBrowserUtils().isFF()) {
      return "ff";
    }

    if (pzAuto.getBrowserUtils().isChrome()) {
      return "wk chrome";
    }
    if (pzAuto.getBrowserUtils().isSafari()) {
      String safariVersion = pzAuto.getBrowserUtils().getBrowserVersion();
      // Major Safari version, as for the "ie" branch; "8.1" gives 8, which is below 9 and adds "
      // no-flex" ("wk safari no-flex"), while "10.0" gives just "wk safari".
      safariVersion = safariVersion.substring(0, safariVersion.indexOf('.'));
      String safariversionClass = "";
      try {
        if (Integer.valueOf(safariVersion).intValue() < 9)
          safariversionClass = " no-flex";
      } catch (Exception e) {
        oLog.error("Safari version is not a number");
      }
      return new StringBuilder("wk safari").append(safariversionClass).toString();
    }
    if (pzAuto.getBrowserUtils().isWebkit()) {
      return "wk";
    }
    if (pzAuto.getBrowserUtils().isEdge())
    {
      return "edge";
    }
    // Empty when none of the browser checks match.
    return "";
  }

  /**
   * Fixed rule description; the accessor below picks entries 4 and 2, the owning rule set name and
   * the version string.
   */
  private static final String[] pzMetadataString = { "pzGetBrowserClassString", "RULE-UTILITY-FUNCTION HARNESS PZGETBROWSERCLASSSTRING--(IAUTOSTREAMRUNTIME) #20180713T133339.934 GMT", "08-01-01", "20180713T133339.934 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData() {
    // Returns the shared static array itself, not a copy.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
