/*
 * Emits Java source for a step that decodes a packed-decimal value from the running parse state
 * and can store the result in a named property. It reads the Digits, ImpliedDecimals and
 * TargetProperty step parameters. Both counts must be non-blank integers; otherwise a message is
 * attached to the offending parameter and nothing is generated. When both pass, the counts are
 * pasted as literal text into the generated parsePackedDecimal call.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;

/**
 * The Parse Packed Decimal step method is used to decode bytes in packed decimal form.
 *
 */


public class MethodParsePackedDecimal implements ExecuteStepMethod
{

	/**
	 * Standard copyright property.
	 */
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Co.";

	/**
	 * Standard version property.
	 */
	public static final String VERSION   = ModuleVersion.register("$Id: MethodParsePackedDecimal.java,v 1.13 2006/12/14 23:47:13 devuser Exp $");

	/**
	 * Constructor.
	 */
	public MethodParsePackedDecimal(){super();}
	
	/**
	 * Method actually generates the Java code needed to implement the Parse Packed Decimal activity step method.
	 * @param aContext object containing all information about the activity
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		FirstUseAssembler aFUA = aContext.mFUA;
		
		// Short-circuit guard: outside editing the step is always generated, while during editing
		// the required-parameter check runs and must pass first.
		if (aContext.mFUA.isEditing () != true || ActivityUtilityMethods.validateRequiredMethodParameters (aContext, aContext.mCurrentStepContext.mStepMethodName)==true)
		{
			String digits = aContext.mCurrentStepContext.mStepNamedParm.getString("Digits");
			String decimals = aContext.mCurrentStepContext.mStepNamedParm.getString("ImpliedDecimals");
			ClipboardProperty digitsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Digits");
			ClipboardProperty decimalsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ImpliedDecimals");
			ClipboardProperty targetPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("TargetProperty");
			String targetProperty = targetPropertyRef.getStringValue().trim();
	
			// Both counts are checked before returning, so a step with two bad values gets a
			// message on each parameter, not just the first.
			boolean digitsvalid = true;
			if (digits.length() == 0)
			{	
				digitsRef.addMessage("Digits value cannot be blank");
				digitsvalid = false;
			}
			else
			{
				try {
					// The parsed number is discarded; the call only proves the text is an integer,
					// because the raw string is later spliced into the generated call.
					Integer.parseInt(digits);
				}
				catch(NumberFormatException e) {
					digitsRef.addMessage("Digits value must be an integer");
					digitsvalid = false;
				}
			}
		
			boolean decimalsvalid = true;
			if (decimals.length() == 0)
			{	
				decimalsRef.addMessage("Decimal value cannot be blank");
				decimalsvalid = false;
			}
			else
			{
				try {
					Integer.parseInt(decimals);
				}
				catch(NumberFormatException e) {
					decimalsRef.addMessage("Implied Decimal value must be an integer");
					decimalsvalid = false;
				}
			}
			
			if (decimalsvalid == false || digitsvalid == false) return;
			
			if (targetProperty != null && targetProperty.trim().length() != 0) 
			{
				// Translating the target exposes its expression type so a constant can be flagged;
				// the message goes on the parameter and generation carries on.
				GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression( targetProperty, targetPropertyRef, null, aFUA, false );
				int leftSideType = genCode.getGeneratedType();
				// type 4 is a constant expression, which cannot be a target
				if ( leftSideType == 4 )
				{
					String errorMessage = "Property-NoConstant"+'\t';
					targetPropertyRef.addMessage(errorMessage);
				}

	
				// Example: Digits 7, ImpliedDecimals 2 and target .Amount give
				// tools.getProperty(".Amount") followed by
				// targetProperty.setValue(parseState.parsePackedDecimal(7,2));.
				aFUA.addCode("ClipboardProperty targetProperty = tools.getProperty(\"").append(targetProperty).append("\");\n");
				aFUA.addCode("targetProperty.setValue(parseState.parsePackedDecimal(").append(digits).append(",").append(decimals).append("));\n");
	
			}
			else
			{
				// With no target the call is emitted on its own and its result is dropped.
				aFUA.addCode("parseState.parsePackedDecimal(").append(digits).append(",").append(decimals).append(");\n");
			}
		}
	}

}
