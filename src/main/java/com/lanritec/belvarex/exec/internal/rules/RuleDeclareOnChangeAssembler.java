/*
 * Generates the Java source for an on-change declarative rule. For each circumstance, methodBody
 * emits a try block that sets up the page context, computes evaluationResult from the rule's When
 * condition, and calls either the configured activity or the else activity; page-locate support
 * methods follow. methodHeader and methodFinish wrap the body with the shared start and end code
 * from RuleDeclareUtil, and methodFinish also adds init, destroy and, when not inlining, the
 * cleanForReuse method that the generated constructor calls. A rule with circumstances is first
 * compared with similar rules, and when assembly finds a conflict the rest of the body is skipped.
 * Afterwards the pyWhenChange list gathered on a scratch context page is moved onto the rule
 * definition.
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
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Generate java code for a declare OnChange rule.
 */
public class RuleDeclareOnChangeAssembler extends Assembler implements JavaGenerator
{    

  // -------------------------------------------------------------------------
  // ----- S T A T I C  -----
  // -------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id: RuleDeclareOnChangeAssembler.java 172964 2016-01-28 09:22:26Z BuildUser $");
  private static final LogHelper oLog = new LogHelper(RuleDeclareOnChangeAssembler.class);

  // -------------------------------------------------------------------------
  // ----- C O N S T R U C T O R  -----
  // -------------------------------------------------------------------------

  public RuleDeclareOnChangeAssembler(FirstUseAssembler aFUA)
  {
    // The caller must pass an object that is both a FirstUseAssembler and an Assembler; any other
    // implementation fails this cast with a ClassCastException.
    super((Assembler) aFUA);

    // enable generation of page locate support methods
    setLocatePageSupported(true);
    
    setDeclarativeRule(true);         
  }

  /**
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#finishCtor(
   *      com.lanritec.belvarex.session.external.mgmt.IExecutable,
   *      java.lang.String)
   */
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
  }
  
  public String getParametersName()    { return null;     }
  public String getLocalParametersName() { return null;     }
  /**
   * The list includes FUAReusable, which matches the reusable class header from addClassHeader and
   * the cleanForReuse method that methodFinish adds.
   */
  public String getInterfaceName()       { return "Activity, FUASupport, FUAReusable";  }
  public String getPagesAndClassesName() { return ".pyPagesAndClasses";  }
  public String getConstructorBody()
  {
    // The generated constructor calls cleanForReuse(aContext), so the generated class needs that
    // method; methodFinish adds it only when not inlining.
    return "\t\tcleanForReuse(aContext);\n";
  }

  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    // Direct calls are not supported for this rule type; methodAccess relies on this method, so it
    // throws too.
    throw new UnsupportedOperationException("RuleDeclareOnChange-methodCall"); 
  }

  public void methodHeader()
  {
    if (oLog.isDebugEnabled()) oLog.debug("Keys:" + getKeys());
    RuleDeclareUtil.standardMethodStart(this);
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    // methodCall always throws, so this call never returns and the return below is never reached.
    methodCall(null, aKeys);
    return 0;
  }

  public void methodAbsent(String aMsgDescr)
  {
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
    // The message becomes a Java string literal in the generated code, so the error is raised when
    // the generated method runs, not during assembly.
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }


  /**
   * Generate the code for a single On Change Circumstance
   * 
   */
  public void methodBody(int aCircumstanceCount)
  {
    // A non-null description adds a generated trace event that names the selected qualified rule
    // and is tagged with this circumstance number.
    String circPropDesc = DeclarativeCommonImpl.getInstance().getCircumstancePropertyDescription(getDefinition());
    if (circPropDesc!=null) {
      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(getDefinition().getString("pxObjClass")), "Circumstance resolution", null, aCircumstanceCount, "Selected qualified rule: " + circPropDesc));
    }

    ClipboardPage curDefinition = getDefinition();
     PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

     // The try is opened before the early returns; the null page-context path below closes it with
     // an empty finally, and the normal path closes it with catch clauses.
     addCode("try {\n");

    // Unique locate page method name per circumstance.
    setLocatePageMethodName("locatePage_circum"+aCircumstanceCount);

    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");

    // This scratch page carries the page context, the context class and the rule's class into
    // determinePageContextClass and evaluateWhenCondition, and it also collects the pyWhenChange
    // list that is moved onto the definition at the end.
    ClipboardPage contextPage = ClipboardPageFactory.acquire();
    contextPage.putString("pyPageContext", curDefinition.getString("pyPageContext"));
    contextPage.putString("pyPageContextClass", curDefinition.getString("pyPageContextClass"));
    contextPage.putString("pyPageClass", curDefinition.getClassName());

    // A null result means no page context class could be determined; the try is closed and no
    // When, activity or locate-page code is generated for this circumstance.
    String pageContextClassName = RuleDeclareUtil.determinePageContextClass(this, curDefinition, contextPage);
    if (pageContextClassName == null) {
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }

    // The public API can be null; the similarity check runs only when it is present and the rule
    // has circumstances.
    PegaAPI pega = (PegaAPI) getThread().getPublicAPI();
    if(pega != null && RuleDeclareUtil.hasCircumstance(curDefinition))
    {
        // When a conflict is found during assembly, error code has already been emitted, so the
        // rest of the body is skipped.
        if(findAndRecordSimilarityConflicts(this, pega, curDefinition))
            return;
    }


    // Declared variables used for evaluating the 'when' clause
    // below is generated in other parts of the assembly only if the when
    // is usable.

    addCode("boolean varTrue = false;\n");

    addCode("boolean varFalse = false;\n");

    addCode("String useClass = null;\n");

    addCode("boolean varWhenName = false;\n");


    // Pushing the page context class as the step page makes the When condition and activity calls
    // below generate against that class.
    RuleDeclareUtil.generatePageContextCode(pageContextClassName, this);
    pushStepPage("", pageContextClassName, true, false);

    ClipboardProperty whenProperty = curDefinition.getProperty("pyOnChangeWhen");

    // A When that is only whitespace counts as absent; for example "  " trims to length 0,
    // evaluationResult is set to true, and the main activity always runs.
    if (whenProperty.toString().trim().length() > 0) {
      String conditionVar = RuleDeclareUtil.evaluateWhenCondition(curDefinition, contextPage, whenProperty, this, aCircumstanceCount);
      // conditionVar is the generated variable that holds the When result.
      addCode("\nevaluationResult = ").append(conditionVar).append(";\n");
      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(curDefinition.getClassName()), "When " + whenProperty.toString().trim(), "evaluationResult", aCircumstanceCount));
    } else {
      // Missing When in On Change always resolves to true

      addCode("evaluationResult = true;\n");
      oLog.debug("Skipping compilation of disabled When field for:  " + curDefinition.getClassName());

    }



    // The main activity runs when the condition holds and the else activity runs otherwise; a side
    // with a blank activity name becomes only a comment.
    addCode("if (evaluationResult) {\n");
    buildActivityCall(curDefinition, "pyActivityName", "pyActivityCallParams", pageContextClassName);
    addCode("} else {\n");
    buildActivityCall(curDefinition, "pyElseActivityName", "pyElseActivityCallParams", pageContextClassName);
    addCode("}\n");


    addCode("} // End of try block\n");
    addCode("catch (ActivityTerminateException ate) {\n")
    .append("\tthrow ate;\n");
    addCode("} catch (RuntimeException re) {\n")
    .append("\tthrow re;\n");
    addCode("}\n");


    // Because the locate method name was set per circumstance above, circumstance 2, for example,
    // gets its own locatePage_circum2 and does not clash with the others.
    if (pageContextClassName != null) {
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }

    // Move the pyWhenChange list built on the context page onto the rule.


    RuleDeclareUtil.addCircumstancePropertyToWhenChange(curDefinition, contextPage, this);
    // In editing mode, wills and whens are registered for the rule after the circumstance property
    // has been added to the when-change list.
    if (isEditing()) DeclarativeCommonImpl.getInstance().addWillsAndWhensForRule(curDefinition, getThread());

    // The definition's old pyWhenChange is removed before the context page's list is put in its
    // place, and then the entry on the context page is dropped.
    ClipboardProperty pyWhenChange = contextPage.getProperty("pyWhenChange");
    curDefinition.remove("pyWhenChange");
    curDefinition.put("pyWhenChange", pyWhenChange);
    contextPage.remove("pyWhenChange");
  }


  /**
   * Emits code that runs the named activity on myStepPage, with the activity's class set to the
   * page context class. A pooled StringMap identifies the activity and is released after the call.
   * Parameters come from the child properties of the params property, and each value is escaped
   * into a Java string literal.
   */
  private void buildActivityCall(ClipboardPage aCurDefinition, String aActivityPropName, String aParamsPropName, String aPageContextClass)
  {
    // A blank or whitespace-only activity name emits only a comment, with no paramPage or params
    // variables.
    if (aCurDefinition.getString(aActivityPropName).trim().length() == 0) {
      addCode("// No activity specified\n");
      return;
    }

    ClipboardProperty paramsProp = aCurDefinition.getIfPresent(aParamsPropName);
    // A missing or empty parameter property passes a null ParameterPage to doActivity.
    if (paramsProp != null && paramsProp.size() > 0) {
      // paramPage and params can be declared twice in one method because each call sits in its own
      // branch block of the generated if/else.
      addCode("ParameterPage paramPage = new ParameterPage();\n");
      // Each child property adds one putString line; for example, two parameters emit two lines
      // that use their names and escaped string values.
      Iterator iter = paramsProp.getPageValue().values().iterator();
      while (iter.hasNext()) {
        ClipboardProperty oneParamProp = (ClipboardProperty) iter.next();
        addCode("paramPage.putString(\"");
        addCode(oneParamProp.getName());
        addCode("\", \"");
        addCode(StringUtils.escapeIntoJavaString(oneParamProp.getStringValue()));
        addCode("\");\n");
      }
    } else {
      addCode("ParameterPage paramPage = null;\n");
    }

    // The import lets the generated code use the short factory class name.
    addImport("com.lanritec.belvarex.priv.factory.ThreadLocalStringMapFactoryImpl");
    addCode("StringMap params = ThreadLocalStringMapFactoryImpl.getFactory().acquire();\n");
    // The activity is identified by its object class Rule-Obj-Activity, the page context class and
    // the activity name read from the definition.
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

  public void methodFinish()
  {
    RuleDeclareUtil.standardMethodEnd(this);
    generateInit();
    generateDestroy();
    if (!isInlining()) {
      // cleanForReuse is added only when not inlining, yet getConstructorBody always calls it.
      addCleanForReuseMethod();
    }
  }

  public String getDefinedPrimaryPageClass() {
    // The primary page class is the rule's own pyClassName, not the page context class that
    // methodBody determines.
    ClipboardPage stepPage = getDefinition();
    String thisClassName   = stepPage.getString(".pyClassName"); 
    return thisClassName;
  }

  /**
   * Using the similarity conflicts found for the rule, see if any other
   * On Change rules conflict in their page context, when condition or
   * properties to watch. While assembling, error code is generated for the
   * first conflict; otherwise a warning is recorded for each conflict.
   * 
   * @param aFUA   the assembler, or null when not assembling
   * @param aTools the API used to look up similarity conflicts
   * @param aRule  the rule being checked
   * @return       a boolean indicating whether conflicts were found
   */
  public static boolean findAndRecordSimilarityConflicts(FirstUseAssembler aFUA, PegaAPI aTools, ClipboardPage aRule)
  {
      // A null aFUA means the rule is only being checked; every conflict is then recorded as a
      // warning and no error code is generated.
      boolean doingAssembly = aFUA != null;
      boolean foundConflicts = false;
      List<String> propsToCheck = new ArrayList<String>();
      propsToCheck.add("pyPageContext");
      propsToCheck.add("pyOnChangeWhen");

      ClipboardProperty onChangesList = aRule.getIfPresent("pyOnChanges");
      int numOnChangeProps;
      if (onChangesList == null)
          numOnChangeProps = 0;
      else
          numOnChangeProps = onChangesList.size();
          
      // References are 1-based, and the loop builds one more than the number of entries; two
      // entries give .pyOnChanges(1), (2) and (3), each ending in .pyOnChangeProperty.
      List<String> onChangeRefList = new ArrayList<String>(numOnChangeProps + 1);
      for (int i = 0; i < numOnChangeProps+1; i++)
      {
          onChangeRefList.add(".pyOnChanges(" + (i+1) + ").pyOnChangeProperty");
          propsToCheck.add(onChangeRefList.get(i));
      }
      
      // The result maps each checked property reference to a collection of conflicting rule pages;
      // null means nothing to report.
      Map conflicts = RuleDeclareUtil.getSimilarityConflicts(aRule, aTools, propsToCheck);
      if (conflicts != null) {
          // The checks run in a fixed order: page context, then When condition, then the watched
          // properties. During assembly the first mismatch generates error code and returns true;
          // otherwise each mismatch gets a warning and checking goes on.
          Collection mismatches = (Collection) conflicts.get("pyPageContext");
          if (mismatches != null) {
              Iterator iter = mismatches.iterator();
              while(iter.hasNext())
              {
                  ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
  
                  foundConflicts = true;            
                  if (doingAssembly)
                  {
                      RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Page Context", "OnChange", "pyPageContext", aRule, mismatchedRule);
                      return true;
                  }
                  RuleDeclareUtil.generateInconsistentCircumstanceWarning("Page Context", "OnChange", "pyPageContext", aRule, mismatchedRule);
              }
          }

          mismatches = (Collection) conflicts.get("pyOnChangeWhen");
          if (mismatches != null) {
              Iterator iter = mismatches.iterator();
              while(iter.hasNext())
              {
                  ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
  
                  foundConflicts = true;            
                  if (doingAssembly)
                  {
                      RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "When condition", "OnChange", "pyOnChangeWhen", aRule, mismatchedRule);
                      return true;
                  }
                  RuleDeclareUtil.generateInconsistentCircumstanceWarning("When condition", "OnChange", "pyOnChangeWhen", aRule, mismatchedRule);
              }
          }

          for (String onChangeRef : onChangeRefList)
          {
              mismatches = (Collection) conflicts.get(onChangeRef);
              if (mismatches != null) {
                  Iterator iter = mismatches.iterator();
                  while(iter.hasNext())
                  {
                      ClipboardPage mismatchedRule = (ClipboardPage) iter.next();
      
                      foundConflicts = true;            
                      if (doingAssembly)
                      {
                          RuleDeclareUtil.generateInconsistentCircumstanceErrorCode(aFUA, "Properties To Watch", "OnChange", onChangeRef, aRule, mismatchedRule);
                          return true;
                      }
                      RuleDeclareUtil.generateInconsistentCircumstanceWarning("Properties To Watch", "OnChange", onChangeRef, aRule, mismatchedRule);
                  }
              }
          }
      }
      
      // True when at least one mismatch was found; during assembly this point is reached only when
      // there was none.
      return foundConflicts;
  }

  public void methodCallVersion(String aVersion) { throw new UnsupportedOperationException(); }
  public String methodVersionHeader(int aVersion) { throw new UnsupportedOperationException(); }
  public void methodVersionFinish(int aVersion) { throw new UnsupportedOperationException(); }
  public void methodInit() { throw new UnsupportedOperationException(); }
  public void methodClose() { throw new UnsupportedOperationException(); }

  public void addClassHeader(StringBuffer aCode)
  {
    // The header matches the FUAReusable interface declared by getInterfaceName.
    mAssemblerBase.addClassHeaderForFUAReusable(aCode);
  }

  private void addCleanForReuseMethod()
  {
    // focusOnSupport and restoreFocus must be paired so that this method goes into the support
    // code and later code returns to the previous target.
    focusOnSupport();
    addCode("\n/**\n * This is the cleanForReuse from the RuleDeclareOnChangeAssembler\n */");
    addCode("\npublic void cleanForReuse(PegaAPI aContext) {\n");
    // A reused instance is rebound to the new context, with its step page cleared and its rule key
    // emptied, so state from the previous use does not carry over.
    addCode("\ttools = (PublicAPI)aContext;\n");
    addCode("\tpega = aContext;\n");
    addCode("\tmyStepPage = null;\n");
    addCode("\tpz_CurrentRuleKey = \"\";\n");
    addCode("}\n");
    restoreFocus();
  }
}
