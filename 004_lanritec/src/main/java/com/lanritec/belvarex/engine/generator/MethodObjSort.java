package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Execute the code for the Obj-Sort method. <br><br>
 */
public class MethodObjSort implements ExecuteStepMethod
{
	public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";

	/** Version of this class. */
	public static final String VERSION = ModuleVersion.register(
		"$Id: MethodObjSort.java,v 1.25 2007/01/22 22:07:42 devuser1 Exp $"
	);

	/** Constructor. */
	public MethodObjSort()
	{
		super();
	}

	/**
	 * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(ActivityAssemblerContext)
	 */
	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		final FirstUseAssembler aFUA = aContext.mFUA;

		// Make sure required parameters are set, if in edit mode
		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext,
				aContext.mCurrentStepContext.mStepMethodName))
		{
			return; // cannot translate if required parameter not set
		}
		// Throw an error if used with repeating
		final String repeatType = aContext.mCurrentStepContext.mRepeatTypeName;
		if (repeatType != null)
		{
			// A repeat type only adds a message here; the sort code is still generated.
			aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsActivityName").addMessage(
					"MethodNotAllowedWithRepeat\tObj-Sort");
		}
		// Start with our string buffer.
		// One array slot per repeating parameter; entries are filled in below.
		final int arraySize = aContext.mCurrentStepContext.mStepRepeatingParm.size();
		// String[] mySortKey = new String[<num-repeating-parms>];
		final StringBuffer buffer = new StringBuffer("String[] mySortKey = new String[" + arraySize + "];\n");
		// boolean[] mySortOrder = new boolean[<num-repeating-parms>];
		buffer.append("boolean[] mySortOrder = new boolean[" + arraySize + "];\n");
		// String[] myComparator = new String[<num-repeating-parms>];
		buffer.append("String[] myComparator = new String[" + arraySize + "];\n");

		// generate the reference to the parameter
		final Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
		ClipboardProperty pLPropertyRef;
		String pageList;
		final ClipboardProperty sClassRef;
		String sClass;
		boolean validClass = false;

		// generate reference to the pagelistproperty
		pLPropertyRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageListProperty");
		pageList = pLPropertyRef.getStringValue().trim();
		if (aContext.mFUA.isEditing())
		{
			// At edit time the page-list reference is translated just to report errors on the
			// field; the result is discarded.
			FUAJavaGenerateHelper.translateExpression(pageList, pLPropertyRef, null, aFUA, false);
		}
		// remove leading dot, if there is one...
		if (pageList.startsWith(".")) pageList = pageList.substring(1);
		
		GeneratedCode pageListValue = FUAJavaGenerateHelper.getStringForExpression(pageList, pLPropertyRef, aFUA, true);
		pageList =  pageListValue.getTertiary();
		
		// get the class context (it needs to be shared with generation of the
		// property reference)
		sClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Class");
		sClass = sClassRef.getStringValue();
		if (aContext.mFUA.isEditing())
		{
			if (sClass.length() > 0)
			{
				// The class is checked only at edit time; when it is invalid or blank, sort
				// properties are checked in the current step page context instead.
				validClass = FUAHelper.validateLiteralClassName(aContext.mFUA, sClassRef, sClass);
				if (validClass)
				{
					GeneratedCode genCode = FUAJavaGenerateHelper.translateExpression(sClass, sClassRef, null, aFUA, false);
					sClass = genCode.getTertiary();
					// Only a non-empty quoted literal can be looked up as a Rule-Obj-Class; a
					// failed lookup also turns validClass false.
					if (sClass.length() > 0 && !sClass.equals("\"\"") && sClass.startsWith("\"") && sClass.endsWith("\""))
					{
						sClass = StringUtils.unquote(sClass);
						// make sure the class exists
						StringMap instancekeys = new HashStringMap();
						instancekeys.putString("pxObjClass", "Rule-Obj-Class");
						instancekeys.putString("pyClassName", sClass);
						validClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, sClassRef,
							sClass);
					}
				}
			}
		}

		int idx = 0;
		String sortProperty;
		ClipboardProperty sortPropertyRef;
		String descending;
		ClipboardProperty descendingRef;
		while (paramList.hasNext())
		{
			// the repeating parameter page is:
			/* Array[<1,*>] CompositeParameter { */
			/*   SingleValue SortProperty { */
			/*   SingleValue Descending { */
			final ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
			final ClipboardPage thisParamPage = nextParam.getPageValue();
            
            sortPropertyRef = thisParamPage.getProperty("SortProperty");
            sortProperty = sortPropertyRef.getStringValue().trim();
            // Rows with a blank sort property produce no array entry and do not advance idx.
            if (sortProperty.length()==0) continue;
            if (aContext.mFUA.isEditing()) // do UI-specific checks
			{
				if (validClass)
				{
					// validate the property in the context of the class
					aFUA.pushStepPage("", sClass, true, false);
					FUAJavaGenerateHelper.translateExpression(sortProperty, sortPropertyRef, null, aFUA, false);
					// restore the step page context
					aFUA.popStepPage();
				}
				else
				{
					FUAJavaGenerateHelper.translateExpression(sortProperty, sortPropertyRef, null, aFUA, false);
				}
			}
			if (sortProperty.startsWith(".")) sortProperty = sortProperty.substring(1);
			GeneratedCode sortPropertyValue = FUAJavaGenerateHelper.getStringForExpression(sortProperty, sortPropertyRef, aFUA, true);
			sortProperty = sortPropertyValue.getTertiary();
            
			descendingRef = thisParamPage.getProperty("Descending");
			descending = descendingRef.getStringValue().trim();
			
            // sortKey = "PropertyName"
            buffer.append("mySortKey[" + idx + "] = " + sortProperty + ";\n");
            // whether the page list is sorted in ascending order
            buffer.append("mySortOrder[" + idx + "] = " + (!StringUtils.interpretBoolean(descending)) + ";\n");
            // no custom comparator for this sort key
            buffer.append("myComparator[" + idx + "] = \"\";\n");
            ++idx;
		}

		// add buffer to the code
		aFUA.addCode(buffer.toString());

		// Generate code to get Step Page
		final String stepPage = aContext.mCurrentStepContext.mStepDefinition.getString("pyStepsObjectName");
		// A named step page is only resolved when myStepPage is still null; an unnamed step relies
		// on myStepPage already being set.
		if (stepPage.length() > 0) // If Page has a name...
		{
			aFUA.addCode("if (myStepPage == null) {\n");
			ActivityUtilityMethods.generateStepPageReference(aContext, "myStepPage", false);
			aFUA.addCode("}\n");
		}
		aFUA.addCode("if (myStepPage == null) {\n");
		// The page name is escaped because it is embedded in a generated Java string literal.
		aFUA.addCode("throw new InvalidReferenceException(\""
				+ FUAJavaGenerateHelper.formatAsJavaString(stepPage) + "\", "
				+ "\"this step page does not exist and cannot be shown\");\n");
		aFUA.addCode("}\n");

		// call pega.sortPageList(property,keyNamesArray,booleanArray,ComparatorArray);
		// the step fails if it returns false
		aFUA.addCode(new StringBuffer("ClipboardProperty pageList = myStepPage.getProperty(").append(pageList).append(");\n").toString());
		// A false result from sortPageList ends the generated activity code by returning false;
		// the status holds the reason.
		aFUA.addCode("if (! pega.sortPageList(pageList, mySortKey, mySortOrder, myComparator)) {\n");
		aFUA.addCode("// status reports why sort failed\n");
		aFUA.addCode("return false;\n");
		aFUA.addCode("}\n");
	}

}
