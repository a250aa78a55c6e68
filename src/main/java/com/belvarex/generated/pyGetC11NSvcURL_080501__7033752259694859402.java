/*
 * Builds the base URL of a service from up to three sources, tried in order: the requestor's
 * operator page, a settings instance opened from the database, and the dynamic setting lookup. The
 * first non-blank value is kept. A trailing slash is added if needed, and then the build display
 * version and another slash are appended. The result stays null or blank when every source is
 * empty, and invoke returns it unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.StringUtils;

public class pyGetC11NSvcURL_080501__7033752259694859402 extends pega_rules_utilities implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_rules_utilities.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    String pzReturnValue = pyGetC11NSvcURL08_05_01();
    return pzReturnValue;
  }

  

public static final String pyGetC11NSvcURL08_05_01() 
  {
    PRThread thrHandle = ThreadContainer.get();
    PublicAPI tools = thrHandle.getPublicAPI();
    String staticContentServer = null;
    // Get url from the operator page
    ClipboardPage rulePage = tools.findPage("pxRequestor.OperatorID");
    if(rulePage != null)
    {
      staticContentServer = rulePage.getStringIfPresent("pxConstellationSvcURL");
    }
    // If not found, try the Dynamic System Settings instance
    if(StringUtils.isBlank(staticContentServer))
    {
      Database db = tools.getDatabase();
      ClipboardPage dssPage = null;
      try
      {
        // A database failure is logged and swallowed, so the dynamic lookup below still gets a
        // chance to supply the value.
        dssPage = db.open("DATA-ADMIN-SYSTEM-SETTINGS PEGA-UIENGINE!COSMOSSERVICESURI", false);
        if(dssPage != null)
        {
          staticContentServer = dssPage.getString("pySetting");
        }
      }
      catch(DatabaseException dbe)
      {
        oLog.error("From pyGetC11NSvcURL: ");
        oLog.error(dbe);
      }
      //END of Try
    }
    //END of If
    // Fall back to the dynamic setting lookup
    if(StringUtils.isBlank(staticContentServer))
    {
      // This is the last source, used only when both earlier ones gave a blank value.
      staticContentServer = tools.getSystemSettings().getDynamic("Pega-UIEngine", "CosmosServicesURI");
    }
    //END of If
    if(staticContentServer != null && 
      !StringUtils.isBlank(staticContentServer) && !"null".equals(staticContentServer) && staticContentServer.charAt(staticContentServer.length() - 1) != '/')
    {
      staticContentServer = staticContentServer.concat("/");
    }
    //END of If
    if(staticContentServer != null && 
      !StringUtils.isBlank(staticContentServer) && !"null".equals(staticContentServer))
    {
      staticContentServer = staticContentServer.concat(BuildInfo.getDisplayVersion()).concat("/");
    }
    //END of If
    return staticContentServer;
  }
  
  private static final String[] pzMetadataString = { "pyGetC11NSvcURL",
            "RULE-UTILITY-FUNCTION UTILITIES PYGETC11NSVCURL--() #20200430T150724.276 GMT",
            "08-05-01", "20200624T131901.357 GMT", "Pega-RULES", "Yes" };

  /**
   * Returns the metadata for this rule.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns the fifth and third metadata entries, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
