package com.lanritec.belvarex.session.internal.mgmt;

import com.lanritec.ibm.icu.math.BigDecimal;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.IRuleSourceGenerator;
import com.lanritec.belvarex.generation.external.vtable.RuleContainer;
import com.lanritec.belvarex.monitor.eventlogger.MapSerializer;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.util.IntegerPool;
import com.lanritec.belvarex.pub.PRRuntimeError;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.PRStringFormat;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.ProcessingStatus;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.generator.DeclarativeReference;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.runtime.ActivityTerminateException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.RuleGenerationException;
import com.lanritec.belvarex.pub.runtime.WebAllowable;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.feature.Feature;
import com.lanritec.platform.clipboard.property.Page;
import com.lanritec.platform.codegeneration.pipeline.AssemblyPipelineException;
import com.lanritec.platform.codegeneration.pipeline.AssemblyResult;
import com.lanritec.platform.executionengine.runtime.Aspect;
import com.lanritec.platform.executionengine.runtime.RuleDispatcher;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKey;
import com.lanritec.platform.executionengine.vtable.key.VirtualRuleKeyFactory;
import com.lanritec.platform.modules.PRModulesProvider;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

// ----------------------------------------------------------------------------
// Class Executable
// ----------------------------------------------------------------------------
/**
 * Implements a 'scripting enabled' stack for generated Java.
 */
public class Executable implements IExecutable, MapSerializer, com.lanritec.platform.executionengine.runtime.Runtime {

  /*
   * Logging initializer
   */
  protected static final LogHelper oLog = new LogHelper(Executable.class);

  /*
   * Logger for assembler fallback, for supportability.
   */
  private static final LogHelper oLogAssemblyFallback = new LogHelper("AssemblyFallback");

  /**
   * The encapsulating thread.
   */
  protected final IPRThread mThread;

  /**
   * The stack.
   */
  protected PRStackFrameImpl mTopOfStack;

  /**
   * If you set this to a non null value, this exception will be thrown in place of creating a new exception each time.
   */
  private static ActivityTerminateException gTerminateActivitySingleton;

  /** Whether generated methods load locate pages. */
  private static final boolean useLocatePages;

  @Override
  public void putParamValue(String aName, Object aValue)
  {
    getParameterPage().putObject(aName, aValue);
  }

  /**
   * Puts a clipboard property on the activity parameter page, under a given name.
   * @param aName The parameter name.
   * @param aValue A clipboard property.
   */
  @Override
  public void putParamValue(String aName, ClipboardProperty aValue)
  {
    StringMap parmPg = mTopOfStack.getParameterPage();
    parmPg.put(aName, aValue);
  }

  @Override
  public BigDecimal getParamAsBigDecimal(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsBigDecimal(aType, aName);
  }

  @Override
  public boolean getParamAsBoolean(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsBoolean(aType, aName);
  }

  @Override
  public Date getParamAsDate(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsDate(aType, aName);
  }

  @Override
  public double getParamAsDouble(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsDouble(aType, aName);
  }

  @Override
  public int getParamAsInteger(char aType, String aName)
  {
    ParameterPage paramPage = (ParameterPage) mTopOfStack.getParameterPage();
    return paramPage.getAsInteger(aType, aName);
  }

  /**
   * The typed putParamValue overloads keep an existing parameter's representation: a clipboard
   * property is set in place, an existing String or an absent name gets the Pega string form built
   * from aType, and any other existing object is replaced by the typed Java value.
   */
  @Override
  public void putParamValue(String aName, char aType, BigDecimal aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, aValue);
    }
    else
    {
      sm.putString(aName, PRStringFormat.bigDecimalToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, boolean aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, (aValue ? Boolean.TRUE : Boolean.FALSE));
    }
    else
    {
      sm.putString(aName, PRStringFormat.booleanToPega(aType, aValue));
    }
  }

  /**
   * Unboxes aValue, so a null Boolean throws NullPointerException; the same holds for the Double
   * and Integer overloads.
   */
  @Override
  public void putParamValue(String aName, char aType, Boolean aValue)
  {
    putParamValue(aName, aType, aValue.booleanValue());
  }

  @Override
  public void putParamValue(String aName, char aType, Date aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, aValue);
    }
    else
    {
      sm.putString(aName, PRStringFormat.dateToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, double aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, new Double(aValue));
    }
    else
    {
      sm.putString(aName, PRStringFormat.doubleToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, Double aValue)
  {
    putParamValue(aName, aType, aValue.doubleValue());
  }

  @Override
  public void putParamValue(String aName, char aType, int aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else if (parm instanceof String)
    {
      sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
    }
    else if (parm != null)
    {
      sm.put(aName, IntegerPool.get(aValue));
    }
    else
    {
      sm.putString(aName, PRStringFormat.intToPega(aType, aValue));
    }
  }

  @Override
  public void putParamValue(String aName, char aType, Integer aValue)
  {
    putParamValue(aName, aType, aValue.intValue());
  }

  @Override
  public void putParamValue(String aName, char aType, Object aValue)
  {
    getParameterPage().putObject(aName, aValue);
  }

  /**
   * Strings need no conversion, so any non-property entry, or none, is simply replaced.
   */
  @Override
  public void putParamValue(String aName, char aType, String aValue)
  {
    StringMap sm = mTopOfStack.getParameterPage();
    Object parm = sm.get(aName);
    if (parm instanceof ClipboardProperty)
    {
      ((ClipboardProperty)parm).setValue(aValue);
    }
    else
    {
      sm.putString(aName, aValue);
    }
  }

  /*==============================================================
    getActivityStatus, getStepStatus -- PRStackFrame passthrus
    ==============================================================*/

  /**
   * Gets the current activity's processing status.
   */
  @Override
  public ProcessingStatus getActivityStatus() {
    // Walks down the stack to the first frame whose status object differs from the top frame's,
    // treating that as the enclosing activity's status. Returns null when every lower frame shares
    // the top's status or there is no lower frame.
    ProcessingStatus stepStatus = mTopOfStack.getStatus();
    PRStackFrame prev = mTopOfStack.getPrevious();
    while (prev != null) {
      if (prev.getStatus() != stepStatus) {
        return prev.getStatus();
      }
      prev = prev.getPrevious();
    }
    return null;
  }

  /**
   * Gets the current step's processing status.
   */
  @Override
  public ProcessingStatus getStepStatus() {
    return mTopOfStack.getStatus();
  }

  @Override
  public void checkJavaGeneration() {
    generateOrCompileSource(false);
  }

  @Override
  public String getJavaSource() {
    return generateOrCompileSource(true);
  }

  /**
   * Tries the IL assembly pipeline first when it can handle the rule type and its aspects, and
   * falls back to the legacy generator otherwise or when the IL attempt throws. With generateOnly
   * true the source is returned; with false the rule is compiled and null is returned. Pipeline
   * and first-use assembly failures are logged, not thrown, so the caller then receives null.
   */
  private String generateOrCompileSource(boolean generateOnly) {
    String code = null;
    try {
      AssemblyPipelineException ilPipelineException = null;
      String objClass = IRuleSourceGenerator.getObjClass(getStepPage());
      ClassDefinition objClassDef = getDatabase().getClassDef(objClass);
      List<String> aspects = PREngineProvider.getGen().getAspectsForClass(mThread, objClassDef);
      Page page = PRModulesProvider.get().getClipboard()
          .getLegacyPageAdapterFactory()
          .acquirePageUsingLegacyPage(getStepPage(), false, false, Feature.MESSAGES, Feature.ERROR_REPORTING);
      boolean canILHandleRuleTypeAndAspect = PRModulesProvider.get().getCoreAssemblers()
          .canILHandleRuleTypeAndAspect(aspects, page, false);

      // The IL path is vetoed for decision tables while the IL-based decision table switch is
      // disabled, so those rules always take the legacy generator below.
      if (isILBasedDecisionTableDisabled() && "Rule-Declare-DecisionTable".equals(getStepPage().getString("pxObjClass"))) {
        canILHandleRuleTypeAndAspect = false;
      }

      if (canILHandleRuleTypeAndAspect) {
        try {
          IRuleSourceGenerator generator = PRModulesProvider.get().getCoreAssemblers().getRuleSourceGeneratorForIL(PRModulesProvider.get()
              .getCodeGeneration().getFixedPipelines(), PREngineProvider.getGenForModules(), this);
          if (generateOnly) {
            return generator.generate(page, aspects).getCode();
          } else {
            AssemblyResult assemblyResult = generator.compile(page, aspects);
            updateDeclarativeReferences(getStepPage(), assemblyResult);
            // After an IL compile, each decision table column's data type is copied from the
            // assembled page back onto the rule page, so the rule records the types the assembler
            // resolved.
            if ("Rule-Declare-DecisionTable".equals(getStepPage().getString("pxObjClass"))) {
              com.lanritec.platform.clipboard.property.List<Page> columns = page.getPageList("pyColumns");
              // Clipboard page lists are 1-based, so the loop runs from 1 through size inclusive;
              // the IL list is read at the same index.
              for (int i = 1; i <= getStepPage().getProperty(".pyColumns").size(); i++) {
                ClipboardProperty propType = getStepPage().getProperty(".pyColumns(" + i + ").pyColumnDataType");
                String columnDataType = (String) columns.get(i).getScalarValue("pyColumnDataType");
                // a non-range column on the same property as a preceding range column takes that column's data type
                if (i > 1) {
                  Page curr = columns.get(i);
                  Page prev = columns.get(i - 1);
                  if (curr.getScalarValue("pyProperty").equals(prev.getScalarValue("pyProperty")) && "false"
                      .equals(curr.getScalarValue("pyUseRange")) && "true".equals(prev.getScalarValue("pyUseRange"))) {
                    columnDataType = (String) prev.getScalarValue("pyColumnDataType");
                  }
                }
                propType.setValue(columnDataType);
              }
            }
          }
          // A successful IL compile returns here, so the legacy generator never runs for it.
          return null;
        } catch (AssemblyPipelineException ape) {
          ilPipelineException = ape;
        } catch (Throwable t) {
          oLog.error(String.format("Failed to generate/compile pzInsKey = %s due to: %s", getStepPage().getString("pzInsKey"), t.getMessage()), t);
        }
      }
      IRuleSourceGenerator generator = PREngineProvider.getGen().getRuleSourceGenerator(this, useLocatePages);
      if (generateOnly) {
        code = generator.generate(page, aspects).getCode();
      } else {
        generator.compile(page, aspects);
      }
      // Only logged when IL actually failed with a pipeline exception; a rule IL cannot handle
      // falls back silently.
      if (ilPipelineException != null && oLogAssemblyFallback.isDebugEnabled()) {
        oLogAssemblyFallback.debug(String.format("IL generation/compilation failed, but legacy generation/compilation succeeded for pzInsKey = %s, exception = %s", getStepPage().getString("pzInsKey"), ilPipelineException.getMessage()), ilPipelineException);
      }
      return code;
    } catch (AssemblyPipelineException | FirstUseAssemblerException e) {
      oLog.error(String.format("Failed to generate/compile pzInsKey = %s due to: %s", getStepPage().getString("pzInsKey"), e.getMessage()), e);
    }
    return code;
  }
  /**
   * Rebuilds pyWhenChange from the assembly result: the list is cleared first, then each non-null
   * reference is added once, with duplicates skipped by designation match. A null result leaves
   * the existing list untouched.
   */
  private void updateDeclarativeReferences(ClipboardPage aRule, AssemblyResult assemblyResult) {
    if (assemblyResult == null) {
      return;
    }
    ClipboardProperty whenChangePage = aRule.getProperty("pyWhenChange");
    whenChangePage.clearValue();
    Iterator declIter = assemblyResult.getWhenChanges().iterator();
    while (declIter.hasNext()) {
      DeclarativeReference declRef = (DeclarativeReference) declIter.next();
      if (declRef == null) {
        continue;
      }
      boolean match = false;
      Iterator whenChangeIter = whenChangePage.iterator();
      while (whenChangeIter.hasNext()) {
        ClipboardPage whenChangeElement = ((ClipboardProperty) whenChangeIter.next()).getPageValue();
        if (DeclarativeReference.designationsMatch(whenChangeElement, declRef)) {
          match = true;
          break;
        }
      }
      if (!match) {
        ClipboardPage whenChangeEmbed = createPage("Embed-ChangeDesignation", "");
        whenChangeEmbed.putString("pyDesignatedClassPath", declRef.mDesignatedClassPath);
        whenChangeEmbed.putString("pyDesignatedProperty", declRef.mDesignatedProperty);
        whenChangeEmbed.putString("pyDesignatedClass", declRef.mDesignatedClass);
        whenChangeEmbed.putString("pyUnmodifiedPath", declRef.mUnmodifiedPath);
        // The boolean is stored as the string "true" or "false".
        whenChangeEmbed.putString("pyAddPageContext", Boolean.toString(declRef.mUsesContext));
        whenChangePage.add(whenChangeEmbed);
        if (oLog.isDebugEnabled()) {
          oLog.debug("updateDeclarativeReferences, added:" + declRef);
        }
      }
    }
  }

  @Override
  @Deprecated
  public GeneratedJava getImplementation(StringMap aKeys)
      throws FirstUseAssemblerException
  {
    return getImplementation(aKeys, null);
  }

  @Override
  @Deprecated
  public GeneratedJava getImplementation(StringMap aKeys, String aAspect)
      throws FirstUseAssemblerException
  {
    // Without an explicit aspect, a class with exactly one aspect uses it, several aspects are an
    // error, and none leaves the aspect null.
    if (aAspect == null)
    {
      String pxObjClass = aKeys.getString("pxObjClass");
      List<String> aspects = PREngineProvider.getGen()
          .getAspectsForClass(getThread(), PREngineProvider.getData().getClass(pxObjClass));
      if (aspects.size() == 1)
      {
        aAspect = aspects.get(0);
      }
      else if (aspects.size() > 1)
      {
        throw new FirstUseAssemblerException("Ambiguous default aspect reference for class "
            + PREngineProvider.getData().getClass(pxObjClass).getName()
            + ", multiple aspects defined: " + aspects.toString());
      }
    }
    if (PREngineProvider.getGen().noFUA())
    {
      return PREngineProvider.getGen().getImplementationInstance(this, aKeys, aAspect);
    }
    GeneratedJava impl = PREngineProvider.getGen().get(this, aKeys, aAspect);
    // A rule container hands out a borrowed instance bound to this executable rather than the
    // container itself.
    return (impl instanceof RuleContainer ? ((RuleContainer) impl).borrowInstance(this) : impl);
  }

  /**
   * Forces termination of the current activity by throwing an ActivityTerminateException.
   */
  @Override
  public void terminateActivity()
  {
    // The shared exception is reused only on single-threaded requestors; multi-threaded requestors
    // always get a fresh exception, which is logged with its stack trace.
    if (gTerminateActivitySingleton != null && !mThread.getRequestor().isMultiThreadRequestor())
    {
      throw gTerminateActivitySingleton;
    }
    ActivityTerminateException atEx = new ActivityTerminateException();
    oLog.warn("ActivityTerminateException thrown", atEx);
    throw atEx;
  }

  /**
   * Evaluate a conditional.
   *
   * @param aKeys  A stringmap containing the keys of the conditional. Rule-Obj-When is used when no class is given.
   *
   * @return       (boolean) -- the result of the conditional
   */
  public boolean evaluateWhen(StringMap aKeys, boolean aEnableLogging)
  {
    String whenClass = aKeys.getString("pxObjClass");
    // A missing or empty class defaults to Rule-Obj-When, and the default is written back into
    // aKeys, so the caller's map is changed.
    if ((whenClass == null) || (whenClass.length() == 0))
    {
      whenClass = "Rule-Obj-When";
      aKeys.putString("pxObjClass", whenClass);
    }
    ClassDefinition whenClassDef = getDatabase().getClassDef(whenClass);
    if (whenClassDef == null)
    {
      // Attempted call to undefined class
      throw new IndeterminateConditionalException(StringUtils.concat(0,
        "Database-BadClassDef\t", whenClass));
    }
    // For classes using inheritance, the first key property is skipped, so it need not be
    // supplied; every remaining key must be non-empty or the conditional is indeterminate.
    for (int keyIdx = (whenClassDef.usesInheritance() ? 1 : 0); keyIdx < whenClassDef.getKeyPropertyList().size();
         keyIdx++)
    {
      String key = (String) whenClassDef.getKeyPropertyList().get(keyIdx);
      String val = aKeys.getString(key);

      if ((val == null) || (val.length() == 0))
      {
        oLog.error("Rule key property " + key + " is missing when trying to evaluate a conditional of class "
          + whenClassDef.getName());
        throw new IndeterminateConditionalException("Executable.evaluateWhen-NameMissing");
      }
    }
    RuleDispatcher dispatch  = PRModulesProvider.get().getExecutionEngine().getRuleDispatcher();
    VirtualRuleKeyFactory keyFactory = PRModulesProvider.get().getExecutionEngine().getVirtualRuleKeyFactory();
    VirtualRuleKey vrk = keyFactory.acquire(aKeys);
    try {
      return (Boolean)dispatch.invoke(
        this
        , vrk
        , getStepPage()
        , getParameterPage()
        , Aspect.When
        , RuleDispatcher.StackBehavior.NONE
        , aKeys.getString("pyClassName")
      );
    } finally {
      keyFactory.release(vrk);
    }
  }

  /**
   * Pushes a frame, asks the generated activity or stream whether it may be run from the web, then
   * hands the instance back to its container or clears its in-use mark. Borrowed instances are
   * returned only on success.
   */
  public boolean isAllowedInWeb(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam) {
    boolean isAllowed = true;
    String activityClass = aKeys.getString("pxObjClass");
    String ruleName = "";
    // Any class other than Rule-Obj-Activity is treated as a stream and keyed by pyStreamName.
    if (activityClass.equalsIgnoreCase("Rule-Obj-Activity")) {
      ruleName = aKeys.getString("pyActivityName");
    } else {
      ruleName = aKeys.getString("pyStreamName");
    }
    IExecutable context = null;
    PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.IS_ALLOWED_IN_WEB, activityClass, ruleName);
    try {
      String aspect = activityClass.equalsIgnoreCase("Rule-Obj-Activity") ? "Action" : "Stream";
      context = activityClass.equalsIgnoreCase("Rule-Obj-Activity") ? new Executable(this) : new StreamBuilderTools(this);
      GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, aspect);
      WebAllowable generatedRule;
      if (genCode instanceof RuleContainer) {
        generatedRule = (WebAllowable) ((RuleContainer) genCode).borrowInstance(context);
      } else {
        generatedRule = (WebAllowable) genCode;
      }
      isAllowed = generatedRule.isAllowedInWeb();
      if (genCode instanceof RuleContainer) {
        ((RuleContainer) genCode).returnInstance(generatedRule);
      } else {
        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
      }
    } catch (com.lanritec.belvarex.pub.generator.FirstUseAssemblerException aErr) {
      oLog.error("FirstUseAssemblerException", aErr);
      throw new PRRuntimeError(aErr);
    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (RuleGenerationException rge) {
      throw rge;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception aErr) {
      oLog.error("Exception", aErr);
      throw new PRRuntimeError(aErr);
    } finally {
      // The child context is popped before the pushed frame, unwinding in reverse order of
      // creation.
      if (context != null) {
        context.pop();
      }
      popStackFrame(stackFrame, false);
    }
    return isAllowed;
  }

  /**
   * Same push, borrow, return and pop sequence as isAllowedInWeb, but always for an activity's
   * Action aspect, returning the class its definition applies to. An empty string is returned only
   * if no value is assigned.
   */
  public String getDefinitionAppliesToClass(StringMap aKeys, ClipboardPage aNewPrimaryPage, ParameterPage aNewParam){
    String activityDefinitionClass = "";
    String activityClass = aKeys.getString("pxObjClass");
    String activityName = aKeys.getString("pyActivityName");
    IExecutable context = null;
    PRStackFrame stackFrame = pushStackFrame(aNewParam, aNewPrimaryPage, true, true, PRStackFrame.Type.GET_DEF_APPLIES_TO_CLASS, activityClass, activityName);
    try {
      context = new Executable(this);
      GeneratedJava genCode = PREngineProvider.getGen().get(context, aKeys, "Action");
      FUASupport thisActivity;
      if (genCode instanceof RuleContainer) {
        thisActivity = (FUASupport) ((RuleContainer) genCode).borrowInstance(context);
      } else {
        thisActivity = (FUASupport) genCode;
      }
      activityDefinitionClass = thisActivity.getDefinitionAppliesToClass();
      if (genCode instanceof RuleContainer) {
        ((RuleContainer) genCode).returnInstance((GeneratedJava) thisActivity);
      } else {
        PREngineProvider.getGen().resetFUAReusableInUse(mThread, genCode);
      }
    } catch (com.lanritec.belvarex.pub.generator.FirstUseAssemblerException aErr) {
      oLog.error("FirstUseAssemblerException", aErr);
      throw new PRRuntimeError(aErr);
    } catch (ActivityTerminateException ate) {
      throw ate;
    } catch (RuleGenerationException rge) {
      throw rge;
    } catch (RuntimeException re) {
      throw re;
    } catch (Exception aErr) {
      oLog.error("Exception", aErr);
      throw new PRRuntimeError(aErr);
    } finally {
      if (context != null) {
        context.pop();
      }
      popStackFrame(stackFrame, false);
    }
    return activityDefinitionClass;
  }

  /**
   * Return true if the given activity is one of the assembly preprocessing activities.
   *
   * @param activityName considered activity
   * @return the value
   */
  private boolean isPreprocessorActivity(String activityName)
  {
    return "pzAssemblePreprocess".equals(activityName) || "doFUAssembly".equals(activityName);
  }
}
