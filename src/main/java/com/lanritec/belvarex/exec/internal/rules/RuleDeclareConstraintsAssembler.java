/*
 * Generates the Java source of an activity method that checks a Declare Constraints rule, one
 * switch case per constraint row, and adds or removes constraint messages on the target
 * properties. The framework calls methodHeader, then methodBody once per circumstance definition,
 * then methodFinish, which appends the helper methods the body calls. generateConstraint is shared
 * by methodBody and by the generated callBaseRule method. It fills mTargetProperties and relies on
 * mBaseRuleIdx, which generateCallBaseRule sets before
 * generateClearMessagesFromOtherQualifiedVersions reads both. Page Context conflicts between
 * circumstanced versions are checked through findAndRecordSimilarityConflicts, which can also be
 * called without an assembler to record warnings only.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.assembly.translator.GeneratedCode;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The RuleDeclareConstraintsAssembler class generates the body of an Activity Method for
 * a Declare Constraints rule.
 */
public class RuleDeclareConstraintsAssembler extends Assembler implements JavaGenerator
{
  
  private static final String VERSION = ModuleVersion.register("$Id: RuleDeclareConstraintsAssembler.java 161335 2015-11-03 10:29:30Z ExampleUser $");
  
  private static final LogHelper oLog = new LogHelper(RuleDeclareConstraintsAssembler.class);
  
  /**
   * Target property names from every generated constraint row, with an empty string for rows that
   * have none; the clear-messages method emits one removal block per distinct entry.
   */
  private final Set<String> mTargetProperties = new HashSet<String>();
  
  /**
   * Definition index used for the base rule inside generated message IDs; it stays 0 unless
   * methodFinish generates callBaseRule for more than one definition.
   */
  private int mBaseRuleIdx = 0;
  
  public RuleDeclareConstraintsAssembler(FirstUseAssembler aFUA) {
    super((Assembler) aFUA);
    // The generated body looks up pages through its own locatePage methods and is treated as
    // declarative.
    setLocatePageSupported(true);
    setDeclarativeRule(true);
  }
  
  @Override
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getParametersName()
   */
  @Override
  public String getParametersName()
  {
    // Null tells the base assembler that this activity has no parameter class.
    return null;
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getLocalParametersName()
   */
  @Override
  public String getLocalParametersName()
  {
    return null;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getInterfaceName()
   */
  @Override
  public String getInterfaceName()
  {
    // Interfaces the generated class declares; FUAReusable is why a cleanForReuse method is
    // emitted.
    return "Activity, FUASupport, FUAReusable";
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getPagesAndClassesName()
   */
  @Override
  public String getPagesAndClassesName()
  {
    return ".pyPagesAndClasses";
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#getConstructorBody()
   */
  @Override
  public String getConstructorBody()
  {
    // we need to reset pz_CurrentRuleKey at this point
    return "\t\tcleanForReuse(aContext);\n";
  }
  
  //================================
  //  JAVA GENERATOR INTERFACE
  //
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodCall(java.lang.String, com.lanritec.belvarex.pub.generator.ExpressionMap)
   */
  @Override
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    // Constraint rules are only assembled as a full method body, so a generated call to another
    // method is refused.
    throw new UnsupportedOperationException("RuleDeclareExpressionConstraints-methodCall");
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodHeader()
   */
  @Override
  public void methodHeader()
  {
    if (oLog.isDebugEnabled())
    {
      oLog.debug("Keys:"+getKeys());
    }
    
    RuleDeclareUtil.standardMethodStart(this);
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAccess(com.lanritec.belvarex.pub.generator.ExpressionMap)
   */
  @Override
  public byte methodAccess(ExpressionMap aKeys) {
    // Always throws through methodCall, so the return value is never reached.
    methodCall(null, aKeys);
    return 0;
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodAbsent(java.lang.String)
   */
  @Override
  public void methodAbsent(String aMsgDescr) {
    // Emits a throw of UnresolvedAssemblyError carrying the description as a Java string literal,
    // so the failure surfaces when the generated method runs.
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }

  /**
   * Emits one try block for the current definition: page context setup, a switch on the pzRowIndex
   * parameter with one case per constraint row, and locatePage code. When aMaySkipClearMessages is
   * true, the clearing of other versions' messages is guarded by the generated aClearOtherMessages
   * flag.
   */
  private void generateConstraint(int aCircumstanceCount, boolean aMaySkipClearMessages) {
    ClipboardPage curDefinition = getDefinition();
    //
    // Copy list of pages and classes used.
    //
    PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(curDefinition, "pyPagesAndIndexes");
    
    //
    // Add the Try block to catch exceptions
    //
    addCode("try {\n");
    
    // Each circumstance gets its own locatePage method name, for example locatePage_circum2, so
    // versions emitted into one class do not clash.
    setLocatePageMethodName("locatePage_circum"+aCircumstanceCount);
    
    // Only this exact class has 'when' conditions per row; for other classes any pyWhen on a row
    // is dropped below.
    boolean isConditionalConstraints = curDefinition.getClassName().equals("Rule-Declare-Constraints");
    
    // --- begin Header
    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");
    
    // boolean variables used by the generated 'when' conditions
    addCode("boolean varTrue = false;\n");
    addCode("boolean varFalse = false;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName = false;\n");
    
    
    // Scratch page passed to the RuleDeclareUtil helpers; after each row its pyWhenChange value is
    // read and removed.
    ClipboardPage contextPage = ClipboardPageFactory.acquire();
    contextPage.putString("pyPageContext", curDefinition.getString("pyPageContext"));   
    contextPage.putString("pyPageContextClass", curDefinition.getString("pyPageContextClass"));
    contextPage.putString("pyPageClass", curDefinition.getClassName());
    
    // Act out loop for each Constraint Expression in this rule
    ClipboardProperty expressionList = curDefinition.getProperty(".pyConstraintList");
    Iterator exprIter = expressionList.iterator();
    // Row numbers start at 1 and match the generated case labels.
    int row = 0;
    
    // Generate code to evaluate the Page Context
    String pageContextClassName = RuleDeclareUtil.determinePageContextClass(this, curDefinition, contextPage);
    // Without a page context class nothing can be evaluated, so the try block is closed at once
    // and no switch or locatePage code is emitted.
    if (pageContextClassName == null) {
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }
    
    PegaAPI pega = (PegaAPI)getThread().getPublicAPI();
    if (pega != null) {
      if (RuleDeclareUtil.hasCircumstance(curDefinition)) {
        // When a Page Context conflict is reported for a circumstanced rule, generation for this
        // definition stops here.
        if (RuleDeclareConstraintsAssembler.findAndRecordSimilarityConflicts(this, pega, curDefinition))
          return;
      }
    }
    
    RuleDeclareUtil.generatePageContextCode(pageContextClassName, this);
    
    // Push the step page for the page context class, once for all expressions in the constraint.
    pushStepPage("", pageContextClassName, true, false);
    
    // Now set up a switch based on which row from the property list is 'selected'.
    if (aMaySkipClearMessages) addCode("if (aClearOtherMessages) {\n");
    // The generated call passes this circumstance index and pyCallBaseRule, so messages set by
    // other qualified versions are removed before this version evaluates.
    addCode("clearMessagesFromOtherQualifiedVersions(").append(aCircumstanceCount).append(", ")
    .append(curDefinition.getBoolean("pyCallBaseRule") ).append(");\n");
    if (aMaySkipClearMessages) addCode("}\n");
    addCode("int rowNum = 0;\n");
    addCode("try {\n");
    // A missing or non-numeric pzRowIndex leaves rowNum at 0, which matches no case label, so no
    // constraint runs.
    addCode("rowNum = Integer.parseInt(tools.getParamValue(\"pzRowIndex\"));");
    addCode("} catch (NumberFormatException nfe) {\n");
    addCode("}\n");
    String circPropDesc = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(getDefinition());
    if(circPropDesc != null){
      // When the rule has a circumstance description, a trace event naming the selected qualified
      // rule is emitted, guarded by rowNum not exceeding the row count.
      addCode("if (rowNum <= ").append(expressionList.size()).append(") {\n");
      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(getDefinition().getString("pxObjClass")), "Circumstance resolution", null, aCircumstanceCount,
      "Selected qualified rule: " +circPropDesc));
      addCode("}\n");
    }
    
    // Records the instance key of the definition being run; cleanForReuse resets it to an empty
    // string.
    addCode("pz_CurrentRuleKey = \"").append(getDefinition().getString("pzInsKey")).append("\";\n");
    addCode("switch (rowNum) {\n");
    
    while (exprIter.hasNext())
    {
      ++row;
      addCode("case ").append(row).append(":\n");
      try
      {
        ClipboardPage exprPage = ((ClipboardProperty)exprIter.next()).getPageValue();
        
        // The message expression becomes a Java expression whose tertiary form is used as the
        // message argument.
        CodeGenerator genCodeError = getStringForExpression(exprPage.getString("pyMessage"), exprPage.getProperty("pyMessage"), true);
        // Also see if there's a target property so we can add the message around that
        String targetProperty = exprPage.getString("pyTargetProperty");
        String categoryKey = exprPage.getStringIfPresent("Category", true); 
        
        String tertiaryErr = genCodeError.getTertiary();
        String tertiaryTargetProperty = "myStepPage.getTopLevelPage()";
        
        // With a target property, the message is attached to that property through a
        // ClipboardProperty variable; otherwise it goes on the top-level step page.
        if (targetProperty.length() > 0)
        {
          CodeGenerator genCode = getCodeGenerator();
          genCode.setJavaType(getJavaTypeCodeClipboardProperty().getName());
          genCode.setMustHaveVariable(true);
          genCode.setUseIfPresent(true);
          genCode.setAvoidJavaPropertyLookup(true);
          GeneratedCode genCodeLeft = getJavaForExpression(targetProperty, exprPage.getProperty("pyTargetProperty"),genCode,false);
          tertiaryTargetProperty = genCodeLeft.getTertiary();
          addCode("currentProperty = ").append(tertiaryTargetProperty).append(";\n");
        }
        
        StringBuilder codeForMessage = StringBuilderFactory.acquire();
        // Builds the remaining arguments of removeConstraintMessage. The message ID is the Java
        // name, the circumstance index and the row, so with Java name X, circumstance 2 and row 3
        // the generated expression evaluates to "X_2_3".
        codeForMessage.append(tertiaryTargetProperty).append(", ").append(StringUtils.quote(getJavaName())).append("+ '_' + ").append(aCircumstanceCount).append(" + '_' + rowNum").append(",").append(tertiaryErr).append(", ");
        // Category key, if any
        if (categoryKey != null) {
          codeForMessage.append("\"").append(StringUtils.escapeIntoJavaString(categoryKey)).append("\"");
        } else {
          codeForMessage.append("null");
        }
        codeForMessage.append(");\n");
        String codeForMessageString = StringBuilderFactory.exchangeForString(codeForMessage);

        // A unique variable name keeps rows from clashing, since each case body is emitted into
        // the same switch block.
        String successVar = getUniqueID("success");
        addCode("boolean ").append(successVar).append(" = true;\n");
        
        // this is conditional constraints if we have 'when'
        if (isConditionalConstraints) {
          // generate 'if' statement that controls if we execute the constraint or not
          String conditionVar = RuleDeclareUtil.evaluateCondition(exprPage, contextPage, this, aCircumstanceCount);
          // The constraint code for a conditional row runs only when its 'when' condition is true,
          // and the trace event is emitted inside that branch.
          addCode("if(").append(conditionVar).append(") {\n");
          // trace now that we determined the condition
          addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(curDefinition.getClassName()), "When " +exprPage.getString(".pyWhen").trim(), "true", aCircumstanceCount));
        }
        else {
          if (exprPage.containsKey("pyWhen")) {
            // not a conditional constraint, so remove 'when' from the exprPage.
            exprPage.remove("pyWhen");
          }
        }
        
        // now generate expressions
        addCode(RuleDeclareUtil.generateConstraintCode(exprPage, contextPage, this, successVar, aCircumstanceCount));
        
        // Nested changes gathered on the context page while generating this row are copied back to
        // the row page, and are always removed from the context page so they do not carry over to
        // the next row.
        ClipboardProperty pyWhenChange = contextPage.getProperty("pyWhenChange");
        if (isEditing()) {
          // remove nested changes for editing
          exprPage.remove("pyWhenChange");
        }
        if (pyWhenChange.size() > 0) {
          // replace nested changes again
          exprPage.put("pyWhenChange", pyWhenChange);
        }
        contextPage.remove("pyWhenChange");
        
        if (isConditionalConstraints) {
          // closing bracket if 'if' condition
          addCode("\n} // end if condition == true\n");
        }
        
        // now removed message if exists and success
        addCode("if (").append(successVar).append(") tools.getInfEngUtils().removeConstraintMessage(").append(codeForMessageString);

        // Recorded for generateClearMessagesFromOtherQualifiedVersions, which emits one removal
        // block per distinct target.
        mTargetProperties.add(exprPage.getString("pyTargetProperty"));
      }
      finally
      {
        // In finally so each case is closed with break even when generating the row fails and the
        // exception propagates.
        addCode("break;\n");
      }
    }
    addCode("} // end switch statement\n");
    
    // End of the try block.
    addCode("} // End of try block\n");
    
    // Both exception types are rethrown unchanged; the catch clauses only close the generated try
    // block.
    addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
    addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");
    addCode("} finally {\n");
    addCode("}\n");
    
    if (pageContextClassName != null) {
      // Emits the locatePage method named above for the rule's pages and classes.
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }
  }
  
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodBody(int)
   */
  @Override
  public void methodBody(int aCircumstanceCount)
  {
    // With several definitions the last index is the base rule; its constraint is emitted once in
    // callBaseRule by methodFinish, so here only a call with aClearOtherMessages true is emitted.
    boolean assemblingBaseRule = getDefinitions().length > 1 && aCircumstanceCount == getDefinitions().length-1;
    if (assemblingBaseRule) {
      addCode("callBaseRule(true);\n");
    }
    else {
      generateConstraint(aCircumstanceCount, false);    
      // A qualified version with pyCallBaseRule also runs the base rule, but without clearing
      // other versions' messages again.
      if (getDefinition().getBoolean("pyCallBaseRule") ) {
        addCode("callBaseRule(false);\n");
      }
    }
  }

  /* (non-Javadoc)
   * @see com.lanritec.belvarex.pub.generator.JavaGenerator#methodFinish()
   */
  @Override
  public void methodFinish()
  {
    // generateCallBaseRule must come before generateClearMessagesFromOtherQualifiedVersions,
    // because it sets mBaseRuleIdx and adds the base rule's targets to mTargetProperties.
    RuleDeclareUtil.standardMethodEnd(this);
    
    if (getDefinitions().length > 1) {
      generateCallBaseRule();
    }
    generateClearMessagesFromOtherQualifiedVersions();
    generateInit();
    generateDestroy();
    
    // cleanForReuse is only added when the class is not inlined.
    if (!isInlining())
    {
      addCleanForReuseMethod();
    }

  }
  
  private void generateCallBaseRule() {
    // getIndex is taken as the base rule's definition index; it is embedded in the base rule's
    // message IDs and in the clear-messages method.
    mBaseRuleIdx = getIndex();
    addCode("private void callBaseRule(boolean aClearOtherMessages) {\n");
    addCode("ClipboardProperty currentProperty = null;\n");
    // The generated method declares currentProperty itself, since the constraint code assigns it
    // before attaching messages.
    generateConstraint(mBaseRuleIdx, true);
    addCode("}\n");
  }

  private void generateClearMessagesFromOtherQualifiedVersions() {    
    // Now add a method that clears the messages set by other qualified versions of this constraint
    addCode("private void clearMessagesFromOtherQualifiedVersions(int aCurrentInstanceIdx, boolean aCallBaseRule) {\n");
    // For Java name X, current index 1 and base index 2, messages starting with X are removed
    // unless they start with X_1, or also X_2 when the base rule is called.
    addCode("String msgIDMustStart = ").append(StringUtils.quote(getJavaName())).append(";\n");
    addCode("String msgIDDoesntStartThis = ").append("StringUtils.concat(StringUtils.ASIS, msgIDMustStart, \"_\", Integer.toString(aCurrentInstanceIdx));\n");
    addCode("String msgIDDoesntStartBase = ").append("StringUtils.concat(StringUtils.ASIS, msgIDMustStart, \"_\", Integer.toString(").append(mBaseRuleIdx).append("));\n");
    
    for (String targetProp : mTargetProperties) {
      String tertiaryTargetProperty = "myStepPage.getTopLevelPage()";
      if (targetProp.length() > 0)
      {
        CodeGenerator genCode = getCodeGenerator();
        genCode.setJavaType(getJavaTypeCodeClipboardProperty().getName());
        genCode.setMustHaveVariable(true);
        genCode.setUseIfPresent(true);
        genCode.setAvoidJavaPropertyLookup(true);
        // No property definition page is passed here, unlike the per-row lookup in
        // generateConstraint.
        GeneratedCode genCodeLeft = getJavaForExpression(targetProp, null,genCode,false);
        tertiaryTargetProperty = genCodeLeft.getTertiary();
      }
      addCode("if (aCallBaseRule) {\n");
      addCode("tools.getInfEngUtils().removeConstraintMessageForOtherCircumstances(");
      // When the base rule also runs, its messages are kept along with the current version's.
      addCode(tertiaryTargetProperty).append(", msgIDMustStart, new String[] {msgIDDoesntStartThis, msgIDDoesntStartBase}, null, null);\n");
      addCode("} else {\n");
      addCode("tools.getInfEngUtils().removeConstraintMessageForOtherCircumstances(");
      addCode(tertiaryTargetProperty).append(", msgIDMustStart, new String[] {msgIDDoesntStartThis}, null, null);\n");
      addCode("}\n");
    }
    addCode("}\n");
  }
 
  
  
    @Override
    public String getDefinedPrimaryPageClass()
    {
      // The primary page class is taken from the definition's pyClassName.
      ClipboardPage stepPage = getDefinition();
      String thisClassName = stepPage.getString(".pyClassName");
      return thisClassName;
    }

  /**
   * Is there a conflict with another instance inside that applies to the same Page Context circumstance value?
   * 
   * @return true if a circumstance conflict was found
   */
  public  static boolean findAndRecordSimilarityConflicts(FirstUseAssembler aFUA, PegaAPI aTools, ClipboardPage aRule) {
    // A null assembler means a check without assembly, in which case warnings are recorded instead
    // of generated error code.
    boolean doingAssembly = aFUA != null;
    
    boolean foundConflicts = false;
    
    List<String> propsToCheck = new ArrayList<String>();
    propsToCheck.add("pyPageContext");
    Map conflicts = RuleDeclareUtil.getSimilarityConflicts(aRule, aTools, propsToCheck);
    
    if (conflicts != null) {
      Collection mismatches = (Collection) conflicts.get("pyPageContext");
      if (mismatches != null) {
        Iterator iter = mismatches.iterator();
        while (iter.hasNext()) {
          ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
          foundConflicts = true;
          // During assembly the first mismatch produces error code and ends the check; otherwise
          // every mismatch gets a warning and the result is true if any was found.
          if (doingAssembly) {
            RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Page Context", "constraint", "pyPageContext", aRule, mismatchedRule);
            return true;
          } else {
            RuleDeclareUtil.generateInconsistentCircumstanceWarning("Page Context", "constraint", "pyPageContext", aRule, mismatchedRule);            
          }
        }
      }
    }
    
    return foundConflicts;
  }
  
  @Override
  public void methodCallVersion(String aVersion)
  {
    // Versioned and init/close generation are refused for this rule type.
    throw new UnsupportedOperationException();
  }
  
  @Override
  public String methodVersionHeader(int aVersion)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void methodVersionFinish(int aVersion)
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void methodInit()
  {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void methodClose()
  {
    throw new UnsupportedOperationException();
  }

   //==================================
  // The following are overrides
 
  /* (non-Javadoc)
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#addClassHeader(java.lang.StringBuffer)
   */
   @Override
   public void addClassHeader(StringBuffer aCode)
   {
     // The class header comes from the base assembler's FUAReusable variant, matching
     // getInterfaceName.
     mAssemblerBase.addClassHeaderForFUAReusable(aCode);
     
   }
   
   private void addCleanForReuseMethod()
   {
     // Code is written to the support section and focus is restored afterwards. The method
     // re-binds the API references for the new context and clears the step page and rule key.
     focusOnSupport();
     addCode("\n/**\n * This is the cleanForReuse from the RuleDeclareConstraintsAssembler\n */");
     addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
     addCode("\ttools = (PublicAPI)aContext;\n");
     addCode("\tpega = aContext;\n");
     addCode("\tmyStepPage = null;\n");
     addCode("\tpz_CurrentRuleKey = \"\";\n");
     addCode("}\n");
     restoreFocus();
   }
}
