/*
 * Turns an Obj-List activity step into Java source that fills a list page with the results of a
 * database list query. executeActivityMethod resolves the page name and class through
 * getListPageName and getClassToList, then translates the list rule, max records and lightweight
 * flag. It emits code that finds or creates the list page and stores these values on it. Each row
 * of the step's repeating selection-criteria group adds start, end and like values keyed by that
 * row's selection property. When the group has at most one row and its property is blank, empty
 * start and end keys are written instead. While editing, literal class and list names are
 * validated against referencing rules. The emitted code ends with the list call inside a try that
 * logs and rethrows failures.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * 
 * This class implements the Obj-List method in Java.
 * 
 *
 */
public class MethodObjList implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Sample Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodObjList.java,v 1.26 2007/01/30 14:19:40 devuser2 Exp $");

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.engine.generator.ExecuteStepMethod#executeActivityMethod(com.lanritec.belvarex.engine.generator.ActivityAssemblerContext)
     */
    /**
     * Generates the activity method implementation code.
     * 
     * @param aContext Context of the activity assembler.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // The flag is set before any early return, so even a step that fails validation still ends
        // the consolidated block.
        aContext.mMustEndConsolidatedBlock = true;
        
        if (aContext.mFUA.isEditing())
        {
            if (!ActivityUtilityMethods.validateRequiredMethodParameters(	aContext,
                                    										aContext.mCurrentStepContext.mStepMethodName))
                return;
        }
        final FirstUseAssembler aFUA = aContext.mFUA;
        // Both helpers add a missing-parameter message when the translated value is empty or the
        // empty literal "", but still return it, so generation carries on with that value.
        String pageName = getListPageName(aContext);
        String objClass = getClassToList(aContext);

        boolean validObjClass = false;
        String sObjClassName = objClass;
        if (aContext.mFUA.isEditing())
        {
            // Only a quoted literal such as "MyClass" can be checked at edit time. An expression
            // or the empty literal is skipped and validObjClass stays false.
            if (sObjClassName.length() > 0 && !sObjClassName.equals("\"\"") && sObjClassName.startsWith("\"") && sObjClassName.endsWith("\""))
            {
                sObjClassName = StringUtils.unquote(sObjClassName);
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-Class");
                instancekeys.putString("pyClassName", sObjClassName);
                // validObjClass records whether the class reference checked out. It later decides
                // whether the class key joins the list-rule lookup and whether the class is pushed
                // as step page when selection properties are translated.
                validObjClass = ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass"), sObjClassName);
            }
        }

        ClipboardProperty ruleObjListRef1 = aContext.mCurrentStepContext.mStepNamedParm.getProperty("RuleObjList");
        String ruleobjlist = ruleObjListRef1.getStringValue();
        GeneratedCode ruleobjlistValue = FUAJavaGenerateHelper.getStringForExpression(ruleobjlist,
										ruleObjListRef1,
                                        aFUA,
                                        true);
        ruleobjlist = ruleobjlistValue.getTertiary();

        if (aContext.mFUA.isEditing())
        {
            // Validate the list rule reference when a literal name is given.
            if (ruleobjlist.length() > 0 && !ruleobjlist.equals("\"\"") && ruleobjlist.startsWith("\"") && ruleobjlist.endsWith("\""))
            {
                String ruleobjlistName = StringUtils.unquote(ruleobjlist);
                StringMap instancekeys = new HashStringMap();
                instancekeys.putString("pxObjClass", "Rule-Obj-List");
                // Without a validated class, the lookup keys hold only the object class and the
                // list name.
                if (validObjClass)
                	instancekeys.putString("pyClassName", sObjClassName);
                instancekeys.putString("pyListName", ruleobjlistName);
                ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, ruleObjListRef1, ruleobjlistName);
            }
        }

        // -- determine max records to retrieve
        ClipboardProperty maxRecordsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("MaxRecords");
        String maxrecords = maxRecordsRef.getStringValue();
        GeneratedCode maxrecordsValue = FUAJavaGenerateHelper.getStringForExpression(maxrecords,
                																	maxRecordsRef,
                                                                                    aFUA,
                                                                                    true);
        maxrecords = maxrecordsValue.getTertiary();
        
        // -- determine if lightweight results should be returned
        ClipboardProperty propLightweightResults = aContext.mCurrentStepContext.mStepNamedParm.getProperty("LightweightResults");
        String lightweightResults = propLightweightResults.getStringValue();
        // The flag is normalised to the text "true" or "false" and later emitted inside quotes, so
        // the list page receives a string value.
        lightweightResults = String.valueOf(StringUtils.interpretBoolean(lightweightResults));

        // The emitted code reuses an existing page of that name, clearing it and writing its class
        // again, or creates a new list page when none is found.
        aFUA.addCode("ClipboardPage browsePage = tools.findPage(").append(pageName).append(");");
        aFUA.addCode("if (browsePage == null) {\n").append("browsePage = tools.getThread().createPage(\"Code-Pega-List\", ").append(pageName).append(");\n");
        aFUA.addCode("} else {\n").append("browsePage.clear();\n").append("browsePage.putString(\"pxObjClass\", \"Code-Pega-List\");\n}\n");
        // objClass, ruleobjlist and maxrecords are translated expressions spliced in without added
        // quotes, so each is emitted as Java code rather than literal text.
        aFUA.addCode("browsePage.putString(\"pyObjClass\", ").append(objClass).append(");\n");
        aFUA.addCode("browsePage.putString(\"pyListName\", ").append(ruleobjlist).append(");\n");
        aFUA.addCode("browsePage.putString(\"pyMaxRecords\", ").append(maxrecords).append(");\n");
        aFUA.addCode("browsePage.putString(\"pyReturnLightweightResults\", \"").append(lightweightResults).append("\");\n");
        aFUA.addCode("\n");

        // Generate code to add selection criteria.
        String prm1 = "";

        // Iterate through the selection criteria of the repeating group.

        Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
        // count is the number of criteria rows. prm1 keeps the last row's selection property after
        // the loop, and both values drive the blank-criteria check below.
        int count = 0;
        while (paramList.hasNext())
        {
            ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
            ClipboardPage thisParamPage = nextParam.getPageValue();

            prm1 = thisParamPage.getString("SelectionProperty");
            prm1 = StringUtils.unquote(prm1);

            if (aContext.mFUA.isEditing())
            {
                ClipboardProperty slcPropertyRef = thisParamPage.getProperty("SelectionProperty");
                String slcPropertyValue = slcPropertyRef.getStringValue();
                if (slcPropertyValue.length() > 0)
                {
                    // The listed class is pushed as step page only for the translation and popped
                    // under the same validObjClass test, so the step page stack comes back
                    // unchanged.
                    if (validObjClass)
	                    aFUA.pushStepPage("", sObjClassName, true, false);
                    
                	GeneratedCode genCodeProp = FUAJavaGenerateHelper.translateExpression(slcPropertyValue,
							slcPropertyRef,
							null,
							aFUA,
							false);
                    // a constant is not accepted as selection property
                    if (genCodeProp.getGeneratedType() == 4)
	                {
	                    slcPropertyRef.addMessage("Property-NoConstant");
	                }
                    if (validObjClass)
	                    aFUA.popStepPage();
                }
                    
            }

            ClipboardProperty selectfromRef = thisParamPage.getProperty("SelectFrom");
            String selectfrom = selectfromRef.getStringValue();
            GeneratedCode selectfromValue = FUAJavaGenerateHelper.getStringForExpression(selectfrom,
																							selectfromRef,
																							aFUA,
																							true);
            selectfrom = selectfromValue.getTertiary();
            
            ClipboardProperty selecttoRef = thisParamPage.getProperty("SelectTo");
            String selectto = selecttoRef.getStringValue();
            GeneratedCode selecttoValue = FUAJavaGenerateHelper.getStringForExpression(selectto,
																							selecttoRef,
																							aFUA,
																							true);
            selectto = selecttoValue.getTertiary();

            ClipboardProperty likeRef = thisParamPage.getProperty("Like");
            String like = likeRef.getStringValue();
            GeneratedCode likeValue = FUAJavaGenerateHelper.getStringForExpression(like,
																							likeRef,
																							aFUA,
																							true);
            like = likeValue.getTertiary();


            // A property name without a leading dot gets one. For example, pyID becomes .pyID, so
            // the emitted keys read .pyStartPage.pyID, .pyEndPage.pyID and .pyLikePage.pyID.
            if (prm1.length() > 0 && prm1.charAt(0) != '.')
            {
                prm1 = new StringBuffer().append(".").append(prm1).toString();
            }
            // A row whose property is blank or the empty literal emits no criteria but still adds
            // to count.
            if (prm1.length() > 0 && !prm1.equals("\"\""))
            {
				aFUA.addCode(new StringBuffer().append("\t\tbrowsePage.putString(\".pyStartPage").append(prm1).append("\", ").append(selectfrom).append(");\n").toString());
				aFUA.addCode(new StringBuffer().append("\t\tbrowsePage.putString(\".pyEndPage").append(prm1).append("\", ").append(selectto).append(");\n").toString());
				aFUA.addCode(new StringBuffer().append("\t\tbrowsePage.putString(\".pyLikePage").append(prm1).append("\", ").append(like).append(");\n").toString());
            }
            aFUA.addCode("\n");
            count++;

        }

        // A single row with a blank property leaves count at 1 and prm1 empty, so this branch
        // runs. Two rows with only the last one blank give count 2, so this branch is skipped and
        // no blank keys are written.
        if (count <= 1 && prm1.length() == 0)
        {
			// This is the only one and so must be blank
			if (aContext.mFUA.isEditing()
				&& validObjClass)
			{
				try
				{
					// Blank criteria are flagged only for a validated class mapped to an external
					// table. If the class definition cannot be read, the step gets a different
					// message and generation continues.
					if (aFUA.getDatabase().getClassDef(sObjClassName).isMappedToExternalTable())
					{
						aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("Cannot have blank selection criteria for a Obj-List on an external table.");
					}
				}
				catch (DatabaseException dbe)
				{
					aContext.mCurrentStepContext.mStepRepeatingParm.addMessage("Cannot determine if class is external");	
				}
			}
            // The blank start and end keys are emitted whether or not an edit-time message was
            // added above.
            aFUA.addCode("\t\tbrowsePage.putString(\"pyStartKey\", \"\");\n");
            aFUA.addCode("\t\tbrowsePage.putString(\"pyEndKey\", \"\");\n");
        }
        
        //finally, run the list into the clipboard
        aFUA.addCode("try {\n");
        // convertListCriteria is emitted before list, so the criteria written onto the page are
        // converted before the query runs. A PRException from either call is logged and rethrown
        // wrapped in a PRRuntimeException.
        aFUA.addCode("tools.getDatabase().convertListCriteria(browsePage);\n");
        aFUA.addCode("tools.getDatabase().list(browsePage, true);\n");
        aFUA.addCode("} catch (PRException pre) {\n");
        aFUA.addCode("\toLog.error(\"Encountered error in list\", pre);\n");

        aFUA.addCode("\tthrow new PRRuntimeException(pre);\n");
        aFUA.addCode("}\n");
    }

    /**
     * Reads ObjClass and returns its translated expression. A value that is empty or the empty
     * literal gets a Validate-MissingActivityParameter message but is still returned.
     */
    private String getClassToList(ActivityAssemblerContext aContext)
    {
        ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
        String objClass = objClassRef.getStringValue();
        GeneratedCode objclassValue = FUAJavaGenerateHelper.getStringForExpression(objClass,
										objClassRef,
                                        aContext.mFUA,
                                        true);
        objClass = objclassValue.getTertiary();

        if (objClass.length() == 0 || objClass.equals("\"\""))
        {
            objClassRef.addMessage("Validate-MissingActivityParameter\tObjClass");
        }
        return objClass;
    }

    /**
     * Same pattern for PageName: the translated expression is returned even when blank, after the
     * property has been flagged.
     */
    private String getListPageName(ActivityAssemblerContext aContext)
    {
        ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageName");
        String pageName = pageNameRef.getStringValue();
        GeneratedCode pagenameValue = FUAJavaGenerateHelper.getStringForExpression(pageName,
        											pageNameRef,
                                                    aContext.mFUA,
                                                    true);
        pageName = pagenameValue.getTertiary();
        if (pageName.length() == 0 || pageName.equals("\"\""))
        {
            pageNameRef.addMessage("Validate-MissingActivityParameter\tPageName");
        }
        return pageName;
    }

}
