package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "millisecond"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class millisecond_080101__6280359539218429824 extends   pega_rules_datetime implements  Function 
{

   /**
    * The logger is keyed to the parent class, pega_rules_datetime.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_datetime.class);

   public millisecond_080101__6280359539218429824(){

   }

   /**
    * This method invokes the static version Utility Function of the rule on the clipboard page passed in. Overrides @invoke of External Rule
    * @param  aArgs array of Objects which maps to arguments of the static function
    *        callee can use Reflection to pass in methodReference.invoke(null, aArgs) 
    * @return  Object  which is the return value of the static version of the function.   Note that if void is actually returned, null always is returned
    *         callee can use Reflection to pass in Object returnValue = methodReference.invoke(null, aArgs) then take results
    * @throws  If static version or primary page throws an Exception, it percolates up unchanged
    */
   @ Override
   public  Object invoke (Object aArgs[]  )
      throws Exception
   {
     // A null argument throws NullPointerException inside the function, not in this cast.
     int pzReturnValue = millisecond08_01_01 (( BigDecimal ) aArgs[0]
			);
	 // The result is in the range 0 to 999, autoboxed to an Integer.
	 return pzReturnValue ;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final int  millisecond08_01_01 ( 
/**
 * Time of day as a fraction of a day; the millisecond field is read in GMT
 */
final BigDecimal  timeOfDay )
 {

		    GregorianCalendar inputDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		    // The fraction of a day is scaled to milliseconds, with 86,400,000 per day. For
		    // example, 0.5 becomes 43,200,000 ms, which is 12:00:00.000, so the result is 0.
		    // Values of 1 or more wrap into the next day, and only the time of day counts.
		    inputDate.setTimeInMillis(Math.round(timeOfDay.doubleValue() * (3600L * 24L * 1000L)));
		    return inputDate.get(Calendar.MILLISECOND);
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "millisecond",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION DATETIME MILLISECOND--(BIGDECIMAL) #20180713T131433.103 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131433.103 GMT",
           /* [4] RuleSet Name               */            "Pega-RULES",
           /* [5] Rule is checked in         */            "Yes",
};

/**
 * Used to determine the basic metadata about this rule
 */
@ Override
public final String[] pzGetMetaData(){
	 // The shared array is returned without a copy.
	 return pzMetadataString;
}

/**
 * This method returns the null RuleSet for the rule
 */
public static String[] getRuleSetForUnqualifiedVersion(){
	// A new array is built per call, with the name and then the version.
	return new String[] {
		pzMetadataString[4],// name of ruleset
		pzMetadataString[2]  // version of ruleset where rule is defined
	};
}

}
