/*
 * Formats a numeric string for display. The value is parsed as a BigDecimal, optionally scaled to
 * a percentage or to thousands through trillions, and then formatted with PRNumberFormat using the
 * locale, separator flag and precision. After that come sign handling for negatives, a prefix
 * taken from a constant, a referenced property or the currency, and an optional span wrapper.
 * Without a thread API the input is returned unchanged, and an unparsable value is returned
 * through crossScriptingFilter.
 */
package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.StreamBuilderToolKit;
import com.lanritec.belvarex.pub.util.PRNumberFormat;

/**
 * PxFormatNumber.java
 *
 * version: 08-01-01
 * 
 * This is the pega_uiengine_formatter generation-class for 'PxFormatNumber'
 */



public class pxFormatNumber_080101__4893683221552670885 extends pega_uiengine_formatter //baseClass
	implements com.lanritec.belvarex.pub.runtime.Function
  {

    /**
     * Oplog-support
     */
    private static final LogHelper oLog = new LogHelper(pega_uiengine_formatter.class);

    /**
     * Implement com.lanritec.belvarex.pub.runtime.Function 
     */
    public Object invoke(Object[] aArgs) throws Exception
    { 
      	// Arguments are read by position; aArgs[2] and aArgs[3] are unboxed, so a null there
      	// throws NullPointerException.
      	String	pzReturnValue =pxFormatNumber08_01_01((String)aArgs[0],(String)aArgs[1],(Boolean)aArgs[2],(Integer)aArgs[3],(String)aArgs[4],(String)aArgs[5],(String)aArgs[6],(String)aArgs[7],(String)aArgs[8]);

    	return pzReturnValue;
    }



    /**
     * Generated from rule: PxFormatNumber
     */
    @SuppressWarnings("unchecked")
    public final static String pxFormatNumber08_01_01 ( final String value,  final String aLocale,  final boolean bSeparators,  int decimalPrecision,  String scale, String negativeFormat, String negativeFormatStyle, String symbol, String symbolValue)
    {
        
		

      // Starting from the raw input means it is the result whenever no thread API is available.
      String result=value;
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;


        PRThread thisThread=  com.lanritec.belvarex.pub.context.ThreadContainer.get();
        if (thisThread != null)
        { tools = thisThread.getPublicAPI();
        }
 

	if (tools != null) {
		Dictionary di=tools.getDictionary();
		BigDecimal bigValue; String curr=null;
		// This check runs before the null defaults below, which is why it uses the null-safe form.
		// For any symbol other than currency, curr stays null when it is passed to the formatter.
		if("currency".equals(symbol)){
          		if(tools instanceof StreamBuilderToolKit ){
              			ClipboardProperty baseProp=((StreamBuilderToolKit)tools).getActive();
              			if(di.hasQualifier(baseProp, "pyCurrency")){
						ClipboardProperty prop=di.getPropertyViaQualifier(baseProp, "pyCurrency");
						if(prop != null) curr = prop.getStringValue();
			  	}
        	}else{
            			// When tools is not a StreamBuilderToolKit, the raw value string itself is
            			// used as curr.
            			curr=value;
       		}
		}

		if (scale == null)     {scale="none";}  
		if (negativeFormat == null) {negativeFormat="none";}
		if (negativeFormatStyle == null) {negativeFormatStyle="";}
		// A null symbol becomes "none", which matches no prefix branch, so no prefix is added.
		if (symbol == null)   {symbol="none";}
		if (symbolValue == null)   { symbolValue="";}

		String scaleSymbol = "";String tempSymbolValue = "";
		BigDecimal zeroValue = new BigDecimal(0);
		try {
			bigValue = new BigDecimal(value);
		} catch(NumberFormatException e) {
			// An unparsable value such as "abc" skips scaling and sign handling entirely.
			return com.lanritec.belvarex.pub.util.StringUtils.crossScriptingFilter(value);
		}
		  
		// Examples: "0.125" with percentage becomes 12.5 with "%", and "1234567" with millions
		// becomes 1.234567 with "M". Any other scale, including "none", leaves the value unscaled
		// and the scale symbol empty.
		if(scale.equals("percentage"))
		{
		  bigValue = bigValue.movePointRight(2);
		  scaleSymbol = "%";
		}
		else	if(scale.equals("thousands"))
		{
		  bigValue = bigValue.movePointRight(-3);
		  scaleSymbol = "K";
		}
		else	if(scale.equals("millions"))
		{
		  bigValue = bigValue.movePointRight(-6);
		  scaleSymbol = "M";
		}
		else	if(scale.equals("billions"))
		{
		  bigValue = bigValue.movePointRight(-9);
		  scaleSymbol = "B";
		}
		else	if(scale.equals("trillions"))
		{
		  bigValue = bigValue.movePointRight(-12);
		  scaleSymbol = "T";
		}

		String tempval = bigValue.toString();

		boolean addMinus = false;

		// The formatter gets the magnitude only, and addMinus carries the sign into the later
		// steps; for example -12.5 becomes 12.5 with addMinus set to true.
		if(bigValue.compareTo(zeroValue) < 0){

		  BigDecimal minusOne = new BigDecimal(-1);
		  bigValue = bigValue.negate();
		  
		  
		  addMinus = true;
		}
		
		
		// -1 keeps the value's own scale; -999 is passed on to the formatter as -1
		if (decimalPrecision==-1) {
    	// The scale is read after scaling, so "0.125" as a percentage gives 12.5 and a precision
    	// of 1.
    	decimalPrecision = bigValue.scale();
    	} else if (decimalPrecision==-999) {
    	decimalPrecision = -1;
    	}  

		// Currency combined with a percentage scale falls back to the decimal pattern.
		if(symbol.equals("currency") && !scale.equals("percentage")) {
			result=PRNumberFormat.format( aLocale,"\tcurrency_default", bSeparators, curr, decimalPrecision, bigValue);

		} else {
			result=PRNumberFormat.format( aLocale,"\tdecimal_default", bSeparators, curr, decimalPrecision, bigValue);

		} 

		  
		  // A constant prefix is symbolValue as given, while a reference prefix is the string
		  // value of the property named by symbolValue, or empty if that property is absent.
		  // Currency leaves the prefix empty.
		  if(symbol.equals("constant"))
		  {
			tempSymbolValue = symbolValue;
		  }
		  else if(symbol.equals("reference"))
		  {
			ClipboardProperty referencedProp = tools.getIfPresent(symbolValue);
			if(referencedProp != null)
				tempSymbolValue = referencedProp.getStringValue();
		  }	
		  else if( symbol.equals("currency") )
		  {
			if( addMinus )
			{		
			  if(negativeFormat.equals("none"))
			  {
                // Type 26 is Character.CURRENCY_SYMBOL; a leading symbol is kept after the minus,
                // so "$12.50" becomes "-$12.50".
                if(java.lang.Character.getType(result.charAt(0)) == 26) {
                    char currencySymbol = result.charAt(0);
                    result = result.substring(1);
                    result = "-" + currencySymbol + result;
                } else {
                  result = "-" + result;	
                }
			  }					
			} 					
		  }
		  
		  if(addMinus )
		  {
			 // Currency negatives with "none" were already signed above, so this check keeps the
			 // minus from being added twice.
			 if(negativeFormat.equals("none") && !symbol.equals("currency"))
			 {
			  result = "-" + result; 
			 }
		  }
		
		 // Remove double quotes or single quotes
		 if ( !tempSymbolValue.equals("") ) 
		 {
             tempSymbolValue = tempSymbolValue.replaceAll("\"", "");
             tempSymbolValue = tempSymbolValue.replaceAll("'", "");
         }
		 // currency symbol should be appended after the scale symbol
        if( !scaleSymbol.equals("") && symbol.equals("currency") && java.lang.Character.getType(result.charAt(result.length()-1)) == 26) {
            int len = result.length();
            char currencySymbol = result.charAt(len-1);
            // This drops the last two characters, the symbol and the one before it, and then
            // appends the scale letter and the symbol; "1,23 €" becomes "1,23M€".
            result = result.substring(0,len-2);
            result = result + scaleSymbol + currencySymbol;
        } else {
            result = result + scaleSymbol;
        }
		

		 if(addMinus)
		  {
			  // Values containing "parens" put the prefix inside the parentheses, and
			  // "parensStyle" also wraps the result in a span of the given class.
			  if(negativeFormat.contains("parens"))
			  {
			    result = "(" + tempSymbolValue + result + ")";
				if(negativeFormat.equals("parensStyle"))
					result = "<span id=\"pyNegativeFormatValue\" class=" + negativeFormatStyle + ">" + result + "</span>";
			  }
			  else if(negativeFormat.contains("minus"))
			  {
                // With a leading currency symbol the order becomes prefix, minus, symbol, rest;
                // otherwise the minus comes before the prefix.
                if(java.lang.Character.getType(result.charAt(0)) == 26) {
                    char currencySymbol = result.charAt(0);
                    result = result.substring(1);
                    result = "-" + currencySymbol + result;
                    result = tempSymbolValue + result;
                } else {
                    result = tempSymbolValue + result;
			    	result = "-" + result;
                }
				
				if(negativeFormat.equals("minusStyle"))
					result = "<span id=\"pyNegativeFormatValue\" class=" + negativeFormatStyle + ">" + result + "</span>";
			  }						
			  else if(negativeFormat.equals("styleref"))
			  {
				// "styleref" adds neither a minus nor parentheses; the span class alone marks the
				// value as negative.
				result = "<span id=\"pyNegativeFormatValue\" class=" + negativeFormatStyle + ">" + tempSymbolValue + result + "</span>";
			  }
			  else
			  {
				// Any other value, including "none", only prepends the prefix, in front of any
				// minus already applied.
				result = tempSymbolValue + result;
			  }
		  }
		  else
		  {
			result = tempSymbolValue + result;
		  }
		
        }

        return result;

    }


    private final  static String[] pzMetadataString={"pxFormatNumber", "RULE-UTILITY-FUNCTION FORMATTER PXFORMATNUMBER #20180713T133337.673 GMT","08-01-01", "20180713T133337.673 GMT", "Pega-UIEngine", "Final"};
    /**
     * RuleVersion.
     */
    public final String[] pzGetMetaData()
    {
        return pzMetadataString;
    }
    /**
     * RuleSets for unqualified-version.
     */
    public static String[] getRuleSetForUnqualifiedVersion()
    {
        // A new two-element array is built on each call, holding the fifth metadata entry followed
        // by the third.
        return new String[]{pzMetadataString[4], pzMetadataString[2]};
    }

}
