package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "navigationMethodAbsent"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class navigationMethodAbsent_080101_3714503937271021027 extends   pega_uiengine_navigationfua implements  Function 
{

   /**
    * The logger is keyed to the parent class, pega_uiengine_navigationfua.
    */
   private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

   public navigationMethodAbsent_080101_3714503937271021027(){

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
      // aArgs must hold a PublicAPI and then a ClipboardPage. The function returns nothing, so
      // invoke returns null.
      navigationMethodAbsent08_01_01 (( PublicAPI  ) aArgs[0]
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
  
public static final void  navigationMethodAbsent08_01_01 ( 
final PublicAPI  tools
,
final ClipboardPage  aAssemblerContext )
 {

		/**
		 * The generator creates wrappers around the actual assembler implementation
		 * It defines objects supplied in the context of the generation
		 *
		 * The UI Engine proxy gets called with two parameters:
		 * Implied PublicAPI tools
		 * The clipboard page is the context -- call a parameter page
		 */

		/**
		 * Invoke the calling FUA instance and obtain the generating Java object
		 */
		FirstUseAssembler fua =
			 (FirstUseAssembler)(aAssemblerContext.getObject ( ".pyFUAInstance" ));
		// The assembler object is read but never used in the code below.
		JavaGeneratorExtended object =
			 (JavaGeneratorExtended)(aAssemblerContext.getObject ( ".pyAssembler" ));

		// A null descriptor is passed as it is to newStringExpression.
		String aMsgDescr = aAssemblerContext.getString("pyParamMessageDescriptor");
		/**
		 * Generate a call that throws the unresolved assembly error
		 */
		fua.addCode ( "com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(");
		// The descriptor is emitted as a string literal argument, so the generated code throws at
		// run time, not while this code runs. The three addCode and expression calls must stay in
		// this order to form one valid Java statement.
		fua.newStringExpression ( aMsgDescr,true ).addExpression ( true, false );
		fua.addCode ( ");\n" );

		// Nothing is returned. The effect is the code appended to fua.
		return;
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "navigationMethodAbsent",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODABSENT #20180713T133341.480 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T133341.480 GMT",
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
