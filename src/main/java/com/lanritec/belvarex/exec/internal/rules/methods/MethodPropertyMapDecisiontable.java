package com.lanritec.belvarex.exec.internal.rules.methods;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.internal.rules.ActivityAssemblerContext;
import com.lanritec.belvarex.exec.internal.rules.ActivityUtilityMethods;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * This class provides the implementation support for the Activity Method:
 * Property-Map-DecisionTable.
 * 
 */
public class MethodPropertyMapDecisiontable extends AbstractMethodWithCopySupport
{
  /**The Version Identifier - Source Control Tools set this*/
  private static final String VERSION = com.lanritec.belvarex.priv.ModuleVersion
      .register("$Id: MethodPropertyMapDecisiontable.java 102646 2014-08-27 09:20:22Z DevUserD $");

/**
   * This is the default Constructor.
   * 
   */
  public MethodPropertyMapDecisiontable()
  {
  }

  /**
   * Sets the property (the first parameter) using 
   * Property Values obtained by performing the DecisionTable (the second parameter) lookup within the context.
   * 
   * @param aContext - the current context BelvaRex data structure.
   */
  public void executeActivityMethod(ActivityAssemblerContext aContext)
  {
    // Emits Java that evaluates a decision table against a map page and assigns the result to the
    // target property.
    Assembler aFUA = aContext.mFUA;
   
    //Method Validation Support for Method Missing Parameters 
    if (aContext.mFUA.isEditing())
    {
      if (!ActivityUtilityMethods.validateRequiredMethodParameters(aContext, aContext.mCurrentStepContext.mStepMethodName ))
        return;
    }

    ClipboardProperty lPropParam;
    lPropParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("PropertyName");

    // Lookup the decision-table and the parms
    ClipboardProperty lTableNameParam;
    lTableNameParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("DecisionTableName");

    
    // validate the Table Name.
    // might be a parameter
    // or Expression
    
    String thisTable = lTableNameParam.getStringValue();
    // Only a plain table name, with no ".", is checked against the Rule-Declare-DecisionTable
    // instances; references are resolved at run time.
    if (aContext.mFUA.isEditing() && thisTable.length() > 0)
    {
      // validate the name/reference
      if (!thisTable.contains("."))
      {
        // Not a reference, validate the named table
        String thisTableName = StringUtils.unquote(thisTable); 
        StringMap instancekeys = new HashStringMap(); 
        instancekeys.putString("pxObjClass","Rule-Declare-DecisionTable");
        instancekeys.putString("pyPurpose", thisTableName);
        
        ActivityUtilityMethods.validateAndUpdateReferencingRules(aContext, instancekeys, lTableNameParam, thisTableName);
      }
    }
    

    ClipboardProperty lApplyParam;
    lApplyParam = aContext.mCurrentStepContext.mStepNamedParm.getProperty("AllowMissingProperties");

    // Trimmed before interpretBoolean, so padded values such as " true " are read the same as
    // trimmed ones.
    String lApplyValue = lApplyParam.getStringValue().trim();
    
    // use the step page for this lookup, or create one of the step page class
    String mapPage = aFUA.getUniqueID("map");
    // A unique variable name keeps several map steps in one activity from clashing.
    aFUA.addCode("ClipboardPage ").append(mapPage).append(" = tools.getStepPage();\n");
    
    if (aContext.mCurrentStepContext.mStepPageClass.length() > 0)
    {
      // When the step declares a class, a missing or classless step page is replaced by a new page
      // of that class.
      aFUA.addCode("if ((").append(mapPage).append(" == null) || (").append(mapPage).append(".getClassName().length() == 0)) {\n");
      aFUA.addCode(mapPage).append(" = tools.getThread().createPage(").append(StringUtils.quote(aContext.mCurrentStepContext.mStepPageClass)).append(", \"\");\n");
      aFUA.addCode("}\n\n");
    }





    // Get the Java for this lhs/pty-code
    StringBuilder mapExpr = StringBuilderFactory.acquire(256);


    // generate code for the map function based on reference, parms

    mapExpr.append("com.belvarex.generated.pega_rules_decisiontable.ObtainValue(tools, ").append(mapPage).append(", ")
    .append("setName").append(", ").append(StringUtils.interpretBoolean(lApplyValue)).append(")");
    // The finally block always turns EL-optimised code back off, even if generation throws.
    try
    {
      
      // generate the short version of the property set
      aFUA.setUseElOptimizedCode(true);
      
      // The lookup expression is passed to the property-set generator through the ".rhsExp"
      // definition entry.
      aFUA.getDefinition().putString(".rhsExp", mapExpr.toString());
      if(aContext.mCurrentStepContext.mHasResponeActionConfigured)
      {
        aFUA.addCode("pega.enableRuleTrackingForCollection();\n");
      }
      
      aFUA.addCode(PREngineProvider
              .getGen()
              .getFUAModelHelper()
              .generateJavaForPropertySet(lPropParam, lTableNameParam, aFUA, true));
      
      StringBuilderFactory.release(mapExpr);
      
      // Copying happens only after the set has been generated, and while optimised code is still
      // on.
      generatePropertyCopy(aContext, lPropParam);
    }
    finally
    {
    aFUA.setUseElOptimizedCode(false);
    }
  }
}
