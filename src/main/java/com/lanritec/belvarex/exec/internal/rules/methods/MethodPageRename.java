package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.data.external.clipboard.PropertyReference;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;

/**
 * This class provides the implementation support for the Activity Method:
 * Page-Rename.
 * 
 */
public class MethodPageRename implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String	VERSION	= ModuleVersion.register("$Id: MethodPageRename.java 40574 2012-11-30 18:39:25Z DevUserB $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPageRename()
  {
  }

  /**
   * Renames a Page in the context.
   * 
   * @param aContext - the current context BelvaRex data structure.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    Assembler aFUA = aContext.mFUA;
    

    //Method Validation Support for Method Missing Parameters 
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName ))
        return;
    }
    
    // reserved Step Page names are flagged as invalid for the Page-Rename method
    FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext);

    // Set after the reserved-name check, which does not stop generation; the blank and invalid
    // new-name checks below return after this is set.
    aContext.mMustEndConsolidatedBlock = true;
    
    String lStepPageName = aContext.mCurrentStepContext.mStepPageName;
    ClipboardProperty lStepsObjectNameRef = aContext.mCurrentStepContext.mStepDefinition.getProperty("pyStepsObjectName");
    

    // Validate Page Name
    if (lStepPageName.indexOf('.') != -1)
    {
      // if Page Name has a prefix, only 'local' and 'param' are allowed
      String ext = lStepPageName.substring(0, lStepPageName.indexOf('.'));
      // The prefix match ignores case, so "LOCAL.x" and "Param.x" are both accepted.
      if (!ext.equalsIgnoreCase("local") && !ext.equalsIgnoreCase("param"))
      {
        // The message is only a flag on the step page name; generation still continues, so the
        // renamed page code is emitted anyway.
        lStepsObjectNameRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]" + "pzInvalidMethodPageRename" + "\t"
            + lStepPageName);
        // add a message on the step page name
        // continue with code generation
      }
    }



    //Get the name of NewnamePage
    ClipboardProperty lPageRef = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PageNewName");
    // The value may be a literal name or an expression; it is turned into Java further down.
    String lNewPageName = lPageRef.getStringValue();

      
    // Blank and page-name checks run only while the rule is being edited; at other times any value
    // goes straight to code generation.
    if (aContext.mFUA.isEditing())
    {
      //the new page name cannot be blank
      if (lNewPageName != null && lNewPageName.trim().equals(""))
      {
        lPageRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]" + "pzInvalid Param - MethodPageRename");
        return;
      }
  
      // validate the new name
      // only if the new name is not an expression
      
      if (PropertyReference.isAtomicName(lNewPageName))
      {
        // Only atomic names are checked here, since an expression is resolved when the generated
        // code runs.
        if (!PropertyReference.validPageName(lNewPageName))
        {
          // Name is not valid
          StringBuilder lBuffer = StringBuilderFactory.acquire(128);
          // This text is built but never added to a message; only the message label and the name
          // below are reported.
          lBuffer.append("Invalid Page Name: ").append(lNewPageName);
          lBuffer.append(" Valid Page Names MUST start with a letter. The rest of the name can contain letters, numbers or underscore only.");
          lPageRef.addMessage("\t[Rule-Obj-Activity.pyMessageLabel]" + "pzInvalid PageName - MethodPageRename" + "\t"
              + lNewPageName);
          return;
        }
      }
    }
    CodeGenerator lNewPage = aFUA.getStringForExpression(lNewPageName, lPageRef, true, true);
    // The tertiary form is the Java expression text inserted as the rename argument.
    lNewPageName = lNewPage.getTertiary();

    
    // The null guard lets the generated code skip the rename when the step page does not exist at
    // run time.
    aFUA.addCode("if (myStepPage != null) {\n" ).append( "myStepPage.rename(").append(lNewPageName).append(");\n").append( "}\n" );
  }



}
