package com.lanritec.belvarex.generation.internal.stream;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.generation.external.assembly.Assembler;
import com.lanritec.belvarex.generation.external.vtable.DependencyTracker;
import com.lanritec.belvarex.generation.internal.assembly.CodeBufferImpl;
import com.lanritec.belvarex.generation.internal.assembly.FUAHelperImpl;
import com.lanritec.belvarex.generation.internal.library.LibraryRuntime;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.generator.DependentRuleInfo;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.FirstUseAssemblerException;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.JavaGenerator;
import com.lanritec.belvarex.pub.generator.PageDescriptor;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.FUASupport;
import com.lanritec.belvarex.pub.runtime.GeneratedJava;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringMapFactory;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.executionengine.runtime.Aspect;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class StreamBuilderAssembler extends Assembler
  implements JavaGenerator
{
  protected static final LogHelper oLog = new LogHelper(StreamBuilderAssembler.class);
  private static final LogHelper oStreamAssemblyLog = new LogHelper("SectionStreamAssembly");

  private IExecutable mExecutable;
  private ClipboardPage mAssemblyContext = null;
  private String mAssemblyPageName = null;

  private byte mClassCode = -1;

  private IAssemblyStreamSupport mSupportWrapper = null;

  private boolean mBypassJSPCompiler = false;

  private String nonTemplateUniqueHash;
  private static final Set<String> mForceTemplateComponent = new HashSet(Arrays.asList(new String[] { "FlowActionHTML_Simple", "pzModalAction", "pzRDLDetailsPrimarySection", "pzLocalActionImpl", "pyForceTemplateSection" }));

  @Override
  public void methodAbsent(String aMsgDescr)
  {
      if (isJSP())
      {
          addCode("if (true) {\n");
          addCode("\tthrow new UnresolvedAssemblyError(\"").append(StringUtils.escapeIntoJavaString(aMsgDescr)).append("\");\n");
          addCode("}\n");
      }
      else
      {
          addCode("// Unavailable: ").append(aMsgDescr).append('\n');
      }

  }

  private void callPreprocessor()
  {
    IExecutable tools = findExecutable();

    IExecutable context = ((IPRThread)tools.getThread()).retrieveContext();

    // The thread's current context wins over a cached or inherited executable whenever the two
    // differ.
    if (tools != context)
      tools = context;

    // Only reachable when the thread has no context, since a non-null context replaces tools
    // above.
    if (tools == null) {
      throw new PRRuntimeException("Cannot find runtime context when calling preprocessor assembly activity for instance " + 
        getDefinition().getString("pzInsKey"), new Throwable());
    }
    this.mAssemblyPageName = getGlobalUniqueID("GenJava");
    this.mAssemblyContext = tools.createPage("Code-Pega-GeneratedJava", this.mAssemblyPageName);
    this.mAssemblyContext.putObject("pyFUAInstance", this.mSupportWrapper);

    StringMapFactory smFactory = PREngineProvider.getExec().getThreadLocalStringMapFactory();

    StringMap preprocessorKeys = smFactory.acquire();

    preprocessorKeys.putString("pxObjClass", "Rule-Obj-Activity");
    preprocessorKeys.putString("pyClassName", getDefinition().getClassName());
    preprocessorKeys.putString("pyActivityName", "pzAssemblePreprocess");

    LibraryRuntime lr = LibraryRuntime.getInstance();

    PageDescriptor preProcStubPage = createPageDescriptor(null, getDefinition().getClassName(), false, false, false);

    DependencyTracker tracker = getManager().getDependencyTracker();

    Object focusMark = null;
    Boolean bcallthrowUnresolvedAssemblyError = Boolean.valueOf(false);
    try
    {
      focusMark = ((CodeBufferImpl)this.mAssemblerBase.getCodeBuffer()).focusOnSupportAndMarkForSync();
      lr.startTrackingFunctionCallsForThisThread();
      ParameterPage params = new ParameterPage();
      // Passed as the literal strings "true" or "false", which is the form activity parameters
      // take.
      params.putString("IsEditing", isEditing() ? "true" : "false");
      params.putString("pyGenJava", this.mAssemblyPageName);

      // The tracker receives the parameter page before the run so it can report a self dependency
      // afterwards.
      if (tracker != null)
        tracker.inject(params);
      tools.doActivity(preprocessorKeys, getDefinition(), params);
      if (tracker != null)
      {
        DependentRuleInfo dri = tracker.getExecutedSelfDependency();
        if (dri != null) {
          getManager().noteInstanceUsed(preprocessorKeys, dri, createPageDescriptor(null, getDefinition().getClassName(), true, false, false));
        }
      }
    }
    catch (RuleNotFoundException ex)
    {
      // Without the backout, the not-found status raised by doActivity would stay on the step and
      // could be reported as a failure of the caller.
      tools.getThread().getStepStatus().backoutWorst();
      // Recording the miss against the stub page lets the assembly be redone if the activity is
      // later added.
      noteInstanceUsed(preprocessorKeys, preProcStubPage);
      return;
    } catch (Exception e) {
      // The full definition JSON is written only at debug level on the section stream assembly
      // logger.
      oStreamAssemblyLog.debug("Exception occurred, page json for sectionStreamAssembly: " + getDefinition().getJSON(false));
      ClipboardProperty sourceStream = getDefinition().getProperty(".pySourceStream");
      StringBuilder buf = new StringBuilder();
      StringBuilder msg = new StringBuilder();
      SimpleDateFormat logdateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
      Timestamp currenttimestamp = new Timestamp(System.currentTimeMillis());

      msg.append("Problem executing pzAssemblePreprocess for ").append(getDefinition().getString("pzInsKey"));
      buf.append("\n/* <b>Error!</b> Something is wrong in \"Rule\". Check Pega logs for more details.\n")
        .append("\n")
        .append("Rule: ")
        .append(getDefinition().getString("pzInsKey"))
        .append("\nException: ")
        .append(e.toString() + "\n")
        .append("Timestamp: " + logdateformat.format(currenttimestamp) + " */\n");

      // Replaces the whole source stream with an error comment, so the rule shows the failure
      // where its source would be.
      sourceStream.setValue(buf.toString());
      // Remembers where the header ends so the exception text can be dropped and a continue note
      // added for the log line.
      int pos = msg.length();
      msg.append("\n").append(e.toString());
      sourceStream.addMessage(msg.toString());
      bcallthrowUnresolvedAssemblyError = Boolean.valueOf(true);

      msg.setLength(pos);
      msg.append("\nWill attempt to continue assembly...");

      oLog.error(msg, e);
    } finally {
      ((CodeBufferImpl)this.mAssemblerBase.getCodeBuffer()).restoreFocusToSyncMark(focusMark);
      // Set only when the preprocessor failed with something other than RuleNotFoundException; the
      // emitted call then fails the generated stream at run time while assembly itself goes on.
      if (bcallthrowUnresolvedAssemblyError.booleanValue()) {
        addCode("\n/*");
        addCode("Exception in assembling the section code." + 
          "Trying to invalidate its assembly.*/\n");
        addCode("com.lanritec.belvarex.priv.FUAUtil.throwUnresolvedAssemblyError(\"");
        addCode("Exception in : " + getDefinition().getString("pzInsKey"));
        addCode("\",this);\n");
      }
      lr.pauseTrackingFunctionCallsForThisThread();

      // The GenJava page exists only for the preprocessor run; it is always removed, even on
      // failure, so the thread's clipboard does not keep one page per assembly.
      this.mAssemblyContext.removeFromClipboard();
      this.mAssemblyContext = null;
    }

    // With no tracker, the dependency is recorded by hand, keyed on the unqualified activity
    // version's inskey, update time and ruleset, so a change to that activity invalidates this
    // assembly.
    if (tracker == null) {
      GeneratedJava genCode;
      FUASupport activity;
      try
      {
        genCode = tools.getImplementation(preprocessorKeys, Aspect.Action.name());
        activity = (FUASupport)genCode;
      } catch (FirstUseAssemblerException ex) {
        throw new PRRuntimeException(ex);
      }

      RuleTraceInfo activityInfo = activity.getTraceInfoForUnqualifiedVersion();

      // Called before the null check so the reusable generated activity is handed back even when
      // the check throws.
      PREngineProvider.getGen().resetFUAReusableInUse((IPRThread)tools.getThread(), genCode);
      if (activityInfo == null)
      {
        throw new PRRuntimeException("Could not find an unqualified version of the preprocessor assembly activity when assembling instance " + 
          getDefinition().getString("pzInsKey"));
      }

      preprocessorKeys.putString("pzInsKey", activityInfo.getInsKey());
      String updateDateTime = activityInfo.getUpdateDateTime();
      if (updateDateTime != null) {
        preprocessorKeys.putString("pxUpdateDateTime", updateDateTime);
      }

      preprocessorKeys.putString("pyRuleSetVersion", activityInfo.getRuleSetVersion());
      preprocessorKeys.putString("pyRuleSet", activityInfo.getRuleSetName());

      noteInstanceUsed(preprocessorKeys, preProcStubPage);

      // The map is released only on this branch; when a tracker exists it is not handed back to
      // the factory.
      smFactory.release(preprocessorKeys);
    }
  }

  /**
   * Returns this assembler's executable, else the first one set on an enclosing chain of
   * StreamBuilderAssemblers; once the chain reaches a caller of another type, or none, falls back
   * to the context of the current thread.
   */
  private IExecutable findExecutable()
  {
    if (this.mExecutable != null)
    {
      return this.mExecutable;
    }

    FirstUseAssembler assembler = this;
    do
    {
      assembler = assembler.getCaller();

      if ((assembler == null) || (!(assembler instanceof StreamBuilderAssembler)))
      {
        IPRThread thread = (IPRThread)ThreadContainer.get();

        return thread.retrieveContext();
      }
      StreamBuilderAssembler streamBuilder = (StreamBuilderAssembler)assembler;
      if (streamBuilder.mExecutable == null)
        continue;
      return streamBuilder.mExecutable;
    }

    while (true);
  }

  /**
   * Emits the section's templating setup at the head of the method body and returns whether a
   * non-template component was begun, which templateBody_end must close.
   */
  private boolean templateBody_init(String hasNonTemplateMethod)
  {
    String sectionName = getDefinition().getString("pyStreamName");
    if (isSectionOnly() && isJSP()) {
      this.nonTemplateUniqueHash = getAssemblySupport().getUIAssembly().getStreamUniqueID();
      // Assigns the hash at run time so pushSection and saveValue below use the same value.
      addCode("pxUniqueStreamHash = \"" + generateUniqueHash() + "\";\n");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().pushSection(\"" + sectionName + "\",pxUniqueStreamHash);");
      addCode("pxIsNonTemplateStream = " + hasNonTemplateMethod + "();\n");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PX_UNIQUE_STREAMHASH, pxUniqueStreamHash);\n");
      // When the runtime context tree refuses the section, the section is popped again before the
      // early return so push and pop stay matched.
      addCode("if (!pzAuto.getUIComponentRuntime().getRuntimeContextTree().canProcessSection(pxIsNonTemplateStream, " + (isSectionNonAuto() || isAdvanceParameterSection()) + ", " + this.nonTemplateUniqueHash + "," + isAdvanceParameterSection() + ")) {\n");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();");
      addCode("\t return;\n");
      addCode("}\n");
      // The templating status is captured only once, on the first pass, so nested calls do not
      // overwrite the value to restore.
      addCode("if(previousTemplatingStatus == '\\0'){\n");
      addCode("\tpreviousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();\n");
      addCode("}");
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().saveValue(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.PX_IS_NONTEMPLATE_STREAM, String.valueOf(pxIsNonTemplateStream));\n");
    }
    else if (isNonTemplateStream()) {
      addCode("if(previousTemplatingStatus == '\\0'){\n");
      addCode("\tpreviousTemplatingStatus = pzAuto.getUIComponentRuntime().getTemplatingUIStatus();\n");
      addCode("}");
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(com.lanritec.belvarex.priv.runtime.IUIComponentRuntime.TEMPLATE_STATUS_NO);\n");
    }
    boolean nonTemplateBegin = false;
    if (isSectionOnly() && isJSP()) {
      if (isSectionNonAuto()) {
        getAssemblySupport().getUIAssembly().emitNonTemplateMarker();
        addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + this.nonTemplateUniqueHash + ");\n");
        nonTemplateBegin = true;
      }
      if (isSectionTemplateEnable())
      {
        addCode("if (pzAuto.getUIComponentRuntime().isHarnessTemplatized() && !\"true\".equals(tools.getParamValue(\"bRenderFlowActionAsNonTemplate\"))) {\n");
        addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(com.lanritec.belvarex.priv.runtime.IUIComponentRuntime.TEMPLATE_STATUS_YES);\n");
        addCode("}\n");
      }
    }
    else if (isSectionOnly() && !isJSP()) {
      getAssemblySupport().getUIAssembly().emitNonTemplateMarker();
      this.nonTemplateUniqueHash = getAssemblySupport().getUIAssembly().getStreamUniqueID();
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().beginNonTemplateComponent(" + this.nonTemplateUniqueHash + ");\n");
      nonTemplateBegin = true;
    }
    return nonTemplateBegin;
  }

  /**
   * Must mirror templateBody_init: closes the component begun there, pops the section, and
   * restores the templating status saved at entry.
   */
  private void templateBody_end(String hasNonTemplateMethod, boolean nonTemplateBegin)
  {
    if (nonTemplateBegin) {
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().endNonTemplateComponent();\n");
    }
    if (isSectionOnly() && isJSP()) {
      addCode("pzAuto.getUIComponentRuntime().getRuntimeContextTree().popSection();\n");
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);\n");
    }
    else if (isNonTemplateStream()) {
      addCode("pzAuto.getUIComponentRuntime().resetTemplatingUIStatus(previousTemplatingStatus);\n");
    }
    // The hasNonTemplate method is emitted into the support section, because its value is known
    // only after the whole body has been assembled.
    focusOnSupport();
    if (isSectionOnly() && isJSP()) {
      addCode("private boolean " + hasNonTemplateMethod + "() {");
      addCode("\t return " + getAssemblySupport().getUIAssembly().hasNonTemplateComponent() + ";");
      addCode("}");
    }
    restoreFocus();
  }

  /**
   * Emits the run-time body of a stream: each piece of stream state is saved before the try,
   * replaced, and restored in the finally in reverse order, so nested streams leave their caller
   * as it was.
   */
  @Override
  public void methodBody(int aCircumstanceCount)
  {
    String strObjectClass = getDefinition().getClassName();
    // The support wrapper must exist before templateBody_init and callPreprocessor, which read it
    // and put it on the GenJava page.
    this.mSupportWrapper = AssemblyStreamSupportFactory.getComponentAssembly(strObjectClass, this);
    this.mSupportWrapper.getUIAssembly().setStreamHash(generateUniqueHash());
    String hasNonTemplateMethodName = getUniqueID("hasNonTemplateMethod");
    boolean nonTemplateBegin = templateBody_init(hasNonTemplateMethodName);

    callPreprocessor();

    // Read only after the preprocessor has run, since the activity may change what the wrapper
    // needs.
    this.mBypassJSPCompiler = (!this.mSupportWrapper.isJSPCompilerNeeded());

    if (isEditing())
    {
      PageDescriptor stepPage = getPageDescriptor(null, false);

      pushStepPage(null, stepPage.getClassName(), false, false);
    }

    if (isEditing())
    {
      getDefinition().getProperty("pzHasModeLiteral").setValue(false);
    }

    flushStream();

    addCode("/*\n");
    addCode(" * Begin ").append(getDefinition().getString("pzInsKey")).append("\n");
    addCode(" * Set up context.\n");
    addCode(" */\n");

    String currentKey = getDefinition().getString("pzInsKey");
    String prevHandleVar = getUniqueID("prevRuleKey");

    // The caller's rule key is kept in a uniquely named local so nested sections in the same
    // generated method do not clash.
    addCode("final String ").append(prevHandleVar).append(" = pz_CurrentRuleKey;\n");

    addCode("pz_CurrentRuleKey = \"").append(currentKey).append("\";");

    String prevClassVar = getUniqueID("prevClass");

    if (isJSP()) {
      addCode("final String ").append(prevClassVar).append(" = mStreamResponse.getJspBaseClass();\n");
      addCode("mStreamResponse.setJspBaseClass(\"").append(getEffectiveDefiningClass().getName()).append("\");\n");
    }

    String lightweightPropertyMapVar = null;
    String prevPropDefsVar = null;

    if (isJSP()) {
      lightweightPropertyMapVar = getUniqueID("oPropDefinitions");
      prevPropDefsVar = getUniqueID("prevPropDefs");
      addCode("final Map ").append(prevPropDefsVar).append(" = mStreamResponse.getPropertyDefinitions();\n");
      addCode("mStreamResponse.setPropertyDefinitions(").append(lightweightPropertyMapVar).append(");\n");

    }

    String streamPropertyMapVar = null;

    streamPropertyMapVar = getUniqueID("oStreamProperties");

    // The parent's stream properties are captured once; an absent map becomes an empty map so
    // later reads need no null check.
    addCode("if (mParentStreamProperties == null) {\n");
    addCode("mParentStreamProperties = pega.getStreamProperties();\n");
    addCode("\tif (mParentStreamProperties == null) {\n");
    addCode("\t\tmParentStreamProperties = Collections.EMPTY_MAP;\n");
    addCode("\t}\n");
    addCode("}\n");

    addCode("pega.setStreamProperties(").append(streamPropertyMapVar).append(");\n");

    String wasShowMeInsertVar = null;
    String wasShowMePropertyVar = null;
    String wasShowMeDeclarativeVar = null;

    // Show-me is turned off only for these class codes and restored in the finally from the saved
    // flags.
    if ((this.mClassCode == 6) || (this.mClassCode == 4) || (this.mClassCode == 5))
    {
      wasShowMeInsertVar = getUniqueID("wasShowMeInsertEnabled");
      wasShowMePropertyVar = getUniqueID("wasShowMePropertyEnabled");
      wasShowMeDeclarativeVar = getUniqueID("wasShowMeDeclarativeEnabled");

      addCode("/* Disable show-me because we are including a Rule-Obj-XML. */\n");
      addCode("final boolean ").append(wasShowMeInsertVar).append(" = pega.enableShowMeInsert(false);\n");
      addCode("final boolean ").append(wasShowMePropertyVar).append(" = pega.enableShowMeProperty(false);\n");
      addCode("final boolean ").append(wasShowMeDeclarativeVar).append(" = pega.enableShowMeDeclarative(false);\n");
    }

    // A null result means input was left unchanged and nothing needs restoring.
    String prevAllowInputVar = addCodeToAdjustInput();

    addCode("try {\n");

    addCode("\tif(((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)pega).streamProlog(").append(getManager().getTraceInfoIDForKey(getDefinition().getString("pzInsKey"))).append(")) {\n");

    addCode("if (!pzDispatchToInvokedMethod()) {\n");

    FUAHelperImpl.getInstance().checkAndCopyPagesAndClasses(getDefinition(), "pyPageTable");

    if (isHTMLControl())
    {
      generateControl();
    }
    else
    {
      generateMethodForJsp(isJSP());
    }

    addCode("}\n");
    addCode("}\n");

    if (isJSP()) {
      // Only JSP streams catch here; the section is aborted before the error is logged and
      // rethrown wrapped.
      addCode("} catch (Throwable thr) {\n");
      if (isSectionOnly() && isJSP()) {
        addCode("\tpzSection.abortComponent();\n");
      }
      addCode("\toLog.error(pzAuto.getException().getSectionMsg() , thr);\n");
      addCode("\tthrow new PRRuntimeException(pzAuto.getException().getSectionMsg()+\" : \" + thr.getMessage(), thr);\n");
    }

    addCode("} finally { \n");

    if (prevAllowInputVar != null)
    {
      addCode("tools.setInput(").append(prevAllowInputVar).append(");\n");
    }

    if (wasShowMeInsertVar != null)
    {
      addCode("pega.enableShowMeInsert(").append(wasShowMeInsertVar).append(");\n");
      addCode("pega.enableShowMeProperty(").append(wasShowMePropertyVar).append(");\n");
      addCode("pega.enableShowMeDeclarative(").append(wasShowMeDeclarativeVar).append(");\n");
    }

    if (isJSP()) {
      dumpLightweightPropertyInfo(lightweightPropertyMapVar);

      addCode("\tmStreamResponse.setPropertyDefinitions(").append(prevPropDefsVar).append(");\n");

    }

    dumpStreamPropertyInfo(streamPropertyMapVar);

    if (isJSP()) {
      addCode("\tmStreamResponse.setJspBaseClass(").append(prevClassVar).append(");\n");
    }
    addCode("\tpz_CurrentRuleKey = ").append(prevHandleVar).append(";\n");

    flushStream();

    // Emitted after the finally has closed, so the epilog runs only when the stream completes
    // normally; the second argument is "true" for non-primary streams.
    addCode("\t((com.lanritec.belvarex.priv.runtime.PegaStreamAPI)pega).streamEpilog(").append(getManager().getTraceInfoIDForKey(getDefinition().getString("pzInsKey"))).append(",").append(isPrimary() ? "false" : "true").append(");\n");

    if (isRuntime()) {
      generateDataAccessAuditing();
    }

    templateBody_end(hasNonTemplateMethodName, nonTemplateBegin);

    addCode("}\n");

    addCode("/* end ").append(getDefinition().getString("pzInsKey")).append(" */\n");

    if (isEditing())
      popStepPage();
  }

  /**
   * True only for the section names in mForceTemplateComponent.
   */
  private boolean isSectionTemplateEnable()
  {
    String sectionName = getDefinition().getString("pyStreamName");
    if (mForceTemplateComponent.contains(sectionName)) {
      return true;
    }
    return false;
  }

  /**
   * True for Rule-Obj-Corr and any class that has it among its ancestors.
   */
  private boolean isNonTemplateStream()
  {
    return ("Rule-Obj-Corr".equals(getEffectiveDefiningClass().getName())) || 
      (PREngineProvider.getData().getClass(getEffectiveDefiningClass().getName()).getAllAncestorClasses().contains("Rule-Obj-Corr"));
  }

  /**
   * JSP rules pass the rule type to the handler as an extra argument; other types use the
   * four-argument call.
   */
  private void checkForJavaCodeInjection(String javaSource)
  {
    String createdRuleSetVersion = getDefinition().getString("pxCreatedInPRPCVersion");
    String appliesToClass = getDefinition().getString("pyClassName");
    String ruleName = getDefinition().getString("pxObjClass") + "." + getDefinition().getString("pyStreamName");
    String ruleType = getDefinition().getString("pxObjClass");

    if ("Rule-Obj-JSP".equals(ruleType))
      PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaSource, createdRuleSetVersion, appliesToClass, ruleName, ruleType);
    else
      PREngineProvider.getSession().getJavaInjectionHandler().checkForJavaCodeInjection(javaSource, createdRuleSetVersion, appliesToClass, ruleName);
  }
}
