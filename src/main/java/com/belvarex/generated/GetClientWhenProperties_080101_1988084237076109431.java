package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 
 * Computes the list of properties in a client-side when rule (used to set observers)
 * 
 * 
 */

public class GetClientWhenProperties_080101_1988084237076109431 extends pega_uiengine_harness implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

	@Override
	public Object invoke(Object[] aArgs) throws Exception
	{
		String pzReturnValue = GetClientWhenProperties08_01_01((String) aArgs[0]);
		return pzReturnValue;
	}

	/**
	 * Returns a comma-separated list of distinct property references such as ".A,.B.C" found in
	 * strWhen. The order follows HashSet iteration, not the order in the text, and an empty or
	 * dot-free input yields "".
	 */
	public final static String GetClientWhenProperties08_01_01(String strWhen)
	{
		String strWP = "";  // Calculated list of properties used in the when (in JS format)
								
		int i = 0;
		int index = 0;
		int maxProperties = 0;
		String strID = "";
		char[] chars;
		Set strSet = new HashSet();
		boolean isValidWP = false;

		// Extract at most 10 properties
		while (++maxProperties <= 10) 
		{  
			strID = "";
			// prevent infinite loop
			if (strWhen.equals(""))
				break;

			// iterate over chars to find the first property in the when rule
			chars = strWhen.toCharArray();
	
			index = 0;
			if (strWhen.startsWith("."))
			{
				index = 1;
				strID += ".";
			}
			else
			{
				// Text before the first dot is skipped, so a property reference is taken to start
				// at a dot.
				if ( strWhen.indexOf(".") == -1 ) // no more dots, so we are done
					break; 
				
				index = strWhen.indexOf(".") + 1;
				strID += ".";
			}
			
			// check if there are characters after index( 1 or dot)
			if ( strWhen.length() > index )
			{
				// check if char after index is not a digit
				if ( ! Character.isDigit(strWhen.charAt(index)) )
				{
					// extracting the id path
					isValidWP = false;
					for (i = index; i < chars.length; i++)
					{
						if (Character.isUnicodeIdentifierPart(chars[i]) ||  chars[i] == '.' || chars[i] == '(' || chars[i] == ')')	    
		                {
		                	// Parentheses are escaped because strID is later used as a regex in
		                	// replaceFirst; the backslashes are stripped again before the ID is
		                	// stored.
		                	if(chars[i] == '(' || chars[i] == ')')
		                		strID = strID + "\\" + String.valueOf(chars[i]);
		                	else
		                		strID = strID + String.valueOf(chars[i]);
		                	
		                    // An ID made only of dots, digits or parentheses is never recorded; it
		                    // needs at least one letter.
		                    if (Character.isLetter(chars[i]))
		                    	isValidWP = true;
		                    
		                    // A reference that runs to the end of the string has no terminating
		                    // character, so it is recorded here.
		                    if (i == (chars.length - 1))
		                    {
		        				// replace id and proceed to next dot
		        				if (isValidWP) 
		        				{	
		        					strWhen = strWhen.replaceFirst(strID, "");
		        					strID = strID.replaceAll("\\\\", "");
		        					
		        					strSet.add(strID);
		        				}		        						        				
		                    }
		                }// remove special character and get the properties                  
		                else if (isValidWP) 
		                {	
		                	strWhen = strWhen.replaceFirst(strID, "");
		                	strID = strID.replaceAll("\\\\", "");
	                		strSet.add(strID);
		                	break;
		                }
		                else
		                	break;
					}// for loop for char              					
				} // End if for isDigit
			}// End if for length

			// nothing was extracted at this dot, so move past it to reach the next one
			if (strWhen.length() == chars.length)
				strWhen = strWhen.substring(index);
		} // While loop - parsing properties from when rule

		// build WhenProperties from the hashset
		Iterator iterator = (Iterator) strSet.iterator();
		while (iterator.hasNext())
		{
			strWP += iterator.next();
		    if (iterator.hasNext())
		    	strWP += ",";
		}

		return strWP;
	}

	private static final String[] pzMetadataString = { "GetClientWhenProperties",
			"RULE-UTILITY-FUNCTION HARNESS GETCLIENTWHENPROPERTIES #20180713T133337.962 GMT", "08-01-01", "20180713T133337.962 GMT", "Pega-UIEngine", "Final" };

	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	static public String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] { pzMetadataString[4], pzMetadataString[2] };
	}
}
