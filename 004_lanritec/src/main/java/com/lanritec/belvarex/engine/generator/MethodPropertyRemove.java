/*
 * Generates Java code that removes each property listed in the step's repeating parameter. Each
 * row's Property value is translated into Java. The removal is emitted inside a try block whose
 * catch logs and rethrows with the rule key and step number. Rows with a blank property get a
 * message and emit nothing.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

import java.util.Iterator;

/**
 * Implements the simple ActivityMethod for PropertyRemove
 *
 */
public class MethodPropertyRemove
implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String VERSION   = ModuleVersion.register("$Id: MethodPropertyRemove.java,v 1.15 2006/12/14 23:47:12 berrb Exp $");


/**
 * When editing, nothing is emitted if required-parameter validation fails. Otherwise each
 * non-blank row gets its own try/catch block.
 */
public void executeActivityMethod(ActivityAssemblerContext aContext)
{
		FirstUseAssembler aFUA = aContext.mFUA;

	// check parms against common method signature
	if(aContext.mFUA.isEditing())
	{
	  if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
		  return;
	}

	Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

	while (paramList.hasNext() )
	{
		ClipboardProperty nextParam = (ClipboardProperty) paramList.next();

		ClipboardPage thisParamPage = nextParam.getPageValue();

		ClipboardProperty propertyRef = thisParamPage.getProperty("Property");

		String targetPropertyForOutput = propertyRef.getStringValue().trim();

		/* reject an empty property reference */
		if (targetPropertyForOutput.equals(""))
		{
			propertyRef.addMessage("InvalidReference\t\"\"\tEmpty String.");

			continue;
		}

		String prm1 = null;
		
		// The untrimmed value is translated; the trim above only decides whether the row is blank.
		GeneratedCode generatedCode = FUAJavaGenerateHelper.getJavaForExpression(propertyRef.getStringValue(), propertyRef, aFUA,true);
	
		prm1=generatedCode.getTertiary() ;

		aFUA.addCode("try {");
		
       // generated type 1: the expression is a clipboard property
       if (generatedCode.getGeneratedType() == 1)
        {
            aFUA.addCode(prm1).append(".removeFromClipboard();\n");
        }
        else
        {
            // Any other translated form is passed to the generated step page's remove method
            // instead.
            aFUA.addCode("myStepPage.remove(" + prm1 + ");\n");
        }
        
		aFUA.addCode("} catch (Exception ex ) {\n");
		// The step number is fixed into the generated string at assembly time. For step 3 the
		// message ends "at Step 3.", while pz_CurrentRuleKey is resolved at run time.
		aFUA.addCode("\tString strErrMessage = \"Exception caught in \"+ pz_CurrentRuleKey +\" at Step " + String.valueOf(aContext.mStepNum) + ".\";\n");
		aFUA.addCode("	oLog.error(strErrMessage);\n");
		// Any exception from the removal is wrapped in a PRRuntimeException that carries the same
		// message.
		aFUA.addCode("\t throw new PRRuntimeException(strErrMessage,ex);\n");
		aFUA.addCode("}\n");
	}
}

}
