/*
 * Emits one Java statement that inserts a string into a buffer variable at an offset, built from
 * the Buffer, Offset and strInsert step parameters. Each parameter is translated in turn, and an
 * empty result attaches a mandatory-field message to its property. The statement is still appended
 * afterwards.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

public class MethodStringbufferInsert implements ExecuteStepMethod
{

	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	static public final String VERSION = ModuleVersion.register("$Id: MethodStringbufferInsert.java 0 2019-10-10 14:59:03Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		Assembler aFUA = aContext.mFUA;        // Ease of use...

		// verify method parameters
		if (aContext.mFUA.isEditing())
			if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;

		// declare parameter variables
		String prm1Val = null;
		String prm2Val = "0";

		GeneratedCode genCode;
		CodeGenerator genCodeOffset;

		// read and interpret "Buffer" parameter
		ClipboardProperty bufferRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Buffer");
		String buffer = bufferRef.getStringValue();
		// A leading local. prefix is matched case-insensitively and cut off, and the rest is
		// trimmed, so Local. sb yields sb, used as the Java variable name.
		if (buffer.toLowerCase().indexOf("local.") == 0)
			prm1Val = buffer.substring(6).trim();
		else
			prm1Val = buffer;
		if (prm1Val.length() == 0)
		{
			bufferRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzBuffer Field Mandatory");
		}

		// read and interpret "Offset" parameter
		ClipboardProperty offsetRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Offset");
		String offset = offsetRef.getStringValue();
		// The offset is translated against a target typed 'N' with the assembler's int Java type,
		// so getJavaForExpression is asked for int-typed code rather than a String.
		genCode = aFUA.createGeneratedCode();
		genCode.setPegaType('N');
		genCode.setJavaType(aFUA.getJavaTypeCodeInt().getName());

		genCodeOffset = aFUA.getJavaForExpression(offset, offsetRef, genCode, false, true);
		// The initial 0 is always replaced here; an empty translation triggers the Offset message.
		prm2Val = genCodeOffset.getTertiary();
		if (prm2Val.length() == 0)
		{
			offsetRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzOffset Field Mandatory");
		}


		// read and interpret "strInsert" parameter
		ClipboardProperty strInsertRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("strInsert");
		String strInsert = strInsertRef.getStringValue();
		CodeGenerator InsertCode = aFUA.getStringForExpression(strInsert, strInsertRef, true, true);
		strInsert = InsertCode.getTertiary();
		if (strInsert.length() == 0)
		{
			strInsertRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzStrInsert Field Mandatory");
		}

		// generate java code for this method
		aFUA.addCode("" + prm1Val + ".insert(" + prm2Val + ", " + strInsert + ");\n");
	}
}
