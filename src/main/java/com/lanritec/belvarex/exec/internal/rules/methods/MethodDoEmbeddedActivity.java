/*
 * Generates Java for a step that runs another activity against a page. It reads the step's
 * ActivityNameProperty, ActivityParametersPage and ActivityPrimaryPageName parameters and turns
 * each into a Java expression. It then appends code that builds an optional parameter page, picks
 * the page to run on, and fills a pooled StringMap with the activity key before calling
 * tools.doActivity. The emitted code expects myStepPage and tools to be in scope where it is
 * inserted. In editing mode required parameters are checked first, and a failed check or a blank
 * activity name ends generation early.
 */
package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodDoEmbeddedActivity implements ExecuteStepMethod
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION   = ModuleVersion.register("$Id: MethodDoEmbeddedActivity.java 0 2019-10-10 14:59:02Z - $");

    public MethodDoEmbeddedActivity()
    {
    }

    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {
        FirstUseAssembler aFUA = aContext.mFUA;
        if (aContext.mFUA.isEditing())
        {
            // A false result means nothing at all is emitted for this step.
            boolean isSet = ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName);
            if (isSet == false)
            {
                return;
            }
        }

        String useActName = "";
        ClipboardProperty activityNamePropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityNameProperty");
        String actNameText = activityNamePropRef.getStringValue();
        if (actNameText.equals(""))
        {
            // The message is tab-separated into a code and a text; the step then contains only a
            // comment, so it does nothing at runtime.
            activityNamePropRef.addMessage("InvalidParameter\tThis field requires a value.");
            aFUA.addCode("//Cannot define Do-Embedded-Activity with no Activity Name.\n");
            return;
        }

        // A name with no dot, such as Save, becomes a quoted literal. A name containing a dot,
        // such as .pyTarget, is treated as a property and read from the step page when the
        // generated code runs.
        if (actNameText.indexOf(".") < 0)
        {
            useActName = StringUtils.quote(actNameText);
        }
        else
        {
            useActName = "myStepPage.getString(" + StringUtils.quote(actNameText) + ")";
        }

        aFUA.addCode("String useActName = " + useActName + ";\n");

        String usePrmPage = "";
        ClipboardProperty actPrmsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityParametersPage");
        String actPrmsText = actPrmsRef.getStringValue();
        // With a parameters property, the emitted loop copies each entry of that property on the
        // step page into a new ParameterPage by name and string value. Without one, null is passed
        // as the parameter page.
        if (actPrmsText.length() > 0)
        {
            usePrmPage = "myPrmPage";
            aFUA.addCode("ParameterPage myPrmPage = new ParameterPage();\n");
            aFUA.addCode("String ActPrmsProperty = " + StringUtils.quote(actPrmsText) + ";\n");
            aFUA.addCode("ClipboardProperty pageRef = myStepPage.getProperty(ActPrmsProperty);\n");
            aFUA.addCode("java.util.Iterator myPageList = pageRef.iterator();\n");
            aFUA.addCode("ClipboardProperty nextProp;\n");
            aFUA.addCode("while(myPageList.hasNext()) {");
            aFUA.addCode("  nextProp = (ClipboardProperty)myPageList.next();\n");
            aFUA.addCode("  myPrmPage.put(nextProp.getName(), nextProp.getStringValue());\n");
            aFUA.addCode("}\n");
        }
        else
        {
            usePrmPage = "null";
        }

        String useActPrimPage = "";
        ClipboardProperty activityPrimPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityPrimaryPageName");
        String actPrimPageText = activityPrimPageRef.getStringValue();
        // An empty primary page name keeps the current step page. A named page reassigns
        // myStepPage first, so the activity class below is read from the page the activity
        // actually runs on.
        if (actPrimPageText.equals(""))
        {
            useActPrimPage = "myStepPage";
        }
        else
        {
            useActPrimPage = "tools.getThread().getPage(" + StringUtils.quote(actPrimPageText) + ")";
            aFUA.addCode("myStepPage = " + useActPrimPage + ";\n");
        }
        aFUA.addCode("String activityClass = myStepPage.getClassName();\n");
        aFUA.addImport("com.lanritec.belvarex.pub.util.StringMap");
        aFUA.addImport("com.lanritec.belvarex.pub.util.StringMapFactory");
        aFUA.addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
        // The map comes from a thread-local factory and is handed back by the release call emitted
        // after doActivity.
        aFUA.addCode("StringMap doParams = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n")
            .append("doParams.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n")
            .append("doParams.putString(\"pyClassName\", activityClass);\n")
            .append("doParams.putString(\"pyActivityName\", useActName);\n\n");

        aFUA.addCode("tools.doActivity(doParams, ").append("myStepPage").append(", ").append(usePrmPage).append(");\n");
        aFUA.addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(doParams);");
    }
}
