package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "lookup"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class lookup_080101_4469160828318614950 extends   pega_rules_utilities implements  Function 
{

   /**
    * The logger is keyed to pega_rules_utilities, the parent class.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

   public lookup_080101_4469160828318614950(){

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
     // All five arguments are cast to String, and null is allowed through. A wrong type throws
     // ClassCastException.
     String pzReturnValue = lookup08_01_01 (( String ) aArgs[0]
			,
			( String ) aArgs[1]
			,
			( String ) aArgs[2]
			,
			( String ) aArgs[3]
			,
			( String ) aArgs[4]
			);
	 // The String result is returned as it is.
	 return pzReturnValue ;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final String  lookup08_01_01 ( 
final String  strPropertyReference,
final String  strClass,
final String  keyName,
final String  keyValue,
final String  appliesTo )
 {

		// The second key pair and the field-value property are passed as "". Caching is passed as
		// "true", which leaves caching on. The other parameters keep their order, with appliesTo
		// moved into seventh place.
		return lookup (strPropertyReference, strClass, keyName, keyValue, "", "", appliesTo, "", "true");
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "lookup",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION UTILITIES LOOKUP #20180713T131444.446 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131444.446 GMT",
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
