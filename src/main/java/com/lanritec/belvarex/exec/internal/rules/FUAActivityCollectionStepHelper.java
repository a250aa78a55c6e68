/*
 * Supports collection steps in generated activities. appendCollectionStep takes the collection
 * name from the step method name and passes the step's context to
 * ActivityUtilityMethods.generateCollectionCall. checkCollectionInstance looks up the named
 * Rule-Declare-Collection for a concrete class. When that lookup fails, it attaches an error
 * message to the referring property and writes the same text as a comment into the generated code.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

/**
 * Helper class for code generation of Collection steps.
 */
class FUAActivityCollectionStepHelper 
{

  public static final String VERSION = ModuleVersion.register( "$Id: FUAActivityCollectionStepHelper.java 0 2019-10-10 14:59:01Z - $" );
  public static final String COPYRIGHT =	"Copyright (c) 2003  Example Corp.";
  
  /**
   * append code for collection steps.
   */
  public static void appendCollectionStep(ActivityAssemblerContext context)
  {
    FirstUseAssembler theFUA = context.mFUA;
    String repeatBlockType = context.mCurrentStepContext.mRepeatTypeName;
    ClipboardPage mStepDef = context.mCurrentStepContext.mStepDefinition;
    String mStepPPageClass = context.mCurrentStepContext.mStepPageClass;
    String mPPageClass = context.mPrimaryPageClass;
    
    // The collection name follows the method name prefix
    String stepName = context.mCurrentStepContext.mStepMethodName;
    // Drops the first seven characters and the surrounding spaces, so 'ABCDEFG Totals' gives
    // 'Totals'; a method name shorter than seven characters throws
    // StringIndexOutOfBoundsException.
    stepName = stepName.substring(7).trim();
    
    ActivityUtilityMethods.generateCollectionCall(context,theFUA, repeatBlockType, mStepDef, mStepPPageClass,mPPageClass, stepName);
    
  }
  
  /**
   * Common method to validate collections for collection steps
   */
  final static ClipboardPage checkCollectionInstance(String aStepPageClass, String aPrimaryPageClass, String aCollectionName, ClipboardProperty aCollectionRef, FirstUseAssembler aFUA) 
  {
    
    String classToCheck = null;
    ClipboardPage activityPage = null;
    
    // A non-empty step page class wins even when it starts with '$'; in that case the primary
    // class is not tried and no check is made. A null or empty step class falls back to the
    // primary class under the same '$' rule.
    if(aStepPageClass != null && aStepPageClass.length() > 0)
    {
      if (aStepPageClass.charAt(0) != '$')
      {
        classToCheck = aStepPageClass;
      }
    } else if (aPrimaryPageClass != null && aPrimaryPageClass.length() > 0)
    {
      if (aPrimaryPageClass.charAt(0) != '$')
      {
        classToCheck = aPrimaryPageClass;
      } 
    }
    if(classToCheck != null) { // Can check collections
      StringMap params = new HashStringMap();
      try {
        params.putString("pxObjClass",  "Rule-Declare-Collection");
        params.putString("pyClassName", classToCheck);
        params.putString("pyPurpose", aCollectionName);
        // A null result means no match under the false flag; database errors abort generation as a
        // runtime exception.
        activityPage = aFUA.openRule(params,false);
      } catch (DatabaseException de)
      {
        throw new PRRuntimeException(de);
       }

      if (activityPage == null)
      { // Maybe we're editing the definition and it exists/has been renamed?
        StringBuilder errMessage = StringBuilderFactory.acquire( 512 );
        if (aFUA.isEditing())
        {
          try
          {
            // The lookup is repeated with the flag set to true only while editing. A hit there
            // yields the wrong-ruleset message naming where the rule was found, and that page is
            // returned even though the message is recorded.
            activityPage = aFUA.openRule(params,true);
          }
          
          catch(DatabaseException de)
          {
            throw new PRRuntimeException( de );
          }
          if (activityPage != null)
          {
            errMessage.
                append("Validate-ReferencesWrongRuleset").
                append('\t').
                append(classToCheck).
                append('.').
                append(aCollectionName).
                append("\t(found ").
                append("Collection ").
                append(activityPage.getStringIfPresent("pyClassName")).
                append('.').
                append(activityPage.getStringIfPresent("pyPurpose")).
                append(" in ").
                append(activityPage.getStringIfPresent("pyRuleSet")).
                append(':').
                append(activityPage.getStringIfPresent("pyRuleSetVersion")).
                append(")");

          }
        }
        
        // An empty builder means the edit-time retry did not run or found nothing. For example,
        // class Data-X and collection Totals give FUAInstance-RuleNotFound,
        // Rule-Declare-Collection and Data-X.Totals separated by tabs.
        if (errMessage.length() == 0)
        {
          errMessage.
              append("FUAInstance-RuleNotFound").
              append('\t').
              append("Rule-Declare-Collection").
              append('\t').
              append(classToCheck).
              append(".").append(aCollectionName);
        }
        aCollectionRef.addMessage( errMessage.substring( 0, errMessage.length() ) );
        aFUA.
            addCode("/* "+errMessage+" */\n");
        // The pooled builder goes back to the factory only after both uses of its text.
        StringBuilderFactory.release( errMessage );
      }
    }
    // Null when no concrete class was available or when neither lookup found the rule.
    return activityPage;
  }
}
