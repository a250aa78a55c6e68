/*
 * Generates Java source for an activity step that looks up a value in a map by row and column
 * inputs and stores it in a target. It reads the step's named parameters PropertyName, MapName,
 * RowInput, ColumnInput and AllowMissingProperties and turns each into a Java expression through
 * FUAJavaGenerateHelper. When editing, it also validates the required parameters and records a
 * reference to a map named by a quoted literal. It then emits code that prepares a page and builds
 * an ObtainValuePair call from those expressions. The result is assigned to a parameter, a local
 * variable or a property, depending on the target's prefix.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Implements the ActivityMethod for Property-Map-ValuePair
 *
 */
public class MethodPropertyMapValuepair
implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyMapValuepair.java,v 1.18 2007/03/22 19:36:23 berrb Exp $");

public MethodPropertyMapValuepair() {}

/**
 * Statements are emitted through aFUA.addCode in the order of the calls below. When editing,
 * nothing is emitted if required-parameter validation fails.
 */
public void executeActivityMethod(ActivityAssemblerContext aContext)
{
	FirstUseAssembler aFUA = aContext.mFUA;

    boolean isparam = false;
    boolean islocal = false;

    String thisPropVar = null;
    String thisMap;
    String thisRowInput;
    String thisColumnInput;
    String allowMissingPropValue;
    
	// check parms against common method signature
	if(aContext.mFUA.isEditing())
	{
      	if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
			return;
	}
	
	/* section 1: Property name / property reference name 
    * 
    */

    ClipboardProperty thisPropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");
    String thisProp = thisPropRef.getStringValue();

    // The prefix check ignores case and covers only the first six characters. For "Param.Total",
    // isparam becomes true and thisPropVar becomes "Total". A name shorter than six characters
    // fails both checks and takes the expression path.
    if (thisProp.regionMatches(true, 0, "param.", 0, 6)) {
        isparam = true;  
        thisPropVar = thisProp.substring(6);
    } else if (thisProp.regionMatches(true, 0, "local.", 0, 6)) {
        islocal = true;
        thisPropVar = thisProp.substring(6);
    }  else { 
        // Any other name is translated into Java, and the tertiary part of the result is the
        // expression on which setValue is emitted later.
        GeneratedCode generatedCodePropertyName = FUAJavaGenerateHelper.getJavaForExpression(thisProp, thisPropRef, aFUA, false);
        thisPropVar = generatedCodePropertyName.getTertiary();
    }
    
    
    /* thisPropVar now holds the target for the map value:
    //  a parameter name, a local variable name or the generated property expression
    */ 
     


	/* section 2: Map name
     * 
     */


    ClipboardProperty thisMapRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MapName");
    thisMap = thisMapRef.getStringValue();
    // The map name may be an expression. After this call, thisMap holds Java source for a string,
    // which is a quoted literal when the name was a constant.
    GeneratedCode thisMapCode = FUAJavaGenerateHelper.getStringForExpression(thisMap, thisMapRef, aFUA, false);
    thisMap = thisMapCode.getTertiary(); 
    

    /* section 3: maintain references */
    
    if (aContext.mFUA.isEditing())
    {
        // Only a non-empty quoted literal names a fixed map, so only then is a reference recorded.
        // For a literal such as "\"Rates\"", the unquoted Rates becomes pyMapName.
        if (thisMap.length() > 0 && !thisMap.equals("\"\"") && thisMap.startsWith("\"") && thisMap.endsWith("\""))
        {
            String thisMapName = com.lanritec.belvarex.pub.util.StringUtils.unquote(thisMap);
            StringMap instancekeys = new HashStringMap();
            instancekeys.putString("pxObjClass", "Rule-Obj-MapValue");
            instancekeys.putString("pyMapName", thisMapName);

            ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, thisMapRef, thisMapName);
        }
    }

      	
    /* section 4: RowInput
     *
     */
    
    
    ClipboardProperty thisRowInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RowInput");
    thisRowInput = thisRowInputRef.getStringValue(); 
    // Unlike the property and map translations above, the row and column inputs pass true as the
    // last argument. Their expressions become arguments of the generated call.
    GeneratedCode thisRowInputCode = FUAJavaGenerateHelper.getStringForExpression(thisRowInput, thisRowInputRef, aFUA, true);
    thisRowInput = thisRowInputCode.getTertiary(); 
     
    
    
    /* section 5: ColumnInput
     *
     */
    
    
    ClipboardProperty thisColumnInputRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ColumnInput");
    thisColumnInput = thisColumnInputRef.getStringValue(); 
    GeneratedCode thisColumnInputCode = FUAJavaGenerateHelper.getStringForExpression(thisColumnInput, thisColumnInputRef, aFUA, true);
    thisColumnInput = thisColumnInputCode.getTertiary(); 
    
    
    
    /* section 6: AllowMissingProperties
     * 
     */
    
    ClipboardProperty allowMissingPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");
    // Trimmed so that surrounding spaces do not change how interpretBoolean reads the flag when
    // the call is built.
    allowMissingPropValue = allowMissingPropertyRef.getStringValue().trim();

	// Prepare the page passed to the generated map call; create one of the
	// step page class if the step page is missing or has no class.
    String pageName = aFUA.getUniqueID("map");
	aFUA.addCode("ClipboardPage ").append(pageName).append(" = tools.getStepPage();\n");
	// With a declared class, a missing or unclassed step page is replaced by a page of that class;
	// without one, a missing step page is replaced by a page with an empty class name.
	if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
    {
		aFUA.addCode("if ((").append(pageName).append(" == null) || (").append(pageName).append(".getClassName().length() == 0)) {\n");
		aFUA.addCode(pageName).append(" = tools.getThread().createPage(").append(com.lanritec.belvarex.pub.util.StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
		aFUA.addCode("}\n\n");
	}
	else
	{
		aFUA.addCode("if (").append(pageName).append(" == null) {\n");
		aFUA.addCode(pageName).append(" = tools.getThread().createPage(\"\", \"\");\n");
		aFUA.addCode("}\n\n");
	}

    // The buffer comes from a shared factory and is handed back after its text has been copied
    // into each emitted statement.
    StringBuffer mapExprBuffer = StringBufferFactory.acquire(2048);
    
    mapExprBuffer.append("com.belvarex.generated.pega_rules_map.ObtainValuePair(tools, ").append(pageName).append(", ").append(thisMap).append(", ").append(thisRowInput).append(", ").append(thisColumnInput).append(", ").append(com.lanritec.belvarex.pub.util.StringUtils.interpretBoolean(allowMissingPropValue)).append(")");

    	// No assignment is emitted when the target is null or an empty string literal, but the
    	// page setup code above has already been emitted.
    	if (! (thisPropVar == null || thisPropVar.equals("\"\"")))
    	{
            if (isparam ) {
                // A parameter target is written by name, so the name is quoted as a string
                // argument.
                aFUA.addCode("tools.putParamValue(").append(com.lanritec.belvarex.pub.util.StringUtils.quote(thisPropVar)).append(", ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
            } else if (islocal ) {
                // A local target becomes a plain Java assignment to a variable of that name.
                aFUA.addCode(thisPropVar).append(" = ").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(";\n");	        
            } else {
                aFUA.addCode(thisPropVar).append(".setValue(").append(mapExprBuffer.substring(0, mapExprBuffer.length())).append(");\n");
            }
    	}
    	
    // Released only after every substring copy above has been made.
    StringBufferFactory.release(mapExprBuffer);

}

}
