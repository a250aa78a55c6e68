package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;

public class escapeSpecialCharsAndQuote_080101__2033611140880262968 extends pega_rules_utilities implements com.lanritec.belvarex.pub.runtime.Function {
/**
 * 
 * Parses the passed-in string and replaces special characters or control characters with escaped versions. 
 *Also adds a leading and ending quote, if missing. 
 *The control characters tab, newline, carriage return and form feed are escaped. Additionally, the following characters are 
 *escaped.
 *
 *<li> back slash  is replaced with \\ (Java representation for 2 characters).
 *<li> double quote " is replaced with \" (Java representation for 2 characters).
 *<li> single quote ' is replaced with \' (Java representation for 2 characters.
 * @param strInput
 *   Input string to parse.
 *   - **Type:** String
 

*/



	private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

	

public Object invoke(Object[] aArgs) throws Exception{

	 

java.lang.String pzReturnValue = escapeSpecialCharsAndQuote08_01_01 ( (java.lang.String)aArgs[0]);

    

	return (Object) pzReturnValue;

}



  public static final java.lang.String escapeSpecialCharsAndQuote08_01_01(java.lang.String strInput){
		StringBuffer newString = null;
		char cInput;

		final char DOUBLE_QUOTE = '"';
		final char SINGLE_QUOTE = '\'';

		// Extra check whether string has leading and trailing quotes, indicating some type of literal 
		// is already present.  If already present, don't duplicate.
		if (strInput != null && strInput.length() > 0) {
			int first = 0;
			int last = strInput.length() - 1;
			// A single double quote character has first equal to last, so it counts as unquoted
			// and is wrapped, giving three quote characters. For example, ab becomes "ab", while
			// "ab" keeps its own quotes.
			if (strInput.charAt(first) != DOUBLE_QUOTE || strInput.charAt(last) != DOUBLE_QUOTE || first == last) {
				strInput = DOUBLE_QUOTE + strInput + DOUBLE_QUOTE; 
				// last must be recomputed after wrapping, so that the closing quote is copied
				// without escaping.
				last = strInput.length() - 1;
			}

		
			int length = strInput.length();
			// The buffer is sized at twice the length because each character expands to at most
			// two characters.
			newString = new StringBuffer(length*2);				
			
				for (int i = 0; i < length; i++) {
					cInput = strInput.charAt(i);
					// if it is the first or last character, just append it here.
					if (i == 0 || i == last) {
						if (newString != null) newString.append(cInput);
					} else {
						switch( cInput ) {
						case '\\':
							newString.append( "\\\\" );
							break;
						case DOUBLE_QUOTE:
							newString.append( "\\" + DOUBLE_QUOTE );
							break;
						case SINGLE_QUOTE:
							newString.append( "\\" + SINGLE_QUOTE );
							break;
						case '\t':
							newString.append( "\\t" );
							break;
						case '\n':
							newString.append( "\\n" );
							break;
						case '\r':
							newString.append( "\\r" );
							break;
						case '\f':
							newString.append( "\\f" );
							break;
						default:
							if (newString != null) newString.append(cInput);
							// just append character here
						}
					}
				}				
			return newString.toString();
		} else if (strInput != null && strInput.length() == 0) {
			return DOUBLE_QUOTE + strInput + DOUBLE_QUOTE;
		} else {
			// A null input is returned as null.
			return strInput;
		}
	}

	


private static final String[] pzMetadataString = {
						"escapeSpecialCharsAndQuote",
				"RULE-UTILITY-FUNCTION UTILITIES ESCAPESPECIALCHARSANDQUOTE #20180713T131443.047 GMT",
				"08-01-01",
				"20180713T131443.047 GMT",
				"Pega-RULES",
				"Yes"
			  };

public final String[] pzGetMetaData() {
	return pzMetadataString;
}

public static String [] getRuleSetForUnqualifiedVersion(){
	return new String[] { pzMetadataString[4], pzMetadataString[2] };
}


}
