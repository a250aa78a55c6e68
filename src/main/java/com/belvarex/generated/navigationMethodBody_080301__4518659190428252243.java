package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Define the external functions used in Clipboard Rules
 *	providing the implementation for the API used by 
 *	dynamically generated static method wrappers 
 *
 *	Class = "navigationMethodBody"
 *	Note:  classname was chosen to not conflict with any existing internal Java package,
 *	class, resources, tags, etc.
 * 
 * This  class is typically used as inlined methods invoked from configured rules by the 
 * Rule Generator
 */
public  class navigationMethodBody_080301__4518659190428252243 extends   pega_uiengine_navigationfua implements  Function 
{

   /**
    * The logger is keyed to the parent class, pega_uiengine_navigationfua.
    */
   private static final LogHelper oLog = new LogHelper(pega_uiengine_navigationfua.class);

   public navigationMethodBody_080301__4518659190428252243(){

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
      // aArgs must hold a PublicAPI and then the assembler context page.
      navigationMethodBody08_03_01 (( PublicAPI  ) aArgs[0]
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
  
public static final void  navigationMethodBody08_03_01 ( 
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
		JavaGeneratorExtended object =
			 (JavaGeneratorExtended)(aAssemblerContext.getObject ( ".pyAssembler" ));
		// This page and nodePath below are read but not used in this method.
		ClipboardPage aAssemblerContext1 = (ClipboardPage)aAssemblerContext.getPage("pyAssemblerContext");
 		String nodePath = tools.getParamValue("nodePath");
		ClipboardPage navPage = fua.getDefinition();

		// Only the exact string "false" turns dynamic field names off. A missing setting or any
		// other value leaves them on.
		fua.addCode("isDynamicFieldNameForMenu = !\"false\".equals(((PegaAPI)tools).getSystemSettings().getDynamic(\"Pega-UIEngine\",\"pyIsDynamicFieldNameForMenu\"));\n");
		fua.addCode("stepPage = tools.getStepPage();\n");

		fua.addCode("finalOutPutPageName = tools.getParamValue(\"PageName\");\n");
		fua.addCode("forceFullLoad = \"true\".equals(tools.getParamValue(\"forceFullLoad\"));\n");
		// Unless isNewMenu is exactly "true", the generated code forces a full load and overrides
		// the forceFullLoad parameter.
		fua.addCode("if(!\"true\".equals(tools.getParamValue(\"isNewMenu\")))forceFullLoad = true;\n");
		/** Re-use the "ApplyToPage" mechanism  */
		fua.addCode("tools.putParamValue(\"ApplyToPage\",stepPage.getReference());\n");

		/* Start the page index at zero */
		tools.putParamValue("globalPageIndex", 0 );

		/* Circumstance count passed on to pzProcess */
		int aCircumstanceCount = aAssemblerContext.getProperty("pyParamCircumstanceCount").toInteger();

		/** Create page and place into top section */
		fua.addCode("ClipboardPage fOutputPage = null;");
		// In the generated code, equals is called on the usingPageRef parameter, so that parameter
		// must not be null there.
		fua.addCode("if (StringUtils.isBlank(tools.getParamValue(\"deferPagePath\")) && !tools.getParamValue(\"usingPageRef\").equals(\"true\")) {\n");
		fua.addCode("\tfOutputPage = tools.createPage(\"Rule-Navigation\", finalOutPutPageName);\n");
		// The pyLocalized flag is read now and baked into the generated code as the literal true
		// or false.
		fua.addCode("\tif("  + navPage.getTopLevelPage().getProperty("pyLocalized").toBoolean() + "){\n");
		// The label is pasted inside quotes with quotes and backslashes escaped for Java source.
		fua.addCode("\t\tfOutputPage.putString(\"pyLabel\", tools.getLocalizedTextForString(\"pyLabel\", \"" + StringUtils.escapeIntoJavaString(navPage.getString("pyLabel")) + "\"));\n");
		fua.addCode("\t}else{\n");
		fua.addCode("\t\tfOutputPage.getProperty(\"pyLabel\").setValue(\"" + StringUtils.escapeIntoJavaString(navPage.getString("pyLabel")) + "\");\n");
		fua.addCode("\t}\n");
		fua.addCode("}\n");
		String parentPageRef = "";
		// Parent is the named page when using a page reference, otherwise a newly created navigation page
		if(tools.getParamValue("usingPageRef").equals("true")){
			parentPageRef = tools.getParamValue("PageName");
		}else{
			// This creates a real page now, separate from the fOutputPage the generated code
			// creates when it runs.
			parentPageRef = tools.createPage("Rule-Navigation", tools.getParamValue("PageName")).getReference();
		}

		// pzProcess writes the rest of the navigation body. It gets the circumstance count read
		// above and the parent reference just chosen, and it must run after the setup code so that
		// the generated statements come in order.
		pzProcess(navPage.getString("pyClassName"),navPage.getString("pyPurpose"),navPage,tools.getParamValue("PageName"),fua,tools, aCircumstanceCount,"false", parentPageRef, "false");
		return;
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "navigationMethodBody",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION NAVIGATIONFUA NAVIGATIONMETHODBODY #20190131T111608.026 GMT",
           /* [2] RuleSet Version            */            "08-03-01",
           /* [3] last save datetime (r ptr) */            "20190206T111749.102 GMT",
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
