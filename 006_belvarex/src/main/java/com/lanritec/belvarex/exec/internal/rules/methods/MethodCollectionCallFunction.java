/*
 * Generates Java for a collection call-function step by walking the step's repeating parameter
 * rows in order. Each row's page holds a PropertiesName and a PropertiesValue. A blank name makes
 * the value a standalone expression: its translated code is emitted after a commented copy of its
 * source. A non-blank name emits a property assignment, followed by a copy driven by the row's
 * optional CopyTo entry. All code is appended to the same assembler, so the rows appear in the
 * generated method in the same order as in the step.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

import java.util.Iterator;

public class MethodCollectionCallFunction extends AbstractMethodWithCopySupport
{
	public static final String COPYRIGHT = "Copyright (c) 2014  Pegasystems Inc.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodCollectionCallFunction.java 0 2019-10-10 14:59:02Z - $");

	private static final LogHelper oLog = new LogHelper(MethodCollectionCallFunction.class);
	
	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler fua = aContext.mFUA;
		// Required-parameter validation runs only while the rule is being edited, and a failure
		// returns before any code for this step is appended.
		if(fua.isEditing())
		{
			if(!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
				return;
		}
		Iterator<ClipboardProperty> repIter = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		// parameters are Properties Name, Properties Value, and an optional Copy to page
		while(repIter.hasNext())
		{
			ClipboardProperty thisProperty = repIter.next();
			ClipboardPage propertyPage = thisProperty.getPageValue();

			ClipboardProperty propsName = propertyPage.getProperty("PropertiesName");
			ClipboardProperty propsValue = propertyPage.getProperty("PropertiesValue");

			if(StringUtils.isBlank(propsName.getStringValue()))
			{
				// empty name implies straight expression - just evaluate it

				String expression = propsValue.getStringValue();

				CodeGenerator code = fua.translateExpression(expression, propsValue, fua.getStringCodeGenerator(), false);

				// Every line break form (CRLF, lone CR, LF) is turned into LF and each new line
				// gets a // prefix. For example, "a +\r\nb" becomes "// Expression: a +\n// b\n",
				// so a multi-line expression stays entirely inside comments.
				fua.addCode("// Expression: ").append(expression.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "\n// ")).append('\n');
				String primary = code.getPrimary();
				if (!StringUtils.isBlank(primary))
					fua.addCode(primary);

				String tertiary = code.getTertiary();
				// The tertiary part becomes a statement only when it is non-blank, the translation
				// reported no unresolved assembly error, and it is more than a bare variable name.
				if ((!StringUtils.isBlank(tertiary)) && (code.getHasUnresolvedAssemblyError() == false) && ! code.isTertiaryVariableNameOnly())
					fua.addCode(tertiary).append(";\n");
			}
			else
			{
				// general case for CallFunction
				fua.addCode(fua.generateJavaForPropertySet(propsName, propsValue));

				fua.addCode("\n");

				// CopyTo is optional per row, so it is fetched with getIfPresent and handed,
				// together with the assigned property name, to the shared copy support.
				ClipboardProperty copyTo = propertyPage.getIfPresent("CopyTo");
				generatePropertyCopy(aContext, copyTo, propsName);
			}
		}
	}
	/** {@inheritDoc} */
	@Override
	protected boolean isCopySupported()
	{
		return true;
	}
}
