package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/******************************************

        Pega generated utility function rule

        ******************************************/
public class IsALocaleRuleSet_080101_4646617133068047204 extends pega_wb_rulemanagement implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_wb_rulemanagement.class);


	public Object invoke(Object[] aArgs) throws Exception
	{
		boolean pzReturnValue = IsALocaleRuleSet08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}
/**
 *
 *Determines whether the ruleset name is a locale ruleset.  The base ruleset
 *(the part before the locale suffix) is put into the parameter "baseRuleSet",
 *ex: "Travel_fr" -> "Travel"; a non-locale name is put there unchanged.
 *
 *@param strRuleSetName	Ruleset string being checked
 *@return					Whether the ruleset name is a locale ruleset
 */
public static final boolean IsALocaleRuleSet08_01_01(String strRuleSetName)
{
	boolean isLocaleRuleSet = false;
	PublicAPI tools = null;

	PRThread thisThread = ThreadContainer.get();
	if (thisThread != null)
	{
		tools	= thisThread.getPublicAPI();
		if (tools != null)
		{
			// Group 1 is everything before the first underscore. It is followed by a two-letter
			// language and then any number of suffixes of at least two letters each. For example,
			// "Travel_fr_euro" gives the base "Travel".
			String	strPattern	= "([^_]+)_[A-Za-z]{2}(?:_[A-Za-z]{2,})*";
			Pattern	sRuleSetPat	= Pattern.compile(strPattern);	// alpha_LANGUAGE_COUNTRY where COUNTRY is optional

			// These four fixed checks run on every call and confirm the pattern's behaviour before
			// it is used. A change to the pattern that breaks any of them throws PRRuntimeError.
			Matcher	matGoodEuro	= sRuleSetPat.matcher("TravelRuleSet_fr_euro");
				if (matGoodEuro.matches() == false)
					{ throw new PRRuntimeError("TravelRuleSet_fr_euro unexpectedly rejected"); }

			Matcher	matGoodAbbrv	= sRuleSetPat.matcher("TravelRuleSet_fr");
				if (matGoodAbbrv.matches() == false)
					{ throw new PRRuntimeError("TravelRuleSet_fr unexpectedly rejected"); }

			Matcher	matBadNoLocale	= sRuleSetPat.matcher("TravelRuleSet");
				if (matBadNoLocale.matches() == true)
					{ throw new PRRuntimeError("TravelRuleSet unexpectedly accepted"); }

			Matcher	matBadTooLong	= sRuleSetPat.matcher("TravelRuleSet_toolong");
				if (matBadTooLong.matches() == true)
					{ throw new PRRuntimeError("TravelRuleSet_toolong unexpectedly accepted"); }

			// matches() needs the whole name to fit. A name with no underscore is therefore never
			// a locale ruleset.
			Matcher	matIt			= sRuleSetPat.matcher(strRuleSetName);
				if (matIt.matches() == true)
				{
					isLocaleRuleSet	= true;
					// baseRuleSet is written on both branches, so callers can always read it after
					// a call that returns normally.
					tools.putParamValue("baseRuleSet", matIt.group(1));
				}
				else
				{
					tools.putParamValue("baseRuleSet", strRuleSetName);
				}
		}
		else
		{
			// A missing thread or missing tools throws PRRuntimeError instead of returning false.
			throw new PRRuntimeError("Can't get a PublicAPI reference.");
		}
	}
	else
	{
		throw new PRRuntimeError("Can't get our thread ID.");
	}

	return isLocaleRuleSet;
}

	private static final String[] pzMetadataString =
	{
		"IsALocaleRuleSet",
		"RULE-UTILITY-FUNCTION RULEMANAGEMENT ISALOCALERULESET #20180713T131745.174 GMT",
		"08-01-01",
		"20180713T131745.174 GMT",
		"Pega-WB",
		"Final"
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
