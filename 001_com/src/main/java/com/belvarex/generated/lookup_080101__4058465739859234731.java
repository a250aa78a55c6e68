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
public  class lookup_080101__4058465739859234731 extends   pega_rules_utilities implements  Function 
{

   /**
    * The logger is keyed to pega_rules_utilities, the parent class.
    */
   private static final LogHelper oLog = new LogHelper(pega_rules_utilities.class);

   public lookup_080101__4058465739859234731(){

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
     // This entry point needs at least nine arguments. A shorter array throws
     // ArrayIndexOutOfBoundsException.
     String pzReturnValue = lookup08_01_01 (( String ) aArgs[0]
			,
			( String ) aArgs[1]
			,
			( String ) aArgs[2]
			,
			( String ) aArgs[3]
			,
			( String ) aArgs[4]
			,
			( String ) aArgs[5]
			,
			( String ) aArgs[6]
			,
			( String ) aArgs[7]
			,
			( String ) aArgs[8]
			);
	 // The lookup result is never null, because every failure path returns "".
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
final String  keyName2,
final String  keyValue2,
final String  appliesTo,
final String  fieldValueProperty,
/**
 * An explicit "false" disables caching for this call; any other value,
 * including "", keeps the default behavior.
 */
final String  useCache )
 {

		// tools stays null when the current thread is not a PegaThread context, and the function
		// then returns "".
		com.lanritec.belvarex.pub.runtime.PublicAPI tools = null;
		// The cast throws ClassCastException if the thread context is of a different type. It is
		// outside the try block, so that exception reaches the caller.
		com.lanritec.belvarex.priv.context.PegaThread thisThread = (com.lanritec.belvarex.priv.context.PegaThread)com.lanritec.belvarex.pub.context.ThreadContainer.get();
		if ( thisThread != null ) {
			tools = thisThread.getPublicAPI();
		}
		if ( tools != null )  {
			boolean isValid = false;
			String theValue = null;
			try {
				// Class definitions are resolved through the data dictionary rather than through a
				// database read.
				if("Rule-Obj-Class".equalsIgnoreCase(strClass)){
						String pyClassName = null ;
						// The key name is matched without regard to case. Any other key name
						// leaves pyClassName null unless appliesTo is set.
						if("pyClassName".equalsIgnoreCase(keyName)){
						//Use keyValue as pyClassName
						    pyClassName = keyValue;
						}

						/* An appliesTo class takes precedence over the key value */
						if ( (appliesTo != null) && !appliesTo.equals("") ) {
							// A non-empty appliesTo replaces the class named by the key value.
							pyClassName = appliesTo;
						}

						// Without a class name, nothing is resolved here and the code falls
						// through to the database lookup.
						if( (pyClassName != null) && !pyClassName.equals("") ) {
							/* Resolve the property from the class definition */
							theValue = tools.getDictionary().fromDefinition(pyClassName, strPropertyReference);
						}

						// A null from the dictionary sends the call on to the generic lookup
						// below.
						if(theValue != null){
							isValid = true;
						}
				}

				// This path is used for every class other than Rule-Obj-Class, and also when the
				// dictionary lookup failed.
				if(!isValid){
					// pxObjClass is always a key. The primary key pair is put in even when keyName
					// is empty or null.
					com.lanritec.belvarex.pub.util.StringMap keys = new com.lanritec.belvarex.pub.util.HashStringMap();
					keys.putString("pxObjClass",strClass);
					keys.putString(keyName, keyValue);
					/* If a second key name is specified, place that in the StringMap */
					if (keyName2 != null && !keyName2.equals("") ) {
						// keyValue2 may be null here. Only the name has to be non-empty.
						keys.putString(keyName2, keyValue2);
					}
					// A non-empty appliesTo is also put in as a pyClassName key, so it narrows the
					// match.
					if ( (appliesTo != null) && !appliesTo.equals("") )
						keys.putString("pyClassName", appliesTo);
					// The cast needs the concrete database type behind the PublicAPI.
					com.lanritec.belvarex.priv.database.PegaDatabase db = (com.lanritec.belvarex.priv.database.PegaDatabase) tools.getDatabase();
					// Only the requested property column is fetched.
					String[] aColumns = new String[] { strPropertyReference };
					com.lanritec.belvarex.pub.clipboard.ClipboardPage instance = null;
					
					/* "false" in either cacheLookup or useCache disables caching
					 * for this lookup ().
					 */
					if ("false".equalsIgnoreCase(cacheLookup) || "false".equalsIgnoreCase(useCache)) {
						// The uncached path reads the database directly.
						instance =
							 db.openSelectedColumns ( keys, aColumns, false );
						// A missing row gives null, and that makes the lookup invalid.
						isValid = (instance != null);
					} else {
						/* Caching is enabled by default */
						instance = thisThread.getGatewayPage(strClass, keys, aColumns);
						// The gateway cache marks a miss with an isNullPage flag instead of
						// returning null.
						isValid = (instance != null) && !instance.getBoolean("isNullPage");
					}
					
					// The value may still be null or empty, and the check below handles that.
					if (isValid) {
						theValue = instance.getString(strPropertyReference);
					}
				}
				
				// An empty value is treated as not found and falls through to return "".
				if (isValid && theValue != null && theValue.length() > 0) {
					if (fieldValueProperty == null || fieldValueProperty.equals("")) {
						// An empty fieldValueProperty means no localization, and the raw value is
						// returned.
						return theValue; /* Return Untranslated value */
					}
					// Here fieldValueProperty names the field whose localized text is looked up
					// for theValue.
					return tools.getLocalizedTextForString(fieldValueProperty, theValue);
				}
			}catch (Exception aErr) {
				// Every exception is logged and swallowed, and the caller gets "".
				oLog.error(aErr.getMessage());
			}
		}
		else
		{
			// Without a thread context, the failure is logged at fatal level and "" is returned.
			oLog.fatal(" Could not obtain the tools reference");
		}
		// Every path that fails or finds nothing ends here.
		return "";
}  

/**
 * Private members for metadata
 */
private  static final String pzMetadataString[] = {
           /* [0] rule name or classname     */            "lookup",
           /* [1] type (generation info)     */            "RULE-UTILITY-FUNCTION UTILITIES LOOKUP--(STRING,STRING,STRING,ST2C086E23263E7513A698846B7B67A739 #20180713T131444.450 GMT",
           /* [2] RuleSet Version            */            "08-01-01",
           /* [3] last save datetime (r ptr) */            "20180713T131444.450 GMT",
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
