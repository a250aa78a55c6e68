/*
 * Checks whether a string can serve as a Unicode identifier, optionally allowing dashes after the
 * first character, and rejects any value that IsJavaReservedWord accepts.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

public class ValidateUnicodeIdentifier_080101_4997224558844100382 extends pega_rules_default implements Function 
{
	private static final LogHelper oLog = new LogHelper(pega_rules_default.class);
	public Object invoke(Object[] aArgs) throws Exception 
	{
		boolean pzReturnValue = ValidateUnicodeIdentifier08_01_01(
			(String)aArgs[0],
			(Boolean)aArgs[1]
		);
		return pzReturnValue;
	}

	public static final boolean ValidateUnicodeIdentifier08_01_01(String theValue, boolean allowDashes)
	{
		char ch;
		int p;
		boolean returnValue;

		// A null or empty value returns false with no further checks.
		returnValue = theValue != null && theValue.length() > 0;

		if (returnValue)
		{
			returnValue = !IsJavaReservedWord(theValue);
		}
		
		if (returnValue)
		{
			//Get the first character and test for unicode identifier start character
			ch = theValue.charAt(0);
			returnValue = Character.isUnicodeIdentifierStart(ch);

			p = theValue.length();
			// The pre-decrement walks from the last character down to index 1, because index 0 was
			// already tested as a start character, and it stops at the first failure. Example:
			// "a-b" passes with allowDashes true but fails at index 1 when it is false.
			while (returnValue && --p > 0)
			{
				ch = theValue.charAt(p);
				if (allowDashes)
				{
					returnValue = Character.isUnicodeIdentifierPart(ch) || ch == '-';
				}
				else
				{
					returnValue = Character.isUnicodeIdentifierPart(ch);
				}
			}
		}

		return returnValue;
	}

	private static final String[] pzMetadataString = { "ValidateUnicodeIdentifier", "RULE-UTILITY-FUNCTION DEFAULT VALIDATEUNICODEIDENTIFIER #20180713T131438.339 GMT", "08-01-01", "20180713T131438.339 GMT", "Pega-RULES", "Yes" }; //PRIV
	public final String[] pzGetMetaData() { return pzMetadataString; } //PRIV
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; } //PRIV

}
