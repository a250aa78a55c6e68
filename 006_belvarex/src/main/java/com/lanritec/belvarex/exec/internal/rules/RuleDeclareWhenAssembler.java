/*
 * Generates Java source that evaluates only the When condition of a declarative Index, OnChange or
 * Trigger rule and stores the result. methodHeader loads the rule definition into currentStepPage,
 * and it must run before methodBody, which reads that field. methodBody fills the context page
 * acquired in finishCtor, resolves the page context class, picks the When property by the rule's
 * class and emits the condition. A finally block writes evaluationResult to
 * pyDeclarativeContext.pyEvaluationResult and logs a trace event. methodFinish closes the method
 * and adds init and destroy.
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
 *
 * This is the assembler class for the When conditions of declarative Index, OnChange and Trigger rules.
 *
 */

public class RuleDeclareWhenAssembler extends Assembler implements JavaGenerator
{
  /**
   * The FirstUseAssembler must be an Assembler instance for the cast to succeed.
   */
  public RuleDeclareWhenAssembler( FirstUseAssembler aFUA )
  {
    super((Assembler) aFUA);
    mFua = aFUA;
    setDeclarativeRule(true);
  }

  @Override
  public void finishCtor(IExecutable aCaller, String aPrimaryPageClassForAssembly)
  {
    // The context page is acquired before super.finishCtor runs, and methodBody later fills it.
    mContextPage = ClipboardPageFactory.acquire();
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
    // FUAReusable is not listed, which matches the null constructor body and the absence of a
    // cleanForReuse method.
    return "Activity, FUASupport";  //$NON-NLS-1$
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
    return null;
  }

  public void methodCall(String aMethodName, ExpressionMap aKeys)
  {
    throw new UnsupportedOperationException("RuleDeclareExpressionIndex-methodCall");  //$NON-NLS-1$
  }

  public void methodHeader()
  {
    StringMap keys = getKeys();
    if ( oLog.isDebugEnabled() ) oLog.debug("Keys:"+keys);

    // currentStepPage and mPPageClass are set here and read by methodBody and its trace call.
    currentStepPage = getDefinition();
    mPPageClass = currentStepPage.getString("pyClassName");
    try {
      mInsHandle = getDatabase().getHandle(currentStepPage);
    }
    catch (DatabaseException aBadClassException) {
      // A failed handle lookup adds this text to the generated code rather than throwing.
      addCode("Invalid handle. Could not generate perform method.");
    }

    RuleDeclareUtil.standardMethodStart(this);
  }

  public byte methodAccess(ExpressionMap aKeys)
  {
    methodCall(null, aKeys);
    return 0;
  }

  public void methodAbsent(String aMsgDescr)
  {
    addCode("throw new com.lanritec.belvarex.pub.generator.UnresolvedAssemblyError("); //$NON-NLS-1$

    newStringExpression(aMsgDescr, true).addExpression(true, false);

    addCode(");\n"); //$NON-NLS-1$
  }

  public void methodBody(int aCircumstanceCount)
  {
    PREngineProvider.getGen().getFUAHelper().checkAndCopyPagesAndClasses(getDefinition(), "pyPagesAndIndexes");

    addCode("try {\n");  //$NON-NLS-1$
    addCode("\n");
    addCode("// Pega-RULES Declarative Processing Rule Instance\n");
    addCode("\n");

    String mClassPath = currentStepPage.getString ("pyPageContext");
    mLocalClassName = currentStepPage.getString ("pyPageContextClass");
    String mClassName = currentStepPage.getClassName ();

    mContextPage.putString ("pyPageContext", mClassPath);
    mContextPage.putString ("pyPageContextClass", mLocalClassName);
    mContextPage.putString ("pyPageClass", mClassName);

    String propertyName = "";
    String conditionVar = "";

    // The raw context class read above is replaced by the resolved class.
    mLocalClassName = RuleDeclareUtil.determinePageContextClass(this, currentStepPage, mContextPage);
    // When no class is resolved, the try is closed with an empty finally, so no result is written
    // and no trace is logged.
    if (mLocalClassName == null) {
      addCode("} // End of try block\n");
      addCode("finally {}\n");
      return;
    }

    pushStepPage("", mLocalClassName, true, false); //$NON-NLS-1$
    
    addCode("boolean varTrue;\n");
    addCode("boolean varFalse;\n");
    addCode("String useClass = null;\n");
    addCode("boolean varWhenName;\n");

    String whenPropertyName = "";
    // The When property is chosen by the rule's class, so Rule-Declare-Trigger reads
    // pyTriggerWhen. Any other class throws InvalidParameterException.
    if (mClassName.equals("Rule-Declare-Index")) {
      whenPropertyName = "pyIndexWhen";
    }
    else if (mClassName.equals("Rule-Declare-OnChange")) {
      whenPropertyName = "pyOnChangeWhen";
    }
    else if (mClassName.equals("Rule-Declare-Trigger")) {
      whenPropertyName = "pyTriggerWhen";
    } else {
      throw new InvalidParameterException("mClassName = " + mClassName, "RuleDeclareWhenAssembler", "methodBody", "invalid class name");
    }

    ClipboardProperty whenProperty = currentStepPage.getProperty(whenPropertyName);

    if (isEditing()) {
      DeclarativeCommonImpl.getInstance().addWillsAndWhensForRule(currentStepPage, getThread());
    }

    // With a blank When no assignment is emitted, so the finally block writes evaluationResult as
    // it stood before this point.
    if (whenProperty.toString().trim().length() > 0) {
      conditionVar = RuleDeclareUtil.evaluateWhenCondition(currentStepPage, mContextPage, whenProperty, this, aCircumstanceCount);

      addCode("\nevaluationResult = ").append(conditionVar).append(";\n");

      addCode(RuleDeclareUtil.logTraceEvent(this, RuleDeclareUtil.eventType(mClassName), "When " + whenProperty.toString().trim(), "evaluationResult", aCircumstanceCount));
    }
    else {
      // no When condition.  Not a problem.
      oLog.debug("Skipping compilation of disabled When field for:  " + currentStepPage.getClassName());
    }

    addCode("} // End of try block\n");
    addCode("catch (ActivityTerminateException ate) {\n").append("\tthrow ate;\n");
    addCode("} catch (RuntimeException re) {\n").append("\tthrow re;\n");
    // The finally block records the result and logs the trace even when an exception is being
    // rethrown.
    addCode("} finally {\n");

    addCode("tools.getProperty(\""). append ("pyDeclarativeContext.pyEvaluationResult").append ("\").setValue(evaluationResult);\n");
    // propertyName is still empty here, so the trace label is just "When", followed by the rule's
    // ruleset and primary page class.
    addCode("pega.logTraceEvent(\"" + RuleDeclareUtil.eventType(mClassName)).append ("\",\"When ").append (propertyName).append ("\",String.valueOf(evaluationResult)").append(",\"").append(currentStepPage.getString(".pyRuleSet")).append("\",\"").append(mPPageClass).append ("\", null, false, null, null, null);\n");

    addCode("}\n");

    // mLocalClassName is non-null here because of the early return above.
    if (mLocalClassName != null) {
      generateLocatePageCode(getDefinition().getProperty("pyPagesAndClasses"), false);
    }

  }

  public void methodFinish()
  {
    RuleDeclareUtil.standardMethodEnd(this);
    generateInit();
    generateDestroy();
  }

  public String getDefinedPrimaryPageClass()
  {
    ClipboardPage stepPage = getDefinition();
    // The primary page class comes from the definition's .pyClassName.
    String thisClassName = stepPage.getString(".pyClassName");
    return thisClassName;
  }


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

  private FirstUseAssembler mFua;
  private String mInsHandle;

  public static final String COPYRIGHT = "Copyright (c) 2003  Example Software Ltd.";
  public static final String VERSION = ModuleVersion.register("$Id: RuleDeclareWhenAssembler.java 0 2019-10-10 14:59:01Z - $"); //$NON-NLS-1$

  private static final LogHelper oLog = new LogHelper(RuleDeclareWhenAssembler.class);

  // Member variables
  private String mPPageClass = null;
  /**
   * This holds the resolved page context class once methodBody has run.
   */
  private String mLocalClassName = null;
  ClipboardPage mContextPage = null;
  ClipboardPage currentStepPage = null;
}
