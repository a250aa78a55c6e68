/*
 * Assembles the Java source for an Obj-ListView activity step. The generated code fills a
 * parameter page with the Prepare action and the view class, purpose and owner, then runs the
 * ShowView activity of Rule-Obj-ListView on the step page. At assembly time, the ListView rule
 * instance is opened to record its use and to collect the when expressions of its filters. Those
 * expressions and the quoted content page name are passed to
 * MethodObjFilter.addCodeForFilterResults. While editing, the class and list view references are
 * also validated.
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
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;

/**
 * The implementation for the Obj-ListView method.
 */
public class MethodObjListView implements ExecuteStepMethod
{
    public static final String COPYRIGHT =
        "Copyright (c) 2007  Example Vendor Ltd.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodObjListView.java 0 2019-10-10 14:59:02Z - $");

    public MethodObjListView()
    {
    }
    /**
     * Do the assemble for the currently active step.
     */

	public void executeActivityMethod(ActivityAssemblerContext aContext)
	{
		// This is set before the parameter check, so it is set even when the step returns early.
		aContext.mMustEndConsolidatedBlock	= true;

		if (aContext.mFUA.isEditing() && !ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName))
			return;
		
		FirstUseAssembler aFUA = aContext.mFUA;
		String objClass = null, listView = null, ownerName = null;
        // The action is fixed, so every generated call passes pyAction Prepare.
        String aAction = "Prepare";

        // get the step parameters
		ClipboardProperty objClassRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass");
        // Values are unquoted so they can sit between the literal quotes written around them in
        // the generated putParamValue calls.
        objClass = StringUtils.unquote(objClassRef.getStringValue());
        
        ClipboardProperty listViewRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ListView");
		listView = StringUtils.unquote(listViewRef.getStringValue());
		
		ClipboardProperty ownerNameRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Owner");
		ownerName = StringUtils.unquote(ownerNameRef.getStringValue());
        
		// Validate the ObjClass,ListView,ownerName for existence during AdHoc save in case of change of reference
		if(aContext.mFUA.isEditing() && objClass.length()>0){                	 
			// The step values were already unquoted when read, so the same plain values are used
			// here and in the generated source.
			objClass = StringUtils.unquote(objClass);
			StringMap instancekeys = new HashStringMap();
			instancekeys.putString("pxObjClass", "Rule-Obj-Class");
			instancekeys.putString("pyClassName", objClass);
			ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys,aContext.mCurrentStepContext.mStepNamedParm.getProperty("ObjClass"),objClass);
									
			// The ListView reference is checked only when the class, list view and owner are all
			// non-empty. It is reported under the label listView(or)ownerName, for example
			// MyView(or)MyOwner.
			if(aContext.mFUA.isEditing() && listView.length()>0 && ownerName.length()>0){                	 
				listView = StringUtils.unquote(listView);
				ownerName = StringUtils.unquote(ownerName);
				StringMap listviewinstancekeys = new HashStringMap();
				listviewinstancekeys.putString("pxObjClass", "Rule-Obj-ListView");
				listviewinstancekeys.putString("pyClassName", objClass);
				listviewinstancekeys.putString("pyStreamName", listView);
				listviewinstancekeys.putString("pyOwner", ownerName);
				ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, listviewinstancekeys,aContext.mCurrentStepContext.mStepNamedParm.getProperty("ListView"),listView+"(or)"+ownerName);
			}                                
		}                 
		
        //-- Prepare code to temporary store values
        //--------------------------------
        aFUA.addCode("ParameterPage newParamsPage = tools.getParameterPage();\n");
		aFUA.addCode("newParamsPage.putParamValue(\"pyAction\", PropertyInfo.TYPE_TEXT, \"").append(aAction).append("\");\n");
		aFUA.addCode("newParamsPage.putParamValue(\"ViewClass\", PropertyInfo.TYPE_TEXT, \"").append(objClass).append("\");\n");
		aFUA.addCode("newParamsPage.putParamValue(\"ViewPurpose\", PropertyInfo.TYPE_TEXT, \"").append(listView).append("\");\n");
		aFUA.addCode("newParamsPage.putParamValue(\"ViewOwner\", PropertyInfo.TYPE_TEXT, \"").append(ownerName).append("\");\n");
		
        Assembler assembler = (Assembler) aFUA;

        aFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
        aFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
        aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
        // The map comes from a thread-local factory and is returned to the factory right after
        // doActivity in the generated code.
        aFUA.addCode("StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
        aFUA.addCode("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
        aFUA.addCode("params.putString(\"pyClassName\", \"Rule-Obj-ListView\");\n");
        aFUA.addCode("params.putString(\"pyActivityName\", \"ShowView\");\n");
        aFUA.addCode("tools.doActivity(params, myStepPage, newParamsPage);\n");
        aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(params);\n");
    
        ClipboardPage viewPage	= null;
        // These are the same four keys used for the ListView reference check, here used to open
        // the rule instance at assembly time.
        HashStringMap listViewKeys = new HashStringMap();
		listViewKeys.putString("pxObjClass", "Rule-Obj-ListView");
        listViewKeys.putString("pyClassName", objClass);
        listViewKeys.putString("pyStreamName", listView);
        listViewKeys.putString("pyOwner", ownerName);
        try{
        	viewPage = aFUA.getDatabase().open(listViewKeys,false);
        }
        catch (DatabaseException dbEx)
        {
        	aContext.mActivityDefinition.addMessage(StringUtils.concat(
        			0,
        			"Database-Instance-NotFound\t",
        			objClass,
        			".",
        			listView,
        			".",
        			ownerName
        	));
        }
        // If the instance is not found, the step returns after the ShowView code has already been
        // added, so no filter code is generated.
        if (viewPage == null) {
        	aContext.mActivityDefinition.addMessage(StringUtils.concat(
        			0,
        			"Database-Instance-NotFound\t",
        			objClass,
        			".",
        			listView,
        			".",
        			ownerName
        	));
            return;                         	
        }
        String  pzInsKey=viewPage.getString(".pzInsKey");
        listViewKeys.putString("pzInsKey", pzInsKey);
        
        // Note using this ListView
        String        pageClass       = objClass;  
        // The instance use is noted with a page descriptor for the view's class.
        aFUA.noteInstanceUsed(viewPage, assembler.createPageDescriptor((String)null, pageClass, false, false, false));
        String strContentPage=viewPage.getString("pyContentPage");
        ClipboardProperty listFilters=viewPage.getProperty("pyFilters");
        
        // collect the non-empty when expressions of the filters, last to first
        ArrayList<String> arrFiltersList;
        arrFiltersList  = new ArrayList<String>();
        // Filter pages are indexed from 1. Walking from size down to 1 reverses their order, so
        // filters with when expressions A, empty and C give the list [C, A].
        int i               = listFilters.size();
        String whenExp="";
        while (i >= 1)
        {
            whenExp=listFilters.getPageValue(i).getString("pyWhenExpression");
            if (!whenExp.equals("")){
            	arrFiltersList.add(whenExp);
            }
            i--;
        }
       // Filter code is added only when at least one non-empty when expression exists. The content
       // page name is passed in its quoted form.
       if (arrFiltersList.size() > 0){
        	String aTemplateName=StringUtils.quote(strContentPage);
        	MethodObjFilter.addCodeForFilterResults(aContext, aTemplateName, arrFiltersList, objClass, false);
        }
    }


}
