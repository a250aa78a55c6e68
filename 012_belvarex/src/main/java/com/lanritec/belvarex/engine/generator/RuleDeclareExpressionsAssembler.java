/*
 * Generates the Java for a Declare-Expressions rule. methodHeader takes the rule definition as
 * currentStepPage and opens the method. methodBody emits code that tries each When/expression row
 * of .pyConditionList in turn and, in a generated finally block, falls back to
 * .pyDefaultExpression when no row matched. methodFinish closes the method and moves the
 * dependency lists collected on mContextPage onto the rule pages. mContextPage comes from
 * finishCtor and currentStepPage from methodHeader, so both must run before methodBody and
 * methodFinish.
 */
package com.lanritec.belvarex.engine.generator;

import com.lanritec.belvarex.engine.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.engine.context.PRThreadImpl;
import com.lanritec.belvarex.engine.infengine.ChainingRuleProcessor;
import com.lanritec.belvarex.engine.infengine.DependencyNetwork;
import com.lanritec.belvarex.engine.infengine.InfEngUtilsImpl;
import com.lanritec.belvarex.engine.infengine.InferenceEngine;
import com.lanritec.belvarex.engine.infengine.VariableDesignation;
import com.lanritec.belvarex.engine.runtime.Executable;
import com.lanritec.belvarex.engine.translator.FUAJavaGenerateHelper;
import com.lanritec.belvarex.engine.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An Assembler used with Declare-Expressions rules.
 * 
 */

public class
  RuleDeclareExpressionsAssembler extends FUAInstance
  implements JavaGenerator
{
  public static final String COPYRIGHT = "Copyright (c) 2003  Example Corp.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareExpressionsAssembler.java,v 1.50 2006/04/26 21:10:23 jdoe Exp $");
  private static final LogHelper oLog = new LogHelper(RuleDeclareExpressionsAssembler.class);

  private FirstUseAssembler   mFua;
  private String              mInsHandle;
  /**
   * Set in methodHeader; methodBody and methodFinish dereference it without a null check.
   */
  ClipboardPage                  currentStepPage = null;

  public String mPPageClass;

  String mClassName = null;
  /**
   * Set by methodBody from determinePageContextClass; null means the context class could not be
   * found, and methodFinish then skips moving dependency lists.
   */
  String mLocalClassName = null;
  /**
   * Scratch page shared with the RuleDeclareUtil helpers; it collects the pyWillChange and
   * pyWhenChange lists and per-row values such as rowNum across methodBody and methodFinish.
   */
  ClipboardPage                  mContextPage = null;
  /**
   * Assigned only when methodBody reaches the default expression; it stays null after an early
   * return, which methodFinish checks.
   */
  ClipboardPage                  mDefaultExprPage;  

  public
    RuleDeclareExpressionsAssembler (FirstUseAssembler aFUA)
  {
    super((FUAInstance) aFUA);
    mFua = aFUA;
    // Enables locate-page generation; methodBody names the method per circumstance and emits its
    // code at the end.
    mIsLocatePageSupported = true;
    setDeclarativeRule(true);
  }


  public void
    finishCtor (Executable aCaller)
  {
    // The context page must exist before methodBody and methodFinish write to it.
    mContextPage = ClipboardPageFactory.acquire();

    super.finishCtor(aCaller);
  }


  public String
    getParametersName ()
  {
    return null;
  }

  public String
    getLocalParametersName ()
  {
    return null;
  }

  public String
    getInterfaceName ()
  {
    return "Activity, FUASupport";
  }

  public String
    getPagesAndClassesName ()
  {
    return ".pyPagesAndClasses";
  }

  public String
    getConstructorBody ()
  {
    return null;
  }

  public void
    methodCall (String aMethodName, ExpressionMap aKeys)
  {
    // Declarative rules are never called by method name, so any such request fails at generation
    // time.
    throw new UnsupportedOperationException("RuleDeclareExpressionsAssembler-methodCall");
  }

  public void methodHeader()
  {
    StringMap keys = getKeys();
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Keys:" + keys);
    }

    currentStepPage = getDefinition();
    mPPageClass = currentStepPage.getString("pyClassName");

    try{
      mInsHandle = getDatabase().getHandle(currentStepPage);
    }
    catch(DatabaseException aBadClassException){
        // Generation continues after this, with mInsHandle left unset.
        addCode("Invalid handle. Could not generate perform method.");
    }

    RuleDeclareUtil.standardMethodStart(this);
  }


  public byte
    methodAccess (ExpressionMap aKeys)
  {
    // Emits no code and reports 1 to the caller.
    return 1;
  }
  
  public void
    methodAbsent (String aMsgDescr)
  {
    // The generated code throws with the description as a string literal argument.
    addCode("throw new IndeterminateConditionalException(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }


  public void
       methodBody (int aCircumstanceCount)
  {

      // Skip the page copying if the page already exists in the pagesAndClasses
      // stackframe named pyPagesAndIndexes in the clipboard page of the rule definition.
	  RuleDeclareUtil.checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

    mClassName = currentStepPage.getClassName();
    setLocatePageMethodName("locatePage_circum" + aCircumstanceCount);

    // Also fills mContextPage with context data used by generatePageContextCode and the later
    // helpers.
    mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, this.currentStepPage, this.mContextPage);


    // Emits only the end of a try block and an empty finally, then returns without generating any
    // expression code, leaving mDefaultExprPage null.
    if (mLocalClassName == null) {
      // Something failed. Just return.
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }
    // Add this code to generate the code for the pageContextPage properly.
    RuleDeclareUtil.generatePageContextCode(mLocalClassName, this);

    mContextPage.putString("pyPageClass", currentStepPage.getClassName());
    // Copy over this for context of first use page.
    mContextPage.putString("pyClassName", currentStepPage.getString("pyClassName"));

    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");

    // Push this page onto the stack for these expressions.
    pushStepPage("", mLocalClassName, true, false);

    String targetProperty = currentStepPage.getString("pyTargetProperty");
    // This first translation runs with the declarative flag on, so addWillChange can record the
    // target as a property this rule changes.
    GeneratedCode genCodeLeft = FUAJavaGenerateHelper.translateExpression(targetProperty, currentStepPage.getProperty("pyTargetProperty"), null, this, false);

    // Record the properties this rule will change
    RuleDeclareUtil.addWillChange( genCodeLeft, mContextPage, this);

    // Now we need to get the real target property
    setDeclarativeRule(false);
    // The flag is off only for this call, which yields the actual target reference; it is restored
    // at once because the later evaluateExpression calls must run as declarative.
    genCodeLeft = FUAJavaGenerateHelper.getJavaForExpression(targetProperty, currentStepPage.getProperty("pyTargetProperty"), this, false);
    setDeclarativeRule(true);
    setDeclarativeTarget(genCodeLeft);
    
    String tertiaryLeft = genCodeLeft.getTertiary();

    addCode("currentProperty = ").append(tertiaryLeft).append(";\n");
    // The generated code saves the backward-chaining setting and forces it on unless missing
    // properties are allowed; the ChainingException catch in appendCatchBlocks restores it.
    addCode("boolean pzOriginalBCValue = pega.isBackwardChaining();\n");
    addCode("if (!pzAllowMissingProperties) pega.setBackwardChaining(true);\n");
    addCode("try {\n");

    String conditionVar = "";
    addCode("boolean varTrue;\n");
    addCode("boolean varFalse;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName;\n");

    ClipboardProperty expressionList = currentStepPage.getProperty(".pyConditionList");
    Iterator exprIter = expressionList.iterator();
    // use this to determine row number of clipboard property now
    int row = 0;

    // Don't allow duplicate targets while editing
    if (isEditing()) {
      PegaAPI pega = (PegaAPI) getThread().getPublicAPI();
      // The check is skipped while running inside InferenceEngine.updateChangeProperties(). A
      // non-null result from isTarget means another rule already targets this class and context
      // path plus property; the message goes on pyTargetProperty and generation stops.
      if (pega != null && !pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()")) {
        InfEngUtilsImpl utils = (InfEngUtilsImpl)mManager.mThread.getInfEngUtils();

        RuleDeclareUtil.checkForMatchingFormData(this, getDefinition());

        String targetInfo = utils.isTarget(currentStepPage, currentStepPage.getString("pyClassName"), currentStepPage.getString("pyClassName"), currentStepPage.getString("pyPageContext") + targetProperty);
        if (targetInfo != null) {
                ClipboardProperty rightSide = currentStepPage.getProperty("pyTargetProperty");
                rightSide.addMessage("ATNParser-DuplicateTarget\t" + targetInfo);

                addCode("} // End of try block\n");
                addCode("finally {}\n");
                return;
        }
      }
    }

    try {

      while (exprIter.hasNext()) {

        row++;
        ClipboardProperty expProp = (ClipboardProperty)exprIter.next();
        ClipboardPage exprPage = expProp.getPageValue();

        // Each row page gets the rule's target property, and rowNum holds the 1-based row, e.g.
        // "3" for the third row.
        exprPage.putString("pyTargetProperty", currentStepPage.getString("pyTargetProperty"));
        mContextPage.putString("rowNum", String.valueOf(row));

        // Rows with an empty When or an empty expression produce no code. Each emitted row is
        // guarded by !evaluationResult, so only the first row whose When is true applies: if rows
        // 1 and 2 both hold, only row 1's expression runs.
        if ((exprPage.getString(".pyWhen").length() > 0) && (exprPage.getString(".pyExpression").length() > 0)) {
          addCode("if(!evaluationResult){\n");
          conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, mContextPage, this);

          addCode("\nevaluationResult = ").append(conditionVar).append(";\n");
          addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(mClassName), "When " + exprPage.getString(".pyWhen").trim(), "evaluationResult", getDefinition().getString(".pyRuleSet")));

          addCode("if(evaluationResult){\n");
          addCode(RuleDeclareUtil.evaluateExpression(exprPage, mContextPage, this, genCodeLeft));

          addCode("\n}\n}\n");
        }
      } // end while

      addCode("} // End of try block\n");
      appendCatchBlocks();
      // The default expression is emitted inside the generated finally and wrapped in its own try
      // with the same catch clauses, so it runs when no row set evaluationResult.
      addCode("} finally {\n");
      // Apply default expression
      addCode("try {\n");

      addCode("if(!evaluationResult){\n");

      // Like the rows, the default expression page gets the target property before its code is
      // generated.
      mDefaultExprPage = currentStepPage.getPage(".pyDefaultExpression");

      mDefaultExprPage.putString("pyTargetProperty", currentStepPage.getString("pyTargetProperty"));
      addCode(RuleDeclareUtil.evaluateExpression(mDefaultExprPage, mContextPage, this, genCodeLeft));

      addCode("}\n");
      addCode("}\n");
      appendCatchBlocks();
      addCode("}\n"); // end finally

      addCode("}\n"); //End finally
      // Called after all expression code is emitted, using what mContextPage collected.
      RuleDeclareUtil.addManualChanges(mContextPage, this);

    }
    finally {
      // Balances the earlier pushStepPage even if generation throws.
      popStepPage();
    }
 
	generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), /*deep?*/false);

  } // end methodBody

  /**
   * Emits catch clauses for a generated try. ChainingException sets evaluationResult to true, then
   * restores chaining and returns when missing properties are not allowed, or rethrows otherwise.
   * Stale-reference and missing-parent exceptions set it to false and back out the worst step
   * status. ActivityTerminateException and RuntimeException set it to false and are rethrown.
   */
  public void appendCatchBlocks() {
    addCode("catch (com.lanritec.belvarex.pub.infengine.ChainingException ce) { evaluationResult = true;\n").
      append("if (!pzAllowMissingProperties) {\n").
      append("  pega.setBackwardChaining(pzOriginalBCValue);\n").
      append("  return;\n").
      append("} else {\n").
      append("  throw ce;\n").
      append("}\n");
 
        /* Begin for missing propeties. */
        addCode("} catch (StalePropertyReferenceException ex) {\n").append("evaluationResult = false;\n").
		append("// Discard this exception and backout the worst step status\n").
		append("tools.getStepStatus().backoutWorst();\n").
		append("} catch (NoSuchParentForReferenceException ex) {\n").append("evaluationResult = false;\n").
		append("// Discard this exception and backout the worst step status\n").
		append("tools.getStepStatus().backoutWorst();\n");
        addCode("}catch (ActivityTerminateException ate) {\n evaluationResult = false;\n").append("\tthrow ate;\n");
        addCode("} catch (RuntimeException re) {\n evaluationResult = false;\n").append("\tthrow re;\n");
		/* End for missing propeties. */
  }
  
  public void methodFinish()
    {
	RuleDeclareUtil.standardMethodEnd(this, mContextPage);

   	generateInit();

   	generateDestroy();

    // Both are set only when methodBody ran through to the default expression.
    if (mLocalClassName != null && mDefaultExprPage != null) {
        // Move the collected When dependencies from the context page onto the default expression page
        ClipboardProperty tempWhenPropChange = mContextPage.getProperty("pyWhenChange");
        mDefaultExprPage.remove("pyWhenChange");
        // An empty when-change list means the default expression referenced nothing. The message
        // is put on .pyExpression, and the return skips both the will-change move and the editing
        // check.
        if (tempWhenPropChange.size() <= 0) {
          mDefaultExprPage.getProperty(".pyExpression").addMessage("FUAManager-MissingReference");
            return;
        }
        mDefaultExprPage.put("pyWhenChange", tempWhenPropChange);

        // ------------- Update of delivery of changes to parent ----------------
        ClipboardProperty tempWill = mContextPage.getProperty("pyWillChange");
        currentStepPage.remove("pyWillChange");
        currentStepPage.put("pyWillChange", tempWill);
    }
    

    // While editing, this finds the messages that the changed dependencies would raise and
    // attaches them to the rule definition.
    if (isEditing()) {
      PegaAPI pega = (PegaAPI)getThread().getPublicAPI();

      if (pega == null || pega.getStackFrame().getLabel().equals("InferenceEngine.updateChangeProperties()")) {
              return;
      }

      InfEngUtilsImpl infEng = (InfEngUtilsImpl)((PRThreadImpl)getThread()).getInfEngUtils();

      Set messageSet = new HashSet();

      DependencyNetwork originalDn = null;

      // Loads the page class's declarative rules into the cache if they are missing, so a
      // dependency network can be fetched.
      if (!InferenceEngine.hasCacheEntryValue(1, mPPageClass, getThread()))
        InferenceEngine.readDeclarativeRules(mPPageClass, getThread(), 1);

      originalDn = (DependencyNetwork)InferenceEngine.getDependencyNetwork(1, 1, mPPageClass, getThread());

      if (originalDn != null) {
        // Clone the DN here.
        DependencyNetwork dn = (DependencyNetwork)originalDn.clone();

        dn.removeChainingRuleDesignation(getDefinition());
                
        HashSet tempHashSet = new HashSet();

        ChainingRuleProcessor.processExpressionsRulePage(getDefinition(), dn, tempHashSet, getThread());

        // Each property this rule will change is looked up in the rebuilt network.
        // createVariableNode adds messages to messageSet, which is a set, so the definition gets
        // each distinct message once.
        Iterator i = currentStepPage.getProperty("pyWillChange").iterator();

        while (i.hasNext()) {
          ClipboardProperty clipProp = (ClipboardProperty)i.next();
          ClipboardPage p = clipProp.getPageValue();
          String varKey = p.getString(".pyDesignatedClassPath");
          VariableDesignation vd = dn.getVariableDesignation(varKey);
          if (vd != null) {
                  infEng.createVariableNode(messageSet, new ArrayList(), new ArrayList(), vd, false);
          }
        }

        Iterator messageIter = messageSet.iterator();
        while (messageIter.hasNext()) {
                String message = (String)messageIter.next();
                getDefinition().addMessage(message);
        }

        dn = null;
      }
    }
    
  } // end methodFinish
  
  
  public String
    getDefinedPrimaryPageClass ()
  {
    ClipboardPage stepPage = getDefinition();
    String thisClassName = stepPage.getString(".pyClassName");
    return thisClassName;
  }
}
