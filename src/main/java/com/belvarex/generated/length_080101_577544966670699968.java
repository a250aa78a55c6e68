package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "length"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class length_080101_577544966670699968 extends   pega_rules_string implements  Function 
{

   /**
    * The logger is keyed to pega_rules_string rather than to this class, so its output is grouped
    * with the other string utility functions.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_string.class);

   public length_080101_577544966670699968(){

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
     // A null argument passes the cast and is counted as zero characters. A non-String value fails
     // here with ClassCastException before the function runs.
     int pzReturnValue = length08_01_01 (( String ) aArgs[0]
			);
	 // The int is autoboxed to an Integer for the Object return type.
	 return pzReturnValue ;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final int  length08_01_01 ( 
final String  value )
 {

		// A null value counts as length 0, the same as an empty string.
		if (value == null) { 
			return 0;
		}
		// This counts UTF-16 code units, so a character outside the Basic Multilingual Plane
		// counts as 2.
		return value.length();
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "length",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION STRING LENGTH #20180713T131441.662 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131441.662 GMT",
           /* [4] RuleSet Name               */            "Pega-RULES",
           /* [5] Rule is checked in         */            "Yes",
};

/**
 * Used to determine the basic metadata about this rule
 */
@ Override
public final String[] pzGetMetaData(){
	 // Callers get the shared array itself, so writing into it changes the metadata for every
	 // caller.
	 return pzMetadataString;
}

/**
 * This method returns the null RuleSet for the rule
 */
public static String[] getRuleSetForUnqualifiedVersion(){
	// A fresh array is built on every call, so callers may change it freely. It holds the ruleset
	// name first and the version second.
	return new String[] {
		pzMetadataString[4],// name of ruleset
		pzMetadataString[2]  // version of ruleset where rule is defined
	};
}

}
