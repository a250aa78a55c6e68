/*
 * Fetches the PublicAPI bound to the current thread through ThreadContainer and returns it,
 * directly or through invoke, which ignores its arguments. It never returns null, because a
 * missing thread context and a thread without a PublicAPI both end in a PRRuntimeError.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class getPublicAPI_080101__1259019633976451458 extends pega_rules_utilities implements Function
{
  public Object invoke(Object[] aArgs) throws Exception
  {
    PublicAPI pzReturnValue = getPublicAPI08_01_01();
    return pzReturnValue;
  }
  private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

  public static final PublicAPI getPublicAPI08_01_01 () throws PRRuntimeError{

    //Declare method variables
	PRThread thisThread = null;
	PublicAPI tools = null;

	thisThread = ThreadContainer.get();

	// ThreadContainer.get() can yield null when no thread context is set, so getPublicAPI is
	// called only on a non-null thread.
	if(thisThread != null) {
		tools = thisThread.getPublicAPI();
	}

	// One check covers both failures, since tools stays null whether the thread or its API is
	// absent.
	if(tools == null) {
		throw new PRRuntimeError("Can't get a PublicAPI reference.");
	}

	return tools;
  }
  private static final  String[] pzMetadataString = new String[]
  {
    "getPublicAPI",
    "RULE-UTILITY-FUNCTION UTILITIES GETPUBLICAPI #20180713T131444.323 GMT",
    "08-01-01",
    "20180713T131444.323 GMT",
    "Pega-RULES",
    "Final"
  };
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Copies the ruleset name from index 4 and the version from index 2 into a fresh array.
    String[] pzRuleSet = new String[2];
    pzRuleSet[0] = pzMetadataString[4];
    pzRuleSet[1] = pzMetadataString[2];
    return pzRuleSet;
  }
}
