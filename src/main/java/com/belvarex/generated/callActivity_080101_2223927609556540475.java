/*
 * Runs an activity by name against a primary page and a parameter page on the current thread and
 * discards its results. The class name is taken from the page, the activity name is cut to its
 * last dot-separated part, and a key map identifies the rule for doActivity. Afterwards the step
 * status is checked, and a no-access result is turned into an exception.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.PRAppRuntimeException;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;

public class callActivity_080101_2223927609556540475 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_rules_utilities.class);
  public java.lang.Object invoke(java.lang.Object[] aArgs) throws java.lang.Exception
  {
    callActivity08_01_01 ( ((com.lanritec.belvarex.pub.clipboard.ClipboardPage) aArgs[0]), ((java.lang.String) aArgs[1]), ((com.lanritec.belvarex.pub.runtime.ParameterPage) aArgs[2]));
    return null;
  }

  public static final void callActivity08_01_01( com.lanritec.belvarex.pub.clipboard.ClipboardPage primaryPage, java.lang.String activityName, com.lanritec.belvarex.pub.runtime.ParameterPage paramPage)
  {
    PublicAPI tools = null;
    PRThread thisThread = ThreadContainer.get();
  
    if (thisThread != null) {
      tools = thisThread.getPublicAPI();
  
      // With no primary page, the lookup falls back to this class name.
      String className = "@baseclass";
  
      if (primaryPage != null) {
        className = primaryPage.getClassName();
       }
  
      // Strip any ruleset qualifier and keep only the activity name
      if (activityName.contains(".")) {
        // split takes a regex, hence the escaped dot. MySet.Sub.DoWork gives three tokens and
        // keeps DoWork. A null activity name throws NullPointerException at contains.
        String[] tokens = activityName.split("\\.");
        int numberOfTokens = tokens.length;
        activityName = tokens[numberOfTokens - 1];
      }
  
      HashStringMap params = new HashStringMap();
      params.putString("pxObjClass", "Rule-Obj-Activity");
      params.putString("pyClassName", className);
      params.putString("pyActivityName", activityName);
  
      // Call the Activity, don't keep the results...
      tools.doActivity(params, primaryPage, paramPage);

      // An error is raised only when the latest step severity is 30 and the message name is
      // jAPIFlow-ActivityExecutionNoAccess; it carries the latest message. Every other status
      // returns normally.
      if (tools.getStepStatus().getLatestSeverity() == 30 && 
            tools.getStepStatus().getLatestMessageName().equals("jAPIFlow-ActivityExecutionNoAccess")) {
        throw new PRRuntimeException(tools.getStepStatus().getLatestMessage());
      } else {
        return;
      }
    } else {
      // Without a thread context no API is available, so the call fails before the page is
      // touched.
      throw new PRAppRuntimeException("Pega-RULES", 0, "Unable to obtain current thread");
    }
  }
  private static final String[] pzMetadataString =  { "callActivity","RULE-UTILITY-FUNCTION UTILITIES CALLACTIVITY #20180713T131442.960 GMT","08-01-01","20180713T131442.960 GMT","Pega-RULES","Yes"} ;
  public final String[] pzGetMetaData()  { return pzMetadataString; }
  public static String[] getRuleSetForUnqualifiedVersion(){return new String[]{ "Pega-RULES" , "08-01-01" };}
}
