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
 * Method which implements Method.Thread-Clear
 *
 */
public class MethodThreadClear implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
	public static final String VERSION = ModuleVersion.register("$Id: MethodThreadClear.java 0 2019-10-10 14:59:03Z - $");

	/**
	 * Implements method invocation of the Thread-Clear method. Generates a call to the
	 * tools.getThread().removeAllPages(PageGroup) method. If an EmptyTaskLists parameter is included and is set to Y, it
	 * also clears the pxCurrentList, pxActivityList, and pxWorkflowList properties.
	 *
	 * @param aContext
	 *            - the execution context during the first use assembly.
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		Assembler aFUA = aContext.mFUA;
		// should not proceed if method parameters are not valid
		if (aContext.mFUA.isEditing()
			&& !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
			return;

		// The generated step declares keepPages before the loop so removeAllPages always receives
		// a list, which stays empty when no KeepPages rows are given.
		aFUA.addCode("java.util.Vector keepPages = new java.util.Vector();\n");
		String sKeepPages="KeepPages";
		String sEmptyTaskLists="EmptyTaskLists";
		// Loop through all keepPage parms to generate code.
		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		while (paramList.hasNext())
		{
			ClipboardProperty nextParam = (ClipboardProperty)paramList.next();
			ClipboardPage thisParamPage = nextParam.getPageValue();
			ClipboardProperty keepPagesRef = (ClipboardProperty)thisParamPage.getProperty(sKeepPages);
			String keeppages = keepPagesRef.getStringValue();
			String Prm1 = null;
			// The expression is translated as a string; its tertiary form is the Java text spliced
			// into the generated call.
			CodeGenerator keepPageCode = aFUA.getStringForExpression(keeppages, keepPagesRef, true);
			Prm1  = keepPageCode.getTertiary();
			// Blank rows and rows whose expression translates to an empty string literal are
			// skipped, so no empty page name is added to keepPages.
			if (keeppages.length()>0 && !Prm1.equals("\"\""))
			{
				aFUA.addCode("keepPages.addElement(" + Prm1 + ");\n");
			}
		}

		// Check for EmptyTaskLists and use its value in generated code
		ClipboardProperty emptyTaskListsRef = (ClipboardProperty) aContext.mCurrentStepContext.mStepNamedParm.getProperty(sEmptyTaskLists);
		String emptytasklists = emptyTaskListsRef.getStringValue();
		String Prm2 = null;
		// EmptyTaskLists is translated even when blank, and the generated test compares its
		// runtime value with "Y", ignoring case.
		CodeGenerator emptyTaskCode = aFUA.getStringForExpression(emptytasklists, emptyTaskListsRef, true);
		Prm2  = emptyTaskCode.getTertiary();

		// Generate code to remove all Pages from the Thread clipboard except those in the keepPages list
		aFUA.addCode("tools.getThread().removeAllPages(keepPages);\n");

		// generate code to clear the pxCurrentList, pxActivityList, and pxWorkflowList properties if necessary
		aFUA.addCode("if (\"Y\".equalsIgnoreCase(" + Prm2 + ")) {\n");
		// These three clears run only inside the generated if block, after the pages have already
		// been removed.
		aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxCurrentList\").clearValue();\n");
		aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxActivityList\").clearValue();\n");
		aFUA.addCode("tools.getPrimaryPage().getProperty(\"pxThread.pxWorkflowList\").clearValue();\n");
		aFUA.addCode("}\n");
	}

}
