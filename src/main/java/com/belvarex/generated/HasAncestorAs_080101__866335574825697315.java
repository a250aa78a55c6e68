package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class HasAncestorAs_080101__866335574825697315 extends pega_rules_default implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		// The argument order is the PublicAPI, then the class name, then the possible ancestor.
		// The boolean result is autoboxed into the returned Object.
		boolean pzReturnValue = HasAncestorAs08_01_01((PublicAPI) aArgs[0], (String) aArgs[1], (String) aArgs[2]);
		return pzReturnValue;
	}
/**
 *
 *Returns whether the class given as the third argument (possibleAncestor) is an ancestor of 
 *the class given as the second argument (className).  
 *@param myActivity Java activity/class/action/function that is making the call
 *@param className Class that could have the ancestor
 *@param possibleAncestor Class that you want to know if it is an ancestor
 *@return whether possibleAncestor is an ancestor of className
 */
public static final boolean HasAncestorAs08_01_01(PublicAPI myActivity, String className, String possibleAncestor)
{
	// All of the work is delegated to the inherited isAncestorOf. This function only fixes the
	// order of the arguments: the class name comes before the possible ancestor.
	return isAncestorOf(myActivity, className, possibleAncestor);
}

	private static final String[] pzMetadataString =
	{
		"HasAncestorAs",
		"RULE-UTILITY-FUNCTION DEFAULT HASANCESTORAS #20180713T131436.727 GMT",
		"08-01-01",
		"20180713T131436.727 GMT",
		"Pega-RULES",
		"Yes"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		// The ruleset name and the version string are returned, taken from index 4 and index 2 of
		// the metadata array.
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}
}
