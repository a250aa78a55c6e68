/*
 * Generates the code for a step that appends an activity call to one of the thread's activity
 * lists. The emitted code first fills a ParameterPage from the step's repeating parameters, then
 * chooses the target list and the primary page. It then splits the activity reference at run time
 * on its first dot and calls appendActivity. While editing, required parameters are checked first,
 * and a literal activity reference is validated and recorded as a referenced rule.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

public class MethodActivityListAdd implements ExecuteStepMethod
{
	public static final String  COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
	public static final String  VERSION   = ModuleVersion.register("$Id: MethodActivityListAdd.java 0 2019-10-10 14:59:02Z - $");

	@Override
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// convenience references
		Assembler						aFUA	 					= aContext.mFUA;

		// validate required parameters.  If one or more are missing, there is no need to continue.

		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)) {
			return;
		}

		ClipboardProperty	activityRef 		= aContext.mCurrentStepContext.mStepNamedParm.getProperty("Activity");
		String				activity			= activityRef.getStringValue();

		String				actClass = null;

		// The emitted statements use fixed local names (activityParameters, whichList,
		// thePrimaryPage, dotIdx), and later emitted lines refer to these earlier declarations.
		aFUA.addCode("ParameterPage activityParameters = new ParameterPage();\n");

		Iterator parmList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		while (parmList.hasNext())
		{
			// compute param name and value
			ClipboardProperty   nextParam         = (ClipboardProperty)parmList.next();
			ClipboardPage thisParamPage    = nextParam.getPageValue();

			ClipboardProperty   activityPrmNameRef     = thisParamPage.getProperty("ActivityPrmName");
			String          activityprmname     = activityPrmNameRef.getStringValue();
			CodeGenerator     actParamNameCode  = aFUA.getStringForExpression(activityprmname, activityPrmNameRef, true);
			String          activityprmnameTer   = actParamNameCode.getTertiary();

			// validate that the parameter name is non-blank
			if (activityprmnameTer.length() > 0 && !activityprmnameTer.equals("\"\""))
			{
				// Parameter value
				ClipboardProperty   activityPrmValueRef     = thisParamPage.getProperty("ActivityPrmValue");
				String          activityprmvalue     = activityPrmValueRef.getStringValue();
				CodeGenerator     actParamNameValue  = aFUA.getStringForExpression(activityprmvalue, activityPrmValueRef, true, true);
				activityprmvalue     = actParamNameValue.getTertiary();

				aFUA.addCode("activityParameters.putString(" + activityprmnameTer + ", " + activityprmvalue + ");\n");
			} // non-blank parameter tertiaries
		} // next parameter

		CodeGenerator activityCode = aFUA.getStringForExpression(activity, activityRef, true);
		activity = activityCode.getTertiary();

		// Only a quoted literal can be checked at edit time; a computed expression is resolved
		// solely by the emitted code.
		if (aContext.mFUA.isEditing() && activity.length() > 0 && !activity.equals("\"\"") && activity.startsWith("\"") && activity.endsWith("\""))
		{
			// remove the quotes added to activity
			String rawActivity = StringUtils.unquote(activity);

			// Build the tuple of addressing instructions
			StringMap         instancekeys    = new HashStringMap();

			// class of the referenced rule
			instancekeys.putString("pxObjClass",     "Rule-Obj-Activity");
			// separate class and name
			int dotIdx = rawActivity.indexOf(".");
			// Splits on the first dot, so the unquoted text 'Data-A.Go' gives class 'Data-A' and
			// name 'Go'; without a dot only pyActivityName is set.
			if (dotIdx > -1)
			{
				actClass = rawActivity.substring(0, dotIdx);
				rawActivity = rawActivity.substring(dotIdx + 1);
				instancekeys.putString("pyClassName",      actClass);
			}
			instancekeys.putString("pyActivityName", rawActivity);

			// validate the referenced activity and record the reference
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, activityRef, rawActivity);
		}

		ClipboardProperty onListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OnList");
		String onlist = onListRef.getStringValue();

		CodeGenerator onListCode = aFUA.getStringForExpression(onlist, onListRef, true);
		onlist = onListCode.getTertiary();

		// An empty OnList defaults to the activity list.
		if (onlist.length() == 0 || onlist.equals("\"\""))
		{
			onlist = "tools.getThread().LIST_ACTIVITY";
		}
		else
		{
			// coded values, append "LIST_" to the names in java
			if (onlist.charAt(0) == '\"')
			{
				// A literal picks the constant directly: '"current"' becomes
				// tools.getThread().LIST_CURRENT.
				onlist = "tools.getThread()." + "LIST_" + StringUtils.toUpperCase(null, StringUtils.unquote(onlist));
			}
			else
			{
				// For a computed expression the list is chosen at run time: CURRENT or WORKFLOW
				// match in any case, and any other value falls back to LIST_ACTIVITY.
				aFUA.addCode("byte  whichList = tools.getThread().LIST_ACTIVITY;\n");
				aFUA.addCode("String  listName = " + onlist + ";\n");
				aFUA.addCode("if (listName.equalsIgnoreCase(\"CURRENT\"))\n");
				aFUA.addCode("whichList = tools.getThread().LIST_CURRENT;\n");
				aFUA.addCode("else if (listName.equalsIgnoreCase(\"WORKFLOW\"))\n");
				aFUA.addCode("whichList = tools.getThread().LIST_WORKFLOW;\n\n");
				onlist = "whichList";
			}
		}

		// establish primary page

		ClipboardProperty pageNameRef     = aContext.mCurrentStepContext.mStepPageProperty;
		String pageName = aContext.mCurrentStepContext.mStepPageName;
		CodeGenerator pageNameCode = aFUA.getStringForExpression(pageName, pageNameRef, true);
		pageName = pageNameCode.getTertiary();

		// Only the empty literal "" selects tools.getPrimaryPage(); any other tertiary is passed
		// to getPage as a page name.
		if (!pageName.equals("\"\""))
		{
			aFUA.addCode("ClipboardPage thePrimaryPage = tools.getThread().getPage(" + pageName + ");\n");
		}
		else
		{
			aFUA.addCode("ClipboardPage thePrimaryPage = tools.getPrimaryPage();\n");
		}

		// compute and include appended activity
		aFUA.addCode("int dotIdx = " + activity + ".indexOf(\".\");\n");
		aFUA.addCode("if (dotIdx > -1)\n");
		aFUA.addCode("{\n");
		aFUA.addCode("String actClass = " + activity + ".substring(0, dotIdx);\n");
		aFUA.addCode("String actName = " + activity + ".substring(dotIdx + 1);\n");

		aFUA.addCode("tools.getThread().appendActivity(" + onlist + ", actClass, actName, thePrimaryPage, activityParameters);\n");

		aFUA.addCode("}\n");
		aFUA.addCode("else\n");
		aFUA.addCode("tools.getThread().appendActivity(" + onlist + ", null, " + activity + ", thePrimaryPage, activityParameters);\n");

    }
}
