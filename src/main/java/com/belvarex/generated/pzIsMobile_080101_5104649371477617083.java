/*
 * Asks the rule engine to evaluate the when rule pyIsMobile on @baseclass for the current thread,
 * and returns its answer. An indeterminate evaluation counts as not mobile, while any other
 * failure from evaluateWhen propagates to the caller.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

public class pzIsMobile_080101_5104649371477617083 extends pega_uiengine_pznavigation implements Function
{

	private static final LogHelper oLog = new LogHelper(pega_uiengine_pznavigation.class);

	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue;
		pzReturnValue = pzIsMobile08_01_01();
		return Boolean.valueOf(pzReturnValue);
	}

	public static final boolean pzIsMobile08_01_01()
	{
		PRThread thrHandle = ThreadContainer.get();
		PublicAPI tools = thrHandle.getPublicAPI();
		// The three entries give the rule type, the class the rule is defined on and the rule
		// name, which evaluateWhen uses to resolve the rule.
		StringMap mobParams = new HashStringMap();
		boolean isMobile = false;
		mobParams.putString("pxObjClass", "Rule-Obj-When");
		mobParams.putString("pyClassName", "@baseclass");
		mobParams.putString("pyBlockName", "pyIsMobile");
		try
		{
			isMobile = tools.evaluateWhen(mobParams);
		}
		catch(IndeterminateConditionalException e) { }
		// After an IndeterminateConditionalException, isMobile still holds its initial false.
		return isMobile;
	}

	// Build information for rule pzIsMobile
	private static final String[] pzMetadataString = {"pzIsMobile", "RULE-UTILITY-FUNCTION PZNAVIGATION PZISMOBILE #20180713T133347.953 GMT", "08-01-01", "20180713T133347.953 GMT", "Pega-UIEngine", "Final"};

	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {pzMetadataString[4], pzMetadataString[2]};
	}

}
