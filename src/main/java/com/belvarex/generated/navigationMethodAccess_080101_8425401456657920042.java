package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "navigationMethodAccess"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class navigationMethodAccess_080101_8425401456657920042 extends   pega_uiengine_navigationfua implements  Function 
{

   /**
    * The logger is keyed to the parent class, pega_uiengine_navigationfua.
    */
   private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

   /**
    * The class has no state, so the constructor does nothing.
    */
   public navigationMethodAccess_080101_8425401456657920042(){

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
      // The arguments are cast and passed on, and the function ignores both of them.
      navigationMethodAccess08_01_01 (( PublicAPI  ) aArgs[0]
			,
			 (( ClipboardPage ) aArgs[1])
			);
	 // The function is void, so invoke always returns null.
	 return null;
   }
	
   /**  This method is the actual inlined function that will be invoked on a call out from a configured Java Rule
    * Static method to invoke the code of the rule (previously generated and pushed out of Rules Management). 
    *
    */
  
public static final void  navigationMethodAccess08_01_01 ( 
final PublicAPI  tools
,
final ClipboardPage  aAssemblerContext )
 {
		// This emits no code, so this step contributes nothing to the generated method.
		return;
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "navigationMethodAccess",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODACCESS #20180713T133341.484 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T133341.484 GMT",
           /* [4] RuleSet Name               */            "Pega-UIEngine",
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
