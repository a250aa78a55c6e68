/*
 * Generates code that runs another activity from within a step. The activity name is either a
 * literal or a property of the step page read at run time. It may also build a parameter page from
 * a property list on the step page, and may switch myStepPage to a named primary page. The
 * activity is then resolved against the class of myStepPage and called through doActivity.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Java method for a Do-Embedded-Activity method step.
 */

public class MethodDoEmbeddedActivity implements ExecuteStepMethod
{

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: MethodDoEmbeddedActivity.java,v 1.11 2006/04/26 21:10:23 devuser Exp $");

  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    FirstUseAssembler aFUA = aContext.mFUA;

    String useActName = "";
    ClipboardProperty activityNamePropRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityNameProperty");
    String actNameText = activityNamePropRef.getStringValue();
    // With no activity name, the parameter is flagged with a message and only a comment is
    // emitted, so the step generates no call.
    if (actNameText.equals("")) {
      activityNamePropRef.addMessage("InvalidParameter\tThis field requires a value.");
      aFUA.addCode("//Cannot define Do-Embedded-Activity with no Activity Name.\n");
      return;
    }
    //  If it has "." in it, we know it's a property reference
    if (actNameText.indexOf(".") < 0) {
      // For a name such as Validate, the activity name becomes a quoted literal. A name such as
      // .ActName is instead read from the step page at run time.
      useActName = StringUtils.quote(actNameText);
    } 
    else {
      useActName = "myStepPage.getString(" + StringUtils.quote(actNameText) + ")";
    }
    

    aFUA.addCode("String useActName = " + useActName + ";\n");

    String usePrmPage = "";
    ClipboardProperty actPrmsRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityParametersPage");
    String actPrmsText = actPrmsRef.getStringValue();
    
    //  Is there a Parameter Page?
    if (actPrmsText.length() > 0) {
      usePrmPage = "myPrmPage";
      aFUA.addCode("ParameterPage myPrmPage = new ParameterPage();\n");
      aFUA.addCode("String ActPrmsProperty = "+StringUtils.quote(actPrmsText) + ";\n");
      aFUA.addCode("ClipboardProperty pageRef = myStepPage.getProperty(ActPrmsProperty);\n");
      aFUA.addCode("java.util.Iterator myPageList = pageRef.iterator();\n");
      aFUA.addCode("ClipboardProperty nextProp;\n");
      aFUA.addCode("while(myPageList.hasNext()) {");
      aFUA.addCode("  nextProp = (ClipboardProperty)myPageList.next();\n");
      aFUA.addCode("  myPrmPage.put(nextProp.getName(), nextProp.getStringValue());\n");
      aFUA.addCode("}\n");

    } else {
      usePrmPage = "null";
    }

    String useActPrimPage = "";
    ClipboardProperty activityPrimPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("ActivityPrimaryPageName");
    String actPrimPageText = activityPrimPageRef.getStringValue();
    if (actPrimPageText.equals("")) {
      // With no primary page name, the activity runs on the current step page.
      useActPrimPage = "myStepPage";
    } else {
      //  Set myStepPage to be this -- in case they go someplace from
      //  inside the DoActivity to do more steps.
      useActPrimPage = "tools.getThread().getPage(" + StringUtils.quote(actPrimPageText) + ")";
      aFUA.addCode("myStepPage = " + useActPrimPage + ";\n");
    }

    // The class is taken after any switch at 374, so the activity is looked up on the class of the
    // named primary page when one is given.
    aFUA.addCode("String activityClass = myStepPage.getClassName();\n");
    aFUA.addCode("HashStringMap doParams = new HashStringMap();\n").append(
    	"doParams.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n").append(
    		"doParams.putString(\"pyClassName\", activityClass);\n").append(
    		"doParams.putString(\"pyActivityName\", useActName);\n\n");

    //  Call the activity on the (possibly switched) step page
    aFUA.addCode("tools.doActivity(doParams, ").append("myStepPage").append(", ").append(usePrmPage).append(");\n");
  }

}
