/*
 * Generates Java source for a declarative OnChange rule by emitting code text through addCode over
 * the assembler lifecycle. methodHeader opens the method. methodBody emits a try block that
 * evaluates the rule's When condition and calls either the primary or the else activity.
 * methodFinish closes the method and adds init, destroy and, when not inlining, a cleanForReuse
 * method. Before the body is emitted, circumstanced rules are checked for similarity conflicts
 * with their qualified siblings, and in assembly mode the first conflict stops body generation.
 * The body also rebuilds the rule's pyWhenChange from a scratch context page.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the assembler for declare on changes.
 *
 */

public class RuleDeclareOnChangeAssembler extends Assembler implements JavaGenerator
{
  /**
   * The FirstUseAssembler is cast to Assembler, so the argument must be an Assembler instance or a
   * ClassCastException is thrown.
   */
  public RuleDeclareOnChangeAssembler( FirstUseAssembler aFUA )
  {
    super((Assembler) aFUA);
    setLocatePageSupported(true);
    setDeclarativeRule(true);
  }

  @Override
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
  }

  public String getParametersName()
  {
    return null;
  }

  public String getLocalParametersName()
  {
    return null;
  }

  public String getInterfaceName()
  {
    // The list includes FUAReusable, which matches the cleanForReuse call in getConstructorBody
    // and the method emitted by addCleanForReuseMethod.
    return "Activity, FUASupport, FUAReusable";  //$NON-NLS-1$
  }

  public String getPagesAndClassesName()
  {
    return ".pyPagesAndClasses"; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public String getConstructorBody()
  {
    // The generated constructor runs cleanForReuse, so a new instance starts in the same state as
    // one that is reused.
    return "\t\tcleanForReuse(aContext);\n";  //$NON-NLS-1$
  }

  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    // methodAccess delegates here, so both entry points fail with this exception.
    throw new UnsupportedOperationException("RuleDeclareOnChange-methodCall");  //$NON-NLS-1$
  }

  public void methodHeader()
  {
    if ( oLog.isDebugEnabled() ) oLog.debug("Keys:"+getKeys());
    RuleDeclareUtil.standardMethodStart(this);
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    // methodCall always throws, so this method never returns normally.
    methodCall(null, aKeys);
    return 0;
  }

  public void methodAbsent(String aMsgDescr)
  {
    // The generated method throws UnresolvedAssemblyError at run time, with the description
    // emitted as a string-literal expression.
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError("); //$NON-NLS-1$

    newStringExpression(aMsgDescr, true).addExpression(true, false);

    addCode(");\n"); //$NON-NLS-1$
  }

  public void methodBody(int aCircumstanceCount)
  {
    // When the rule was selected by circumstance, a trace event naming the selected qualified rule
    // is emitted, with its event type taken from the definition's pxObjClass.
    String circPropDesc = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(getDefinition());
    if (circPropDesc != null) {
      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(getDefinition().getString("pxObjClass")), "Circumstance resolution", null, aCircumstanceCount, "Selected qualified rule: " + circPropDesc));
    }

    ClipboardPage curDefinition = getDefinition();

    PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

    addCode("try {\n");  //$NON-NLS-1$
    // The circumstance count keeps each variant's locate-page method distinct, so a count of 2
    // gives locatePage_circum2.
    setLocatePageMethodName("locatePage_circum" + aCircumstanceCount);

    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");

    // The scratch page carries the page context, the context class and the rule class.
    // determinePageContextClass reads it, and addCircumstancePropertyToWhenChange later builds
    // pyWhenChange on it.
    ClipboardPage contextPage = ClipboardPageFactory.acquire();
    contextPage.putString("pyPageContext", curDefinition.getString("pyPageContext"));
    contextPage.putString("pyPageContextClass", curDefinition.getString("pyPageContextClass"));
    contextPage.putString("pyPageClass", curDefinition.getClassName());

    String pageContextClassName = RuleDeclareUtil.determinePageContextClass(this, curDefinition, contextPage);
    // When no context class is found, the open try is closed with an empty finally so the
    // generated source stays well formed. Nothing else is emitted and pyWhenChange is left
    // unchanged.
    if (pageContextClassName == null) {
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }

    PegaAPI pega = (PegaAPI) getThread().getPublicAPI();
    // Passing this as the FUA puts the check in assembly mode, so the first conflict adds an
    // assembly error and body generation stops here.
    if (pega != null && RuleDeclareUtil.hasCircumstance(curDefinition)) {
      if (findAndRecordSimilarityConflicts(this, pega, curDefinition)) {
        return;
      }
    }

    // These locals are declared up front for the code that the When evaluation emits.
    addCode("boolean varTrue = false;\n");
    addCode("boolean varFalse = false;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName = false;\n");

    RuleDeclareUtil.generatePageContextCode(pageContextClassName, this);

    // Pushing the context class as the step page makes later expressions resolve against it.
    pushStepPage("", pageContextClassName, true, false); //$NON-NLS-1$

    ClipboardProperty whenProperty = curDefinition.getProperty("pyOnChangeWhen");

    // A When that is blank after trimming makes the rule unconditional, so evaluationResult is set
    // true and the primary activity always runs.
    if (whenProperty.toString().trim().length() > 0) {
      // evaluateWhenCondition emits the condition code and returns a Java expression, which is
      // assigned to evaluationResult and traced.
      String conditionVar = RuleDeclareUtil.evaluateWhenCondition(curDefinition, contextPage, whenProperty, this, aCircumstanceCount);

      addCode("\nevaluationResult = ").append(conditionVar).append(";\n");
      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(curDefinition.getClassName()), "When " + whenProperty.toString().trim(), "evaluationResult", aCircumstanceCount));
    }
    else {
      // no When, so do activity
      addCode("evaluationResult = true;\n");
      oLog.debug("Skipping compilation of disabled When field for:  " + curDefinition.getClassName());
    }

    addCode("if (evaluationResult) {\n");

    // Each call sits inside its own brace block of the generated if/else, so the paramPage and
    // params declarations repeated in both branches do not clash.
    buildActivityCall(curDefinition, "pyActivityName", "pyActivityCallParams", pageContextClassName);

    addCode("} else {\n");

    buildActivityCall(curDefinition, "pyElseActivityName", "pyElseActivityCallParams", pageContextClassName);

    addCode("}\n");

    addCode("} // End of try block\n");
    // Activity termination and runtime exceptions are rethrown unchanged, and no finally block is
    // emitted.
    addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
    addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");

    addCode("}\n");

    // pageContextClassName is non-null here because of the early return above.
    if (pageContextClassName != null) {
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }

    // Add circumstance property to change list
    RuleDeclareUtil.addCircumstancePropertyToWhenChange(curDefinition, contextPage, this);

    if (isEditing()) {
      DeclarativeCommonImpl.getInstance().addWillsAndWhensForRule(curDefinition, getThread());
    }

    // Replace the rule's pyWhenChange with the one built on the context page
    ClipboardProperty pyWhenChange = contextPage.getProperty("pyWhenChange");
    // The old value is removed before the new one is stored, and the context page's copy is then
    // dropped so the scratch page no longer holds it.
    curDefinition.remove("pyWhenChange");
    curDefinition.put("pyWhenChange", pyWhenChange);
    contextPage.remove("pyWhenChange");

  }

  /**
   * Emits a call to the activity named by aActivityPropName with its class set to the page context
   * class, run on myStepPage. A blank name emits only a comment. When the params property has
   * entries, each one becomes a putString on a new ParameterPage with its value escaped; otherwise
   * paramPage is null.
   */
  private void buildActivityCall(ClipboardPage aCurDefinition, String aActivityPropName, String aParamsPropName, String aPageContextClass)
  {
    String activityName = aCurDefinition.getString(aActivityPropName);
    if (activityName.trim().length() == 0) {
      addCode("// No activity specified\n");
      return;
    }

    ClipboardProperty paramsProp = aCurDefinition.getIfPresent(aParamsPropName);
    if (paramsProp != null && paramsProp.size() > 0) {
      addCode("ParameterPage paramPage = new ParameterPage();\n");
      Iterator iter = paramsProp.getPageValue().values().iterator();
      while (iter.hasNext()) {
        ClipboardProperty oneParamProp = (ClipboardProperty) iter.next();
        addCode("paramPage.putString(\"");
        addCode(oneParamProp.getName());
        addCode("\", \"");
        addCode(escapeStringLiteral(oneParamProp.getStringValue()));
        addCode("\");\n");
      }
    }
    else {
      addCode("ParameterPage paramPage = null;\n");
    }
    addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
    // The StringMap is taken from the thread-local factory and handed back after doActivity
    // returns.
    addCode("StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
    addCode("params.putString(\"pxObjClass\", \"Rule-Obj-Activity\");\n");
    addCode("params.putString(\"pyClassName\", \"");
    addCode(aPageContextClass);
    addCode("\");\n");
    addCode("params.putString(\"pyActivityName\", \"");
    addCode(aCurDefinition.getString(aActivityPropName));
    addCode("\");\n");
    addCode("tools.doActivity(params, myStepPage, paramPage);\n");
    addCode("ThreadLocalStringMapFactoryImpl.getFactory().release(params);\n");
  }

  /**
   * Makes a value safe inside a double-quoted Java literal by escaping backslash, quote, newline
   * and carriage return, so a"b becomes a\"b. Each character is handled once, so an inserted
   * backslash is never escaped again. Other characters pass through unchanged, and null is
   * returned as null.
   */
  private static String escapeStringLiteral(String aValue)
  {
    if (aValue == null) {
      return aValue;
    }
    StringBuilder sb = new StringBuilder(aValue.length());
    for (char c : aValue.toCharArray()) {
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '"': sb.append("\\\""); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void methodFinish()
  {
    // standardMethodEnd closes the method, and only then are init and destroy generated.
    // cleanForReuse is skipped when inlining.
    RuleDeclareUtil.standardMethodEnd(this);
    generateInit();
    generateDestroy();
    if (!isInlining()) {
      addCleanForReuseMethod();
    }
  }

  public String getDefinedPrimaryPageClass()
  {
    ClipboardPage stepPage = getDefinition();
    // The primary page class comes from the definition's .pyClassName.
    String thisClassName = stepPage.getString(".pyClassName");
    return thisClassName;
  }

  public static final String COPYRIGHT = "Copyright (c) 2007  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareOnChangeAssembler.java 0 2019-10-10 14:59:01Z - $"); //$NON-NLS-1$
  private static final LogHelper oLog = new LogHelper(RuleDeclareOnChangeAssembler.class);

  /**
   * <p>Locate and record any Similarity Conflicts that may exist within a given Circumstance Rule.</p>
   *
   * <p>This method is designed to enable two operational modes.</p>
   *
   * <ul>
   *   <li>During the Assembly operation, this method is called with an appropriately non-null FUA
   *       reference. In this case, an Assembly <strong>error</strong> will be added only for the first instance of
   *       a Similarity Conflict found.  Any further conflict checking will be bypassed.</li>
   *  <li>During normal rule loading and vetting operations, this method is called with a <code>null</code> FUA.
   *       In this case, a <strong>warning</strong> is added for every Similarity Conflict found.</li>
   * </ul>
   *
   * <p>A <quote>Similarity Conflict</quote> exists for a given Declare OnChange rule if two or more qualified
   * OnChange rules watch the same properties but have different definitions for either the Page Context,
   * the pyOnChangeWhen, or the Properties To Watch (pyOnChangeProperty).</p>
   *
   * @param aFUA Assembler object; only appropriate during assembly
   * @param aTools Engine utility/access functions
   * @param aRule the Declare OnChange Rule object against which conflicts should be checked and recorded
   *
   * @return <code>true</code> if one or more Conflicts are found; <code>false</code> otherwise. If a non-null FUA
   *         was provided, this method will also return <code>true</code> if an error was added to the FUA.
   *
   */
  public static boolean findAndRecordSimilarityConflicts(FirstUseAssembler aFUA, PegaAPI aTools, ClipboardPage aRule)
  {
    final boolean doingAssembly = (aFUA != null);
    boolean foundConflicts = false;

    // The names to compare are the page context, the When and one watched-property reference per
    // pyOnChanges entry plus one more. With two entries that gives references (1), (2) and (3),
    // five names in all.
    List<String> propsToCheck = new ArrayList<String>();
    propsToCheck.add("pyPageContext");
    propsToCheck.add("pyOnChangeWhen");

    ClipboardProperty onChangesList = aRule.getIfPresent("pyOnChanges");
    // A missing pyOnChanges list counts as zero entries, which still yields the single reference
    // .pyOnChanges(1).pyOnChangeProperty.
    final int numOnChangeProps = (onChangesList == null ? 0 : onChangesList.size());
    List<String> onChangeRefList = new ArrayList<String>(numOnChangeProps + 1);
    for (int i = 0; i < (numOnChangeProps + 1); i++) {
      onChangeRefList.add(".pyOnChanges(" + (i + 1) + ").pyOnChangeProperty"); //$NON-NLS-1$  //$NON-NLS-2$
      propsToCheck.add(onChangeRefList.get(i));
    }

    Map conflicts = RuleDeclareUtil.getSimilarityConflicts(aRule, aTools, propsToCheck);

    // Mismatches are looked up by the same names passed in propsToCheck and checked in order: page
    // context, then When, then the watched properties. In assembly mode the first mismatch found
    // in that order is the only one reported.
    if (conflicts != null) {
      // Check page context
      Collection mismatches = (Collection) conflicts.get("pyPageContext");
      if (mismatches != null) {
        Iterator iter = mismatches.iterator();
        while (iter.hasNext()) {
          ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
          foundConflicts = true;
          if (doingAssembly) {
            RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Page Context", "OnChange", "pyPageContext", aRule, mismatchedRule);
            // if doing assembly, any warning conflicts are irrelevant
            return true;
          }
          else {
            RuleDeclareUtil.generateInconsistentCircumstanceWarning("Page Context", "OnChange", "pyPageContext", aRule, mismatchedRule);
          }
        }
      }
      // When conditions
      mismatches = (Collection) conflicts.get("pyOnChangeWhen");
      if (mismatches != null) {
        Iterator iter = mismatches.iterator();
        while (iter.hasNext()) {
          ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
          foundConflicts = true;
          if (doingAssembly) {
            RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "When condition", "OnChange", "pyOnChangeWhen", aRule, mismatchedRule);
            // if doing assembly, any warning conflicts are irrelevant
            return true;
          }
          else {
            RuleDeclareUtil.generateInconsistentCircumstanceWarning("When condition", "OnChange", "pyOnChangeWhen", aRule, mismatchedRule);
          }
        }
      }
      // Properties to watch
      for (String onChangeRef : onChangeRefList) {
        mismatches = (Collection) conflicts.get(onChangeRef);
        if (mismatches != null) {
          Iterator iter = mismatches.iterator();
          while (iter.hasNext()) {
            ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
            foundConflicts = true;
            if (doingAssembly) {
              RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Properties To Watch", "OnChange", onChangeRef, aRule, mismatchedRule);
              // if doing assembly, any warning conflicts are irrelevant
              return true;
            }
            else {
              RuleDeclareUtil.generateInconsistentCircumstanceWarning("Properties To Watch", "OnChange", onChangeRef, aRule, mismatchedRule);
            }
          }
        }
      }
    }

    // This is true when at least one mismatch was seen in warning mode and false when none was
    // found.
    return foundConflicts;
  }

  /**
   * The versioned, init and close entry points do not apply to this rule type and throw.
   */
  public void methodCallVersion(String aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public String methodVersionHeader(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public void methodVersionFinish(int aVersion)
  {
    throw new UnsupportedOperationException();
  }

  public void methodInit()
  {
    throw new UnsupportedOperationException();
  }

  public void methodClose()
  {
    throw new UnsupportedOperationException();
  }

  public void addClassHeader(StringBuffer aCode)
  {
    // The reusable-class header matches the FUAReusable interface listed in getInterfaceName.
    mAssemblerBase.addClassHeaderForFUAReusable(aCode);
  }

  /**
   * Emits into the support section, so focusOnSupport and restoreFocus must stay paired. The
   * generated method rebinds tools and pega to the new context and clears myStepPage and the rule
   * key, so a reused instance keeps no state from its previous run.
   */
  private void addCleanForReuseMethod()
  {
    focusOnSupport();
    addCode("\n/**\n");
    addCode(" * This is the cleanForReuse from the RuleDeclareOnChangeAssembler\n");
    addCode(" */");
    addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
    addCode("\ttools = (PublicAPI)aContext;\n");
    addCode("\tpega = aContext;\n");
    addCode("\tmyStepPage = null;\n");
    addCode("\tpz_CurrentRuleKey = \"\";\n"); // Always reset the key when reusing the assembled class
    addCode("}\n");
    restoreFocus();
  }
}
