package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "lessThan"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class lessThan_080101__224536331515898603 extends   pega_rules_math implements  Function 
{

   /**
    * The logger is keyed to pega_rules_math rather than to this class.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_math.class);

   public lessThan_080101__224536331515898603(){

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
     // Both arguments must be Double objects. A null in either one throws NullPointerException
     // when it is unboxed to double. Any other numeric type fails the cast.
     boolean pzReturnValue = lessThan08_01_01 (( Double ) aArgs[0]
			,
			 (( Double ) aArgs[1]).doubleValue()
			);
	 return pzReturnValue ;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final boolean  lessThan08_01_01 ( 
final double  num1,
final double  num2 )
 {

		// Any comparison involving NaN is false, so NaN on either side returns false.
		if (num1 < num2) { 
			return true;
		}
		// Equal values also return false, because the test is strictly less than.
		return false;
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "lessThan",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION MATH LESSTHAN #20180713T131439.903 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131439.903 GMT",
           /* [4] RuleSet Name               */            "Pega-RULES",
           /* [5] Rule is checked in         */            "Yes",
};

/**
 * Used to determine the basic metadata about this rule
 */
@ Override
public final String[] pzGetMetaData(){
	 // The shared metadata array is returned directly, not copied.
	 return pzMetadataString;
}

/**
 * This method returns the null RuleSet for the rule
 */
public static String[] getRuleSetForUnqualifiedVersion(){
	// A new array is built per call, holding the name and then the version.
	return new String[] {
		pzMetadataString[4],// name of ruleset
		pzMetadataString[2]  // version of ruleset where rule is defined
	};
}

}
