package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class pzRegisterActivity_080501__2682738052996068948 extends pega_rules_utilities implements Function
{

private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

public Object invoke(Object[] aArgs) throws Exception
{
  // aArgs[1] is the name of the activity to register.
  pzRegisterActivity08_05_01((PublicAPI) aArgs[0],(String) aArgs[1]);
  return null;
}


/**
 * Registers a runActivity UI action for the given activity.
 *
 * @param activityName the name of the activity to be registered.
 */

public static final void pzRegisterActivity08_05_01
  (PublicAPI tools, String activityName)
{
	ClipboardPage actionAPI = ( (PegaAPI) tools).getUIEngine().getUIActionPage(
        "runActivity");

    ClipboardPage pgAPI = actionAPI.getPage(
        "pyActionAPI");

    pgAPI.putString(
        "pyActivity", activityName);
    ( (PegaAPI) tools).
        getUIEngine().
        getUIAction(actionAPI).
        register();
    // The UI action page is removed only after register returns; if register throws, the page
    // stays on the clipboard.
    actionAPI.removeFromClipboard();
}

private static final String[] pzMetadataString =
{
  "pzRegisterActivity",
  "RULE-UTILITY-FUNCTION UTILITIES PZREGISTERACTIVITY--(PUBLICAPI,STRING) #20200410T171803.824 GMT",
  "08-05-01",
  "20200410T171803.824 GMT",
  "Pega-RULES",
  "Final"
};

public final String[] pzGetMetaData ()
  {return pzMetadataString;}

/**
 * Returns the ruleset and version this unqualified Java function resolves to.
 * The first element is the ruleset, the second is the version.
 * @return The resolution ruleset of this unqualified Java function on the ruleset stack.
 */
public static String[] getRuleSetForUnqualifiedVersion ()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
}
