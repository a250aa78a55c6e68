/*
 * Provides a callable function that starts a flow. invoke casts the five arguments and passes them
 * to AddFlow08_01_01, which delegates to the inherited AddFlow with a fixed final false and
 * returns its string. The metadata accessors expose a fixed rule descriptor.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

public class AddFlow_080101_312990829235717281 extends pega_procom_flow implements Function
{
	public Object invoke(Object aArgs[]) throws Exception
	{
        // The argument order is tools, work page, starting flow name, flow type and flow interest
        // page; a wrong type or a short array fails with a cast or index exception.
        String pzReturnValue = AddFlow08_01_01((PublicAPI)aArgs[0],(ClipboardPage)aArgs[1],(String)aArgs[2],(String)aArgs[3],(String)aArgs[4]);
	    return pzReturnValue;
	}

	private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

	// --------------------------------------------------------------------- //
	// Private Rule Code                                                     //
	// --------------------------------------------------------------------- //
	public static final String AddFlow08_01_01 (PublicAPI tools, ClipboardPage workPage, String startingFlowName, String flowType, String flowInterestPage)
	{
		// Only adds the constant false as the sixth argument, and the result is passed through
		// unchanged.
		return AddFlow(tools,workPage, startingFlowName, flowType, flowInterestPage, false);
	}

	// --------------------------------------------------------------------- //
	// MetaData String                                                       //
	// --------------------------------------------------------------------- //
	private static final String[] pzMetadataString = new String[] {
		"AddFlow",
		"RULE-UTILITY-FUNCTION FLOW ADDFLOW #20180713T132447.745 GMT",
		"08-01-01",
		"20180713T132447.745 GMT",
		"Pega-ProCom",
		"Final"
	};
   public final String[] pzGetMetaData()
	   {
		  return pzMetadataString;
	   }

		// --------------------------------------------------------------------- //
		// Versions -- ruleset and version of this rule                          //
	    // --------------------------------------------------------------------- //

	public static String[] getRuleSetForUnqualifiedVersion()
		{
		   // Returns entries 4 and 2, ruleset then version, in a new array, so callers cannot
		   // alter the shared metadata through it.
		   return new String[] {pzMetadataString[4],pzMetadataString[2]};
		}

}
