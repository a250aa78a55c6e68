/*
 * Generates code for an Obj-List step. The emitted code finds or creates a list page and stores
 * the class, list rule name, record limit and lightweight flag on it. It then adds start, end and
 * like values for each selection row and has the database convert the criteria and run the list.
 * While editing, a class or list rule given as a quoted literal is checked as a referencing rule,
 * and selection properties are translated against that class. The two helpers flag empty
 * parameters but still return them, so generation carries on.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 *
 * This class is for the Obj-List method
 *
 */
public class MethodObjList implements ExecuteStepMethod
{
	private static final String VERSION = ModuleVersion.register("$Id: MethodObjList.java 43616 2013-01-14 16:49:12Z DevUserTwo $");

	public MethodObjList()
	{
		super();
	}

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{

		// Raised before the validation below, so it stays set even when the method returns without
		// emitting code.
		aContext.mMustEndConsolidatedBlock = true; // Flag to indicate we've changed state

		if(aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
		{
			return;
		}

		final Assembler aFUA = aContext.mFUA;

		String pageName = getListPageName(aContext);

		String objClass = getClassToList(aContext);

		boolean validObjClass = false;
		String sObjClassName = objClass;
		// Only a quoted literal can be checked while editing: "\"MyClass\"" is unquoted to MyClass
		// and looked up as a Rule-Obj-Class instance, while a computed expression or "\"\"" leaves
		// validObjClass false.
		if( (aContext.mFUA.isEditing()) && (sObjClassName.length() > 0 && !sObjClassName.equals("\"\"") && sObjClassName.startsWith("\"") && sObjClassName.endsWith("\"")))
		{
			sObjClassName = StringUtils.unquote(sObjClassName);
			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass","Rule-Obj-Class");
			instancekeys.putString("pyClassName", sObjClassName);
			validObjClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext,instancekeys,aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass"), sObjClassName);
		}

		ClipboardProperty ruleObjListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleObjList");
		String ruleobjlist = ruleObjListRef.getStringValue();
		CodeGenerator ruleobjlistValue = aFUA.getStringForExpression(ruleobjlist, ruleObjListRef, true);
		ruleobjlist = ruleobjlistValue.getTertiary();

		if( (aContext.mFUA.isEditing()) && (ruleobjlist.length() > 0 && !ruleobjlist.equals("\"\"") && ruleobjlist.startsWith("\"") && ruleobjlist.endsWith("\"")))
		{
			String ruleobjlistName = StringUtils.unquote(ruleobjlist);
			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass","Rule-Obj-List");
			// The class name joins the list rule's lookup keys only when the class check above
			// succeeded; otherwise only pxObjClass and pyListName are used.
			if(validObjClass)
			{
				instancekeys.putString("pyClassName", sObjClassName);
			}
			instancekeys.putString("pyListName",ruleobjlistName);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, ruleObjListRef, ruleobjlistName);
		}

		ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
		String maxrecords = maxRecordsRef.getStringValue();
		CodeGenerator maxrecordsValue = aFUA.getStringForExpression(maxrecords,maxRecordsRef,true, true);
		maxrecords= maxrecordsValue.getTertiary();

        ClipboardProperty lightweightResultsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LightweightResults");
        String lightweightResults = lightweightResultsRef.getStringValue();
        // Normalised to "true" or "false" and emitted inside quotes, so the list page receives it
        // as a string value.
        lightweightResults = String.valueOf(StringUtils.interpretBoolean(lightweightResults));

		aFUA.addCode("ClipboardPage browsePage = tools.findPage(").append(pageName).append(");");
		// An existing page of that name is reused after clearing it and resetting its pxObjClass,
		// so earlier contents of that page are discarded.
		aFUA.addCode("if (browsePage == null) {\n").append("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ").append(pageName).append(");\n");
		aFUA.addCode("} else {\n").append("browsePage.clear();\n").append("browsePage.putString(\"pxObjClass\", \"Code-Pega-List\");\n}\n");
		aFUA.addCode("browsePage.putString(\"pyObjClass\", ").append(objClass).append(");\n");
		aFUA.addCode("browsePage.putString(\"pyListName\", ").append(ruleobjlist).append(");\n");
		aFUA.addCode("browsePage.putString(\"pyMaxRecords\", ").append(maxrecords).append(");\n");
        aFUA.addCode("browsePage.putString(\"pyReturnLightweightResults\", \"").append(lightweightResults).append("\");\n");
		aFUA.addCode("\n");

		String prm1 = "";
		int count = 0;
		Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();

		while(paramList.hasNext())
		{
			ClipboardProperty nextParam = (ClipboardProperty) paramList.next();

			ClipboardPage thisParamPage = nextParam.getPageValue();
			// After the loop, prm1 holds the last row's selection property, and the empty-criteria
			// check below relies on that.
			prm1 = thisParamPage.getString("SelectionProperty", true);
			prm1 = StringUtils.unquote(prm1);

			if (aContext.mFUA.isEditing())
			{
				ClipboardProperty slcPropertyRef = thisParamPage.getProperty("SelectionProperty");
				String slcPropertyValue = slcPropertyRef.getStringValue();
				if ( slcPropertyValue.length() > 0)
				{
					if (validObjClass)
					{
						// The validated class is pushed as the step page so the property is
						// translated against it, and the pop below uses the same condition to keep
						// pushes and pops paired.
						aFUA.pushStepPage("", sObjClassName, true,false);
					}
					CodeGenerator genCodeProp = aFUA.translateExpression(slcPropertyValue, slcPropertyRef, null, false);
					// a constant was given where a property is expected
					if (genCodeProp.getGeneratedType() == 4)
					{
						slcPropertyRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzProperty-NoConstant");
					}
					if (validObjClass)
					{
						aFUA.popStepPage();
					}
				}
			}

			ClipboardProperty selectfromRef = thisParamPage.getProperty("SelectFrom");
			String selectfrom = selectfromRef.getStringValue();
			CodeGenerator selectfromValue = aFUA.getStringForExpression(selectfrom,selectfromRef,true, true);
			selectfrom= selectfromValue.getTertiary();

			ClipboardProperty selecttoRef = thisParamPage.getProperty("SelectTo");
			String selectto = selecttoRef.getStringValue();
			CodeGenerator selecttoValue = aFUA.getStringForExpression(selectto,selecttoRef,true, true);
			selectto= selecttoValue.getTertiary();

			ClipboardProperty likeRef = thisParamPage.getProperty("Like");
			String like = likeRef.getStringValue();
			CodeGenerator likeValue = aFUA.getStringForExpression(like,likeRef,true, true);
			like = likeValue.getTertiary();

			// Add a leading "." if not there, it will be used as well
			// to concatenate with "pyStartPage" and "pyEndPage" to coin the new parameters.
			if (prm1.length() > 0 && prm1.charAt(0)!= '.')
			{
				// Example: a SelectionProperty of pyID becomes .pyID, giving the keys
				// .pyStartPage.pyID, .pyEndPage.pyID and .pyLikePage.pyID on the list page.
				prm1 = "." + prm1;
			}

			// Only generate code when a selection property was given
			if( prm1.length() > 0 && ! prm1.equals("\"\""))
			{
				aFUA.addCode( "\t\tbrowsePage.putString(\".pyStartPage"+ prm1 + "\", " + selectfrom+ ");\n");
				aFUA.addCode( "\t\tbrowsePage.putString(\".pyEndPage"+prm1+"\", " + selectto + ");\n");
				aFUA.addCode( "\t\tbrowsePage.putString(\".pyLikePage"+prm1+"\", " + like + ");\n");
			}
			aFUA.addCode("\n");

			// Every row is counted, including rows whose selection property was empty and emitted
			// nothing.
			count = count + 1;
		}

		// No selection criteria given: list with empty start and end keys
		if( (count <=1) && (prm1.length() == 0 ))
		{
			// The enclosing branch runs for zero rows, or one row with an empty selection
			// property; two blank rows give count 2 and skip it. While editing, a validated class
			// mapped to an external table gets a selection-criteria message, and a failed class
			// lookup gets its own message.
			if (aContext.mFUA.isEditing()  && validObjClass)
			{
				try
				{
					if (aFUA.getDatabase().getClassDef(sObjClassName).isMappedToExternalTable())
					{
						aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzInvalid Selection Criteria");
					}
				}
				catch( DatabaseException dbe )
				{
					aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzCannot Determine Class");
				}
			}
			aFUA.addCode( "\t\tbrowsePage.putString(\"pyStartKey\", \"\");\n");
			aFUA.addCode( "\t\tbrowsePage.putString(\"pyEndKey\", \"\");\n");
		}

		aFUA.addCode("try {\n");
		// A PRException from converting the criteria or from the list is logged and rethrown as
		// PRRuntimeException, so unlike the delete steps the failure propagates.
		aFUA.addCode("tools.getDatabase().convertListCriteria(browsePage);\n");
		aFUA.addCode("tools.getDatabase().list(browsePage, true);\n");
		aFUA.addCode("} catch (PRException pre) {\n");
		aFUA.addCode("\toLog.error(\"Encountered error in list\", pre);\n");
		aFUA.addCode("\tthrow new PRRuntimeException(pre);\n");
		aFUA.addCode("}\n");


	}

	/**
	 * Returns the ObjClass parameter as expression text. An empty or "\"\"" result adds a
	 * missing-parameter message but is still returned to the caller.
	 */
	private String getClassToList(ActivityAssemblerContext aContext)
	{
		ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
		String objClass = objClassRef.getStringValue();
		CodeGenerator objclassValue = aContext.mFUA.getStringForExpression(objClass,objClassRef,true, true);
		objClass = objclassValue.getTertiary();
		if( objClass.length() == 0 || objClass.equals("\"\"")){
			objClassRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValidate Missing Param\tObjClass");
		}
		return objClass;
	}

	/**
	 * Follows the same pattern for PageName: the text is returned even when empty, after the
	 * missing-parameter message is attached.
	 */
	private String getListPageName(ActivityAssemblerContext aContext)
	{

		ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
		String pageName = pageNameRef.getStringValue();
		CodeGenerator pagenameValue = aContext.mFUA.getStringForExpression(pageName,pageNameRef,true, true);
		pageName= pagenameValue.getTertiary();
		if( pageName.length() == 0 || pageName.equals("\"\""))
		{
			pageNameRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]pzValidate Missing Param\tPageName");
		}
		return  pageName;
	}


}
