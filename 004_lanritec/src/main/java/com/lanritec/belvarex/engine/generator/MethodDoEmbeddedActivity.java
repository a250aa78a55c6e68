/*
 * Generates Java source text for a step that runs another activity by name against the step page,
 * appending each statement through the context's FirstUseAssembler. While editing, the step's
 * required parameters are checked first, and nothing is emitted if that check fails. The activity
 * name, an optional parameters property and an optional primary page name are read from the step's
 * named parameters. Each is turned into a Java expression or into emitted declarations, and the
 * last emitted statement passes them to tools.doActivity. The emitted code relies on the variables
 * myStepPage and tools being in scope where it is placed.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

public class MethodDoEmbeddedActivity implements ExecuteStepMethod
{

    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    public static final String VERSION =
            ModuleVersion.register("$Id: MethodDoEmbeddedActivity.java,v 1.12 2006/12/14 23:47:14 devuser Exp $");

    public MethodDoEmbeddedActivity()
    {
    }

    /**
     * Emits code for one step. It returns without emitting anything if the edit-time validation
     * fails or the activity name is blank.
     */
    public void executeActivityMethod(ActivityAssemblerContext aContext)
    {

        FirstUseAssembler aFUA = aContext.mFUA;

        if(aContext.mFUA.isEditing())
        {
            // check parameters
            if (! ActivityUtilityMethods.validateRequiredMethodParameters
                    (aContext, aContext.mCurrentStepContext.mStepMethodName))
                return;

        }
        // A name with no dot is used as the quoted literal text. A name containing a dot is
        // treated as a property reference that is read from the step page at run time. For
        // example, MyAct yields the quoted MyAct, while .ActName yields myStepPage.getString with
        // the quoted .ActName.
        String useActName = "";
        ClipboardProperty activityNamePropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("ActivityNameProperty");
        String actNameText = activityNamePropRef.getStringValue();
        // empty activity name causes warning message
        if (actNameText.equals(""))
        {
            // A blank name flags the property with an InvalidParameter message and emits only a
            // Java comment, so no doActivity call is generated.
            activityNamePropRef.addMessage("InvalidParameter\tThis field requires a value.");
            aFUA.addCode ("//Cannot define Do-Embedded-Activity with no Activity Name.\n");
            return;
        }
        else if (actNameText.indexOf(".") < 0)
            useActName = StringUtils.quote(actNameText);
        else
            useActName = new StringBuffer().append("myStepPage.getString(").
                    append(StringUtils.quote(actNameText)).append(")").toString();
        // The emitted variable useActName is referred to by name in the parameter map built at the
        // end.
        aFUA.addCode(new StringBuffer().append("String useActName = ").append(useActName).append(";\n").toString());
        String usePrmPage = "";
        ClipboardProperty actPrmsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("ActivityParametersPage");
        String actPrmsText = actPrmsRef.getStringValue();
        // When a parameters property is named, the emitted loop copies each property under it into
        // a new ParameterPage, keyed by property name with its string value. Otherwise the literal
        // null is passed as the parameter page.
        if(actPrmsText.length() > 0)
        {
            usePrmPage = "myPrmPage";
            aFUA.addCode("ParameterPage myPrmPage = new ParameterPage();\n");
            aFUA.addCode(new StringBuffer().append("String ActPrmsProperty = ").append(StringUtils.quote(actPrmsText))
                    .append(";\n").toString());
            aFUA.addCode("ClipboardProperty pageRef = myStepPage.getProperty(ActPrmsProperty);\n");
            aFUA.addCode("java.util.Iterator myPageList = pageRef.iterator();\n");
            aFUA.addCode("ClipboardProperty nextProp;\n");
            aFUA.addCode("while(myPageList.hasNext()) {");
            aFUA.addCode("  nextProp = (ClipboardProperty)myPageList.next();\n");
            aFUA.addCode("  myPrmPage.put(nextProp.getName(), nextProp.getStringValue());\n");
            aFUA.addCode("}\n");
        }
        else
            usePrmPage = "null";
        String useActPrimPage = "";
        ClipboardProperty activityPrimPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty
                ("ActivityPrimaryPageName");
        String actPrimPageText = activityPrimPageRef.getStringValue();
        // A blank primary page name keeps myStepPage. A named page makes the emitted code reassign
        // myStepPage, so the class lookup and the doActivity call below both use the named page.
        if(actPrimPageText.equals(""))
            useActPrimPage = "myStepPage";
        else
        {
            useActPrimPage = new StringBuffer().append("tools.getThread().getPage(").
                    append(StringUtils.quote(actPrimPageText)).append(")").toString();
            aFUA.addCode(new StringBuffer().append("myStepPage = ").append(useActPrimPage).append(";\n").toString());
        }
        // The activity's class is taken from the run-time class of myStepPage, after any
        // reassignment above.
        aFUA.addCode("String activityClass = myStepPage.getClassName();\n");
        // The chained appends emit the map entries that identify the activity to run: its object
        // class, the class name held in activityClass, and the name held in useActName.
        aFUA.addCode("HashStringMap doParams = new HashStringMap();\n").
                append("doParams.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n").
                append("doParams.putString(\"pyClassName\", activityClass);\n").
                append("doParams.putString(\"pyActivityName\", useActName);\n\n");
        // The emitted call passes myStepPage and either myPrmPage or null, as chosen when the
        // parameters property was read.
        aFUA.addCode("tools.doActivity(doParams, ").append("myStepPage").append(", ").
                append(usePrmPage).append(");\n");

    }
    
}
