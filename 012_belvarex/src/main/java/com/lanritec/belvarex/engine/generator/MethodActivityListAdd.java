package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * This class will generate the appendActivity call
 */
public class MethodActivityListAdd implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Example Vendor Corp.";
    public static final String VERSION = ModuleVersion.register("$Id: MethodActivityListAdd.java,v 1.15 2006/04/26 21:10:25 jdoe Exp $");

    /**
     * Executes the expression contained in the Method Activity step.
     * @param aContext an object containing the complete context of the currently executing activity
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        // Cache associated objects
        FirstUseAssembler aFUA = aContext.mFUA;

        /** add in a list for the activity parameters **/
        aFUA.addCode( "ParameterPage activityParameters = new ParameterPage();\n" );
        /**  Get the RepeatingParam contained within the Method Activity and
             check if there are any Parameters to be passed  **/
        for (Iterator paramList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator(); paramList.hasNext(); )
        {
            // Each repeating entry holds one ActivityPrmName / ActivityPrmValue pair on its own
            // page.
            ClipboardProperty nextParam = (ClipboardProperty) paramList.next();
            /** Must get the page values for this list **/
            ClipboardPage thisParamPage = nextParam.getPageValue();
            /** for the activity Parameter Name **/
            ClipboardProperty activityPrmNameRef = thisParamPage.getProperty("ActivityPrmName");
            String  activityprmname = activityPrmNameRef.getStringValue();

            GeneratedCode actParamNameCode = FUAJavaGenerateHelper.getStringForExpression(activityprmname,
                                                                                    activityPrmNameRef,
                                                                                    aFUA, true );
            activityprmname = actParamNameCode.getTertiary();
            // Rows whose name is empty or translates to the literal "" are skipped, so blank rows
            // in the parameter list add nothing.
            if (activityprmname.length() > 0 && !activityprmname.equals("\"\""))
            {
               /** for the activity Parameter Value **/
               ClipboardProperty activityPrmValueRef = thisParamPage.getProperty("ActivityPrmValue");
               String  activityprmvalue = activityPrmValueRef.getStringValue();
               GeneratedCode actParamNameValue = FUAJavaGenerateHelper.getStringForExpression(activityprmvalue,
                                                                                    activityPrmValueRef,
                                                                                    aFUA, true );
               activityprmvalue = actParamNameValue.getTertiary();
               /** Add the code to put the parameters on the list **/
               aFUA.addCode(    "activityParameters.putString(" +
                                activityprmname +
                                ", " +
                                activityprmvalue +
                                ");\n" );
            }
        }
        /** Now we must generate the appendActivity method call for this page **/
        ClipboardProperty activityRef   = aContext.mCurrentStepContext.mStepNamedParm.getProperty("Activity");
        String  activity        = activityRef.getStringValue();
        GeneratedCode activityCode = FUAJavaGenerateHelper.getStringForExpression(activity,
                                                                                activityRef,
                                                                                aFUA, true );
        activity = activityCode.getTertiary();

        /** now we get the onlist - the value that specifies which list to add to **/
        ClipboardProperty onListRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("OnList");
        String  onlist  = onListRef.getStringValue();
        GeneratedCode onListCode = FUAJavaGenerateHelper.getStringForExpression(onlist,
                                                                                onListRef,
                                                                                aFUA, true );
        onlist = onListCode.getTertiary();

        /** if the list name is the empty string, default to current activity **/
        if (onlist.length() == 0 || onlist.equals("\"\""))
            onlist = "tools.getThread().LIST_ACTIVITY";
        /** figure out the constant for the appropriate list for hard coded values */
        else if (onlist.charAt(0) == '"')
        {
            // A quoted constant list name becomes a thread constant: "workflow" becomes
            // tools.getThread().LIST_WORKFLOW.
            onlist = "tools.getThread()." +
                     "LIST_" + StringUtils.toUpperCase(null, StringUtils.unquote(onlist));
        }
        /** generate the code to dynamically figure out the list **/
        else
        {
            // A name only known at run time falls back to LIST_ACTIVITY unless it matches CURRENT
            // or WORKFLOW, ignoring case.
            aFUA.addCode("byte  whichList = tools.getThread().LIST_ACTIVITY;\n");
            aFUA.addCode("String  listName = " + onlist + ";\n");
            aFUA.addCode("if (listName.equalsIgnoreCase(\"CURRENT\"))\n");
            aFUA.addCode("whichList = tools.getThread().LIST_CURRENT;\n");
            aFUA.addCode("else if (listName.equalsIgnoreCase(\"WORKFLOW\"))\n");
            aFUA.addCode("whichList = tools.getThread().LIST_WORKFLOW;\n\n");
     
            onlist = "whichList";
        }
        /**   Get reference to the step page, or the primary page if none is given **/
        ClipboardProperty pageNameRef = aContext.mCurrentStepContext.mStepPageProperty;
        String pageName = aContext.mCurrentStepContext.mStepPageName;
        GeneratedCode pageNameCode = FUAJavaGenerateHelper.getStringForExpression(pageName,
                                                                                pageNameRef,
                                                                                aFUA, true );
        pageName = pageNameCode.getTertiary();
        // A page name that translates to "" means no step page was given, so the primary page is
        // used.
        if (!pageName.equals("\"\""))
           aFUA.addCode("ClipboardPage thePrimaryPage = tools.getThread().getPage(" + pageName + ");\n");
        else
          aFUA.addCode("ClipboardPage thePrimaryPage = tools.getPrimaryPage();\n");
        /**  check whether the activity name is qualified with a class  **/
        aFUA.addCode("int dotIdx = " + activity + ".indexOf(\".\");\n");
        // A name such as "Work-.Open" is split at the first dot into class "Work-" and activity
        // "Open"; without a dot the class is passed as null.
        aFUA.addCode("if (dotIdx > -1)\n");
        aFUA.addCode("{\n");
        aFUA.addCode("String actClass = " + activity + ".substring(0, dotIdx);\n");
        aFUA.addCode("String actName = " + activity + ".substring(dotIdx + 1);\n");
        /**  Now add the code to append the activity to the proper list  **/
        aFUA.addCode("tools.getThread().appendActivity(" + onlist + ", actClass, actName, thePrimaryPage, activityParameters);\n");
        aFUA.addCode("}\n");
        aFUA.addCode("else\n");
        /**  Now add the code to append the activity to the proper list  **/
        aFUA.addCode("tools.getThread().appendActivity(" + onlist +", null, " + activity + ", thePrimaryPage, activityParameters);\n");
    }
}
