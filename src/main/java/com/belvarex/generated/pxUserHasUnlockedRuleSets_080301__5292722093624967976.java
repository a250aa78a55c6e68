/*
 * Asks the platform whether the current user has unlocked rule sets. It runs an activity named by
 * key against the thread's security snapshot page, then reads the answer back from the same
 * parameter page. invoke unboxes the second and third arguments, so a null there throws a
 * NullPointerException.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class pxUserHasUnlockedRuleSets_080301__5292722093624967976 extends pega_rules_utilities implements Function
{
   private static final LogHelper oLog = new LogHelper( pega_rules_utilities.class);

  public Object invoke( Object[] aArgs) throws Exception
  {
    boolean pzReturnValue = pxUserHasUnlockedRuleSets08_03_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0]/*tools*/, 
((java.lang.Boolean)aArgs[1]).booleanValue()/*includeBranches*/, 
((java.lang.Boolean)aArgs[2]).booleanValue()/*useLocalized*/ );
    return Boolean.valueOf(pzReturnValue);
  }

  

public static final boolean pxUserHasUnlockedRuleSets08_03_01( PublicAPI tools, boolean includeBranches, boolean useLocalized) 
  {
    //returns true if there are unlocked rule sets
      HashStringMap aKeys = new HashStringMap();
      // The activity is found by name through this key map, which is passed as the first argument
      // of doActivity.
      aKeys.putString("pyActivityName", "pxUserHasUnlockedRuleSets");
      ParameterPage params = new ParameterPage();
      // Both flags go on the ParameterPage that the activity also writes its result into. The same
      // page object must therefore be passed to doActivity and read afterwards.
      params.putParamValue("includeBranches", 'S', includeBranches );
      params.putParamValue("useLocalized", 'S', useLocalized);
      // This page is passed to the activity as its step page, and its lookup result is used
      // without a null check.
      ClipboardPage pxSecuritySnapshot = tools.findPage("pxThread.pxSecuritySnapshot");
      tools.doActivity(aKeys, pxSecuritySnapshot, params);
      // The comparison is exact and case-sensitive, so any value other than "true" gives false.
      // equals is called on the returned value, so the activity is expected to set
      // UserHasUnlockedRuleSets.
      return params.getString("UserHasUnlockedRuleSets").equals("true");
      
  }
  
  private static final String[] pzMetadataString = { "pxUserHasUnlockedRuleSets",
            "RULE-UTILITY-FUNCTION UTILITIES PXUSERHASUNLOCKEDRULESETS--(PUBLICAPI,BOOLEAN,BOOLEAN) #20190530T200439.480 GMT",
            "08-03-01", "20190530T200439.480 GMT", "Pega-RULES", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
