/*
 * Generates Java source for a step that appends an activity to one of the thread's activity lists.
 * executeActivityMethod reads the step's Activity and OnList parameters, its step page and its
 * repeating name/value rows. It turns each one into a Java expression string through
 * FUAJavaGenerateHelper.getStringForExpression, taking the tertiary form. It then emits code
 * through aFUA.addCode in a fixed order: the parameter page, the list choice, the primary page and
 * finally the appendActivity call. That order matters because the last call uses the
 * activityParameters, whichList and thePrimaryPage locals declared by the earlier lines.
 */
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
 * Method AppendActivity 
 * Parameters: 
 *   OnList     - 
 *   Activity   - 
 *   
 * Repeating Parameter:(Parameter Name, Parameter Value)
 * 
 */
public class MethodActivityListAdd
    implements ExecuteStepMethod
{
    public MethodActivityListAdd() {}

    public static final String COPYRIGHT = "Copyright (c) 2003  Acme Vendor Corp.";

    public static final String VERSION = ModuleVersion.register("$Id: MethodActivityListAdd.java,v 1.22 2006/12/14 23:47:12 devuser2 Exp $");

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        String onlist;
        
        // Required parameters are checked only while editing; if the check fails, the method
        // returns before any code is emitted.
        if ((aContext.mFUA.isEditing()) && (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName)))
            return; 

        ClipboardProperty activityRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty( "Activity" );        
        
        String activity = activityRef.getStringValue();            
        // Declared before the loop so every emitted putString line can refer to it; it is passed
        // to appendActivity even when no row adds anything.
        aFUA.addCode( "ParameterPage activityParameters = new ParameterPage();\n" );

        for( Iterator it = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); it.hasNext(); ) 
        {
	          ClipboardProperty nextParam = (ClipboardProperty)it.next();
		      ClipboardPage thisParamPage = nextParam.getPageValue();
	
	          ClipboardProperty activityPrmNameRef = thisParamPage.getProperty( "ActivityPrmName" );           
	          String activityprmname = activityPrmNameRef.getStringValue();           
	
	          GeneratedCode actParamNameCode = FUAJavaGenerateHelper.getStringForExpression( activityprmname,
	                                                                                         activityPrmNameRef,
	                                                                                         aFUA, true );
	          
	          // A blank or empty-literal name yields "" or "\"\"", and then the whole row is
	          // skipped, so its value is never translated.
	          String activityprmnameTer = actParamNameCode.getTertiary();          
	          
	          // If user specified the param name, then get the value too:
	          if ((activityprmnameTer.length() > 0) &&
	              (!activityprmnameTer.equals("\"\"")))
	          {
	             ClipboardProperty activityPrmValueRef = thisParamPage.getProperty( "ActivityPrmValue" );  
	             String activityprmvalue = activityPrmValueRef.getStringValue();
	
	            GeneratedCode actParamNameValue = FUAJavaGenerateHelper.getStringForExpression( activityprmvalue,
	                                                                                            activityPrmValueRef,
	                                                                                            aFUA, true );
	            activityprmvalue = actParamNameValue.getTertiary(); 
	            // The emitted line stores the translated value expression under the translated
	            // name expression, so both are evaluated at run time.
	            aFUA.addCode("activityParameters.putString("+activityprmnameTer+", "+activityprmvalue+");\n");
	          }
       }
	       
        // (Activity)
        GeneratedCode activityCode = FUAJavaGenerateHelper.getStringForExpression( activity,
                                                                                   activityRef,
                                                                                   aFUA, true );
        
        activity = activityCode.getTertiary();        
        // Only a quoted literal can be checked while assembling; an empty literal is allowed
        // through without any rule reference being recorded.
        if (aContext.mFUA.isEditing() && activity.length() > 0 && !activity.equals("\"\"")   // Allow null Activity names
            && activity.startsWith("\"") && activity.endsWith("\""))   // Just literal activities
        {
            String rawActivity = StringUtils.unquote(activity);
	        StringMap instancekeys = new HashStringMap();
	        
	        // pxObjClass
	        instancekeys.putString("pxObjClass", "Rule-Obj-Activity");
	
	        // pyClassName, pyActivityName
	        int dotIdx = rawActivity.indexOf(".");
	        // The split is at the first dot. For example, MyClass.DoIt gives pyClassName MyClass
	        // and pyActivityName DoIt, while a name with no dot sets only pyActivityName.
	        if (dotIdx > -1) {
	            String actClass = rawActivity.substring(0, dotIdx);
	            rawActivity = rawActivity.substring(dotIdx+1);
	            instancekeys.putString("pyClassName", actClass);
	        }
	        instancekeys.putString("pyActivityName", rawActivity);
	        ActivityUtilityMethods.validateAndUpdateReferencingRules (aContext, instancekeys, activityRef, rawActivity);
        }
        
        ClipboardProperty onListRef =     aContext.mCurrentStepContext.mStepNamedParm.getProperty( "OnList" );
        String onlist1 = onListRef.getStringValue();
       
        GeneratedCode onListCode = FUAJavaGenerateHelper.getStringForExpression( onlist1,
                                                                                 onListRef,
                                                                                 aFUA, true );
       
        onlist1 = onListCode.getTertiary();
       
        // There are three cases. An empty value gives LIST_ACTIVITY. A literal such as
        // "\"current\"" is upper-cased at assembly time into tools.getThread().LIST_CURRENT.
        // Anything else is resolved at run time by the emitted if-chain.
        if ((onlist1.length() == 0) || (onlist1.equals("\"\"")))
           onlist = "tools.getThread().LIST_ACTIVITY";
        else
           if (onlist1.charAt(0) == '\"')
               onlist = "tools.getThread().LIST_"+StringUtils.toUpperCase(null, StringUtils.unquote(onlist1));
           else
           {
               // In the emitted code, any list name other than CURRENT or WORKFLOW, compared
               // without regard to case, stays on LIST_ACTIVITY.
               aFUA.addCode("byte  whichList = tools.getThread().LIST_ACTIVITY;\n");
              
               aFUA.addCode("String  listName = "+onlist1+";\n");
               aFUA.addCode("if (listName.equalsIgnoreCase(\"CURRENT\"))\n");
               aFUA.addCode("whichList = tools.getThread().LIST_CURRENT;\n");
               aFUA.addCode("else if (listName.equalsIgnoreCase(\"WORKFLOW\"))\n");
               aFUA.addCode("whichList = tools.getThread().LIST_WORKFLOW;\n\n");
               onlist = "whichList";
           }
       
        ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepPageProperty;
        String pageName = aContext.mCurrentStepContext.mStepPageName; 
        GeneratedCode pageNameCode = FUAJavaGenerateHelper.getStringForExpression( pageName,
                                                                                   pageNameRef,
                                                                                   aFUA, true );
        
        pageName = pageNameCode.getTertiary();
        
        // An empty page name makes the generated code use the primary page from tools instead of
        // looking up a named page.
        if (!pageName.equals("\"\""))
           aFUA.addCode("ClipboardPage thePrimaryPage = tools.getThread().getPage("+pageName+");\n");
        else
           aFUA.addCode("ClipboardPage thePrimaryPage = tools.getPrimaryPage();\n");
           
        // The class/name split is repeated in the generated code because activity may be a
        // run-time expression. The expression text is inlined in up to three places, so it is
        // evaluated each time.
        aFUA.addCode("int dotIdx = "+activity+".indexOf(\".\");\n");
        aFUA.addCode("if (dotIdx > -1)\n");
        aFUA.addCode("{\n");        
        aFUA.addCode("String actClass = "+activity+".substring(0, dotIdx);\n");
        aFUA.addCode("String actName = "+activity+".substring(dotIdx + 1);\n");
        aFUA.addCode("tools.getThread().appendActivity("+onlist+", actClass, actName, thePrimaryPage, activityParameters);\n");
        aFUA.addCode("}\n");
        aFUA.addCode("else\n");
        // With no dot, a null class is passed and the whole activity expression is used as the
        // name.
        aFUA.addCode("tools.getThread().appendActivity("+onlist+", null, "+activity+", thePrimaryPage, activityParameters);\n");
    }
}
