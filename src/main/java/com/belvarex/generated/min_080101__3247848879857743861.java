package com.belvarex.generated;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "min"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class min_080101__3247848879857743861 extends   pega_rules_expressionevaluators implements  Function 
{

   /**
    * The logger is keyed to the parent class, pega_rules_expressionevaluators.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_expressionevaluators.class);

   public min_080101__3247848879857743861(){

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
     // Both arguments must be ICU BigDecimal objects. A null throws inside the function.
     BigDecimal pzReturnValue = min08_01_01 (( BigDecimal ) aArgs[0]
			,
			( BigDecimal ) aArgs[1]
			);
	 // The returned object is one of the two inputs.
	 return pzReturnValue ;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final BigDecimal  min08_01_01 ( 
final BigDecimal  value1,
final BigDecimal  value2 )
 {

		
        // The comparison uses doubles, so precision beyond a double is lost. Values that tie as
        // doubles return value2.
        return (value1.doubleValue() < value2.doubleValue()) ? value1:value2;
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "min",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS MIN--(BIGDECIMAL,BIGDECIMAL) #20180713T131438.500 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131438.500 GMT",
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
