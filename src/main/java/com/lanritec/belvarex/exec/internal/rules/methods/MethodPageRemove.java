package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.exec.internal.rules.AssemblerHelperImpl;
import com.lanritec.belvarex.exec.internal.rules.ExecuteStepMethod;
import com.lanritec.belvarex.exec.internal.rules.FUAActivityMethodStepHelper;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;

import java.util.Iterator;

/**
 * Generates the Java for a Page-Remove step: removes the step page, then each page listed in the
 * repeating parameters.
 */
public class MethodPageRemove implements ExecuteStepMethod
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPageRemove.java 51112 2013-04-05 20:14:13Z DevUserA $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPageRemove()
  {
  }

  /**
   * Remove a Page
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
    
    /* System setting that restricts removing declarative pages
     * from a load activity (default: TRUE); the restriction applies
     * only when the current activity is a load activity  */
    
    boolean canRemoveDPage = PREngineProvider.getExec().getSettings().getAsBoolean("DeclarePages/RestrictPageRemove", true)
        && aFUA.getDefinition().getString("pyActivityType").equalsIgnoreCase("LOADDECLARATIVEPAGE");
    
    // Set before any code is emitted, including the early return below, so the consolidated block
    // is always closed for this step.
    aContext.mMustEndConsolidatedBlock = true;
    
    // An empty step page name or a literal pair of quotes means no step page was named; only the
    // repeating list is then processed.
    if (aContext.mCurrentStepContext.mStepPageName.length() > 0
        && !aContext.mCurrentStepContext.mStepPageName.equals("\"\""))
    {
      //a restricted declarative page cannot be removed
      if (canRemoveDPage && AssemblerHelperImpl.isDeclarativePageReference(aFUA,
          aContext.mCurrentStepContext.mStepPageName))
      {
        // The message is attached to the step page property and no remove code is emitted for this
        // step page; the repeating list is also skipped because of the return.
        aContext.mCurrentStepContext.mStepPageProperty.addMessage("DeclarePages-CannotRemove");
        return;
      }
      
      // Computed before the reserved-name check so both generation branches below can use it.
      boolean dataPageRef = AssemblerHelperImpl.isJustDeclarativePageReference(aContext.mCurrentStepContext.mStepPageName);
      // Reserved step page names are flagged by the helper, and no remove code is generated for
      // them.
      if (!FUAActivityMethodStepHelper.checkAndFlagReservedStepPageNames(aContext))
      {
        if (!dataPageRef)
        {
          // Ordinary pages are removed through the runtime step page variable rather than by name.
          aFUA.addCode("pageRemove(myStepPage);\n");
        }
        else
        {
          // Declarative page references go through the helper, which receives the restriction
          // flag.
          AssemblerHelperImpl.generateJavaForPageRemove(aContext.mCurrentStepContext.mStepPageProperty,
              canRemoveDPage, aFUA, true);
        }
        
      }
    }

    //list properties in the repeating mode
    Iterator lParmList = aContext.mCurrentStepContext.mStepRepeatingParm.iterator();
    while (lParmList.hasNext())
    {
      ClipboardProperty lThisParam = (ClipboardProperty) lParmList.next();
      // Each repeating entry names its page in its "Page" property; the restriction flag applies
      // to these pages too.
      AssemblerHelperImpl.generateJavaForPageRemove(lThisParam.getProperty("Page"), canRemoveDPage, aFUA, true);
    }
  }
}
