package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.Iterator;

/**
 * Emits one append statement for each row of Buffer/Value pairs, e.g. a Buffer of "Local.sb" and a
 * Value of "x" give sb.append("x").
 */
public class MethodStringbufferAppend implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodStringbufferAppend.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// verify method parameters
		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

		String propNameName = "Buffer";
		String propValueName = "Value";

		// declare parameter variables
		String Prm1 = null;
		String Prm2 = null;

		// iterate through repeating parameter items
		for (Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); paramList.hasNext();)
		{
			// Retrieve parameter item
			ClipboardProperty nextParam = (ClipboardProperty)paramList.next();

			// convert property named parameter to page format
			ClipboardPage thisParamPage = nextParam.getPageValue();

			// get left side of item (this should be literal value)
			ClipboardProperty leftSideRef = thisParamPage.getProperty(propNameName);
			String leftside = leftSideRef.getStringValue();

			// Rows with an empty Buffer are skipped without a message.
			if (leftside.length() == 0)
			{
				continue; // next item
			}

			// trim off any "local." prefix
			if (leftside.toLowerCase().indexOf("local.") == 0)
				Prm1 = leftside.substring(6).trim();
			else
				Prm1 = leftside;
			// Catches a Buffer of just "local." (or only whitespace after it), which leaves no
			// variable name.
			if (Prm1.length() == 0) continue; // next item

			// generate right side java property value
			ClipboardProperty rightSideRef = thisParamPage.getProperty(propValueName);
			String rightside = rightSideRef.getStringValue();
			CodeGenerator actParamNameCode = aFUA.getStringForExpression(rightside, rightSideRef, true, true);
			Prm2 = actParamNameCode.getTertiary();

			// The check uses the raw Value, so a row with an empty Value generates nothing even
			// after the expression call.
			if (rightside.length() == 0)
			{
				continue; // next item
			}

			// generate java code for this method
			aFUA.addCode("" + Prm1 + ".append(" + Prm2 + ");\n");
			aFUA.addCode("\n");

			// reset
			Prm1 = "";
			Prm2 = "";
		}
	}
}
