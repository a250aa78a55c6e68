/*
 * Generates Java source that evaluates the When condition of an index, on-change or trigger
 * declarative rule and stores the result. methodHeader saves the definition, its pyClassName and a
 * database handle in fields, and methodBody reads these together with the context page acquired in
 * finishCtor, so finishCtor and methodHeader must run before methodBody. The body picks the When
 * property by rule class and emits an assignment to evaluationResult. Its finally block writes
 * that result to pyDeclarativeContext.pyEvaluationResult and logs a trace event. It calls no
 * activities.
 */
package com.lanritec.belvarex.exec.internal.rules;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.exec.internal.declare.infengine.DeclarativeCommonImpl;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;

/**
 * Generate java code for a declare-rule activity.
 */


public class RuleDeclareWhenAssembler extends Assembler implements JavaGenerator
{
  
  // -------------------------------------------------------------------------
  // ----- S T A T I C  -----
  // -------------------------------------------------------------------------

  private static final String VERSION = ModuleVersion.register("$Id: RuleDeclareWhenAssembler.java 172964 2016-01-28 09:22:26Z BuildUser $");
  private static final LogHelper oLog = new LogHelper(RuleDeclareWhenAssembler.class);

  // -------------------------------------------------------------------------
  // ----- M E M B E R(s)  -----
  // -------------------------------------------------------------------------
  
  private FirstUseAssembler mFua;
  
  private String mInsHandle;

  /**
   * The rule's pyClassName, set in methodHeader and written into the generated trace event.
   */
  private String mPPageClass = null;
  /**
   * The page context class from determinePageContextClass; when it is null, methodBody stops
   * without generating the When code.
   */
  private String mLocalClassName = null;

  /**
   * Scratch page acquired in finishCtor; each methodBody call overwrites its three context strings
   * before the When is evaluated.
   */
  ClipboardPage mContextPage = null;
  
  // The rule definition being assembled.
  ClipboardPage currentStepPage = null;
  

  
  // -------------------------------------------------------------------------
  // ----- C O N S T R U C T O R  -----
  // -------------------------------------------------------------------------

  public RuleDeclareWhenAssembler(FirstUseAssembler aFUA)
  {
    super ((Assembler) aFUA);
    mFua = aFUA;
    setDeclarativeRule(true);         
  }

  /**
   * @see com.lanritec.belvarex.generation.external.assembly.Assembler#finishCtor(
   *      com.lanritec.belvarex.session.external.mgmt.IExecutable, java.lang.String)
   */
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    // The page is acquired here rather than at declaration, so methodBody gets a null page if
    // finishCtor has not run.
    mContextPage = ClipboardPageFactory.acquire();
    
    super.finishCtor(aCaller, aPrimaryPageClassForAssembly);
  }

  
  public String getParametersName()    { return null;     }
  public String getLocalParametersName() { return null;     }
  public String getInterfaceName()       { return "Activity, FUASupport";  }
  public String getPagesAndClassesName() { return ".pyPagesAndClasses";  }
  /**
   * No constructor body is supplied, and the interface list omits FUAReusable; methodFinish adds
   * no cleanForReuse method here.
   */
  public String getConstructorBody() {  return null;  }
  
  
  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    throw new UnsupportedOperationException("RuleDeclareExpressionIndex-methodCall"); 
  }

  public void methodHeader()
  {
    StringMap keys = getKeys();

    if (oLog.isDebugEnabled()) oLog.debug("Keys:" + keys);
    
    currentStepPage = getDefinition();
    // Saved for the generated trace event in methodBody.
    mPPageClass = currentStepPage.getString("pyClassName");
    
    try {
      mInsHandle = getDatabase().getHandle(currentStepPage);        
    } catch (DatabaseException aBadClassException) {
        addCode("Invalid handle. Could not generate perform method.");
    }
    
    RuleDeclareUtil.standardMethodStart(this);
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    // methodCall always throws, so this call never returns normally.
    methodCall(null, aKeys);
    return 0;
  }

  public void methodAbsent(String aMsgDescr)
  {
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError(");
    newStringExpression(aMsgDescr, true).addExpression(true, false);
    addCode(");\n");
  }

  // code to generate the body of the perform method
  public void methodBody(int aCircumstanceCount)
  {
      
    PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

     addCode("try {\n");

    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");
    String mClassPath = currentStepPage.getString("pyPageContext");
    
    String mLocalClass = currentStepPage.getString("pyPageContextClass");
    
    String mClassName = currentStepPage.getClassName();
    
    // These overwrite the values left on the shared context page by an earlier circumstance.
    mContextPage.putString("pyPageContext", mClassPath);
    mContextPage.putString("pyPageContextClass", mLocalClass);
    mContextPage.putString("pyPageClass", mClassName);
    
    String propertyName = "";
    String conditionVar = "";

    // A null result closes the try with an empty finally, so no evaluationResult assignment or
    // pyEvaluationResult update is generated.
    mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, currentStepPage, mContextPage);
    if (mLocalClassName == null) {
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }

    
    pushStepPage("",mLocalClassName,true,false);

    addCode("boolean varTrue;\n");
    addCode("boolean varFalse;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName;\n");
    
    
    String whenPropertyName = "";
    
    // Only these three rule classes are accepted; for example Rule-Declare-Trigger reads
    // pyTriggerWhen, and any other class throws InvalidParameterException during assembly.
    if (mClassName.equals("Rule-Declare-Index"))
    {
      whenPropertyName = "pyIndexWhen";
    }
    else if (mClassName.equals("Rule-Declare-OnChange"))
    {
      whenPropertyName = "pyOnChangeWhen";
    }
    else if (mClassName.equals("Rule-Declare-Trigger"))
    {
      whenPropertyName = "pyTriggerWhen";
    }
    else
    {
      throw new InvalidParameterException("mClassName = "+mClassName,"RuleDeclareWhenAssembler","methodBody","invalid class name");
    }

    ClipboardProperty whenProperty = currentStepPage.getProperty(whenPropertyName);

    // While editing, wills and whens are registered for the rule before the When is evaluated.
    if (isEditing()) DeclarativeCommonImpl.getInstance().addWillsAndWhensForRule(currentStepPage, getThread());

    // A blank When emits no assignment, so unlike the on-change assembler, evaluationResult is not
    // set to true here.
    if (whenProperty.toString().trim().length() > 0)
    {
      conditionVar = RuleDeclareUtil.evaluateWhenCondition(currentStepPage, mContextPage, whenProperty, this, aCircumstanceCount);
      addCode("\nevaluationResult = ").append(conditionVar).append(";\n");

      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(mClassName), "When " + whenProperty.toString().trim(), "evaluationResult", aCircumstanceCount));
    }
    else
    {
      oLog.debug("Skipping compilation of disabled When field for:  " + currentStepPage.getClassName());
    }

    addCode("} // End of try block\n");
    
       // exception catch clause
    addCode("catch (ActivityTerminateException ate) {\n")
          .append("\tthrow ate;\n");
          
    addCode("} catch (RuntimeException re) {\n")
          .append("\tthrow re;\n");
          
    // The finally block runs on both the normal and the rethrow paths, so pyEvaluationResult is
    // set even when the evaluation throws.
    addCode("} finally {\n");
    
    addCode("tools.getProperty(\"")
          .append("pyDeclarativeContext.pyEvaluationResult\").setValue(evaluationResult);\n");

    // The trace event records the event type, the label, the result as a string, the rule's
    // ruleset and its pyClassName.
    addCode("pega.logTraceEvent(\""+ RuleDeclareUtil.eventType(mClassName))
          .append("\",\"When ")
          .append(propertyName)
          .append("\",String.valueOf(evaluationResult)")
          .append(",\"")
          .append(currentStepPage.getString(".pyRuleSet"))
          .append("\",\"")
          .append(mPPageClass)
          .append("\", null, false, null, null, null);\n");

    addCode("}\n");

    if (mLocalClassName != null) {
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }
  }

  
  public void methodFinish()
  {
    // Ends with the shared end code, then init and destroy; no cleanForReuse is needed because the
    // constructor body is null.
    RuleDeclareUtil.standardMethodEnd(this);
    generateInit();
    generateDestroy();
  }

  public String getDefinedPrimaryPageClass() {
    // The primary page class is the rule's own pyClassName, not the page context class held in
    // mLocalClassName.
    ClipboardPage stepPage = getDefinition();
    String thisClassName   = stepPage.getString(".pyClassName"); 
    return thisClassName;
  }

  public void methodCallVersion(String aVersion) { throw new UnsupportedOperationException(); }
  public String methodVersionHeader(int aVersion) { throw new UnsupportedOperationException(); }
  public void methodVersionFinish(int aVersion) { throw new UnsupportedOperationException(); }
  public void methodInit() { throw new UnsupportedOperationException(); }
  public void methodClose() { throw new UnsupportedOperationException(); }

}
