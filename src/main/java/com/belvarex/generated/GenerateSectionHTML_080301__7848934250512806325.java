/*
 * Generates the output for one UI section: either markup with embedded scriptlets or a Java method
 * body, plus support methods that are registered with a code assembler. The main method takes a
 * PublicAPI from the current thread and writes a preamble into a StringBuffer. It then fills in
 * the section body through two calls to a helper, which are linked at run time through a bootstrap
 * method handle. Finally it joins grid markup, an opening condition, the section and any control
 * markup. Buffers and flags pass between this code, the helpers and other calls through the
 * parameter page. The linked call sites and the bootstrap handle are cached per slot in
 * CallSiteLinkage.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.generator.IAssemblyStreamSupport;
import com.lanritec.belvarex.pub.generator.IGeneratedMethod;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Entry point through the Function interface, plus a static generator method and the private
 * call-site plumbing it needs to reach the section helper.
 */
public class GenerateSectionHTML_080301__7848934250512806325 extends pega_uiengine_harness implements Function
{

  /**
   * Used only for the fatal message when no PublicAPI is available and the info message when a
   * section keeps its JSP form.
   */
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  @Override
  public Object invoke(Object[] args) throws Exception {
    String pzReturnValue;
    pzReturnValue = GenerateSectionHTML08_03_01((ClipboardPage)args[0], (ClipboardPage)args[1]);
    return pzReturnValue;
  }

  public static final String GenerateSectionHTML08_03_01(ClipboardPage sectionPage, ClipboardPage pyGenJava)
  {
    PublicAPI tools= null;
    // With no thread, or with a thread that has no PublicAPI, tools stays null and the method only
    // logs and returns an empty string.
    PRThread thisThread = ThreadContainer.get();
    if(thisThread!=null)
      tools = thisThread.getPublicAPI();
    // The assembler is read before tools is checked, so it is fetched even on the path that
    // generates nothing.
    IAssemblyStreamSupport assembler=(IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    StringBuffer strHTML;
    if(tools != null)
    {
      pzAddDesignTemplateDependency(sectionPage, pyGenJava);
      strHTML = StringBufferFactory.acquire(0x10000);
      // Only API version "04-02" selects scriptlet (<% %>) output; any other value selects the
      // {WHEN}/{%...%} template form further down.
      boolean bUseJSPSyntax = sectionPage.getString("pyJavaGenerateAPIVersion").equals("04-02");
      sectionPage.getProperty("pyJSRCompliant").toBoolean();
      StringBuffer initialCondition = StringBufferFactory.acquire(0x10000);
      // Style names written as parameter values in the template branch; each read/write pair is
      // chosen at render time by the {WHEN $input-enabled} test.
      String LABEL_READ = "dataLabelRead";
      String LABEL_WRITE = "dataLabelWrite";
      String LABEL_FOR_READ = "dataLabelForRead";
      String LABEL_FOR_WRITE = "dataLabelForWrite";
      String VALUE_READ = "dataValueRead";
      String VALUE_WRITE = "dataValueWrite";
      String SEPARATOR_READ = "dataSeparatorRead";
      String SEPARATOR_WRITE = "dataSeparatorWrite";
      String REPEAT_READ_ONLY = "repeatReadOnly";
      String REPEAT_READ_WRITE = "repeatReadWrite";
      String REPEAT_PAGE_READ_ONLY = "repeatPageReadOnly";
      String REPEAT_PAGE_READ_WRITE = "repeatPageReadWrite";
      // Single-layout mode means the caller asked for only the start or only the end of a section.
      // In that mode the partial-refresh wrapper and the helper calls are skipped.
      boolean generateSingleLayout = tools.getParamAsBoolean('T',"generateSectionStart") || tools.getParamAsBoolean('T',"generateSectionEnd");
      StringBuffer controlMarkups = null;
      // A controlMarkup buffer already on the parameter page is reused rather than replaced, so
      // control markup collected by earlier calls or by the helpers is emitted by this call.
      if(tools.getParameterPage().getObject("controlMarkup")==null)
      {
        controlMarkups = StringBufferFactory.acquire(0x10000);
        tools.putParamValue("controlMarkup",controlMarkups);
      } else
      {
        controlMarkups = (StringBuffer)tools.getParameterPage().getObject("controlMarkup");
      }
      // initialCondition opens an if block that runs only for actions other than PostValue and
      // ReadonlyFormat. The block is closed later by the "} else {" that calls the control-markup
      // method. In full mode the text is wrapped in <% %>, while a start call keeps it as plain
      // Java. An end call leaves it empty.
      if(generateSingleLayout)
      {
        if(tools.getParamAsBoolean('T',"generateSectionStart"))
        {
          initialCondition.append("String actionName = tools.getParamValue(\"pyAction\");");
          initialCondition.append("\nif(!actionName.equals(\"PostValue\") && !actionName.equals(\"ReadonlyFormat\")){");
        }
      } else
      {
        initialCondition.append("<%String actionName = tools.getParamValue(\"pyAction\");%>");
        initialCondition.append("<%if(!actionName.equals(\"PostValue\") && !actionName.equals(\"ReadonlyFormat\")){%>");
      }
      if(bUseJSPSyntax)
      {
        if(generateSingleLayout)
        {
          if(tools.getParamAsBoolean('T',"generateSectionStart"))
            strHTML.append("\n\tpzSection.includeExpressions();");
        } else
        {
          strHTML.append("<%pzSection.includeExpressions();%>");
          // Opens an if on the partialRefresh parameter. The first helper call then fills the
          // partial-refresh branch, and the second fills the else branch.
          strHTML.append("<%if(\"true\".equals(tools.getParamValue(\"partialRefresh\"))){%>");
        }
      } else
      {
        strHTML.append("\n\t\t\t{WHEN $input-enabled}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"labelStyle\",\"").append(LABEL_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"labelForStyle\",\"").append(LABEL_FOR_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"valueStyle\",\"").append(VALUE_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"separatorStyle\",\"").append(SEPARATOR_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"repeatStyle\",\"").append(REPEAT_READ_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"repeatPageStyle\",\"").append(REPEAT_PAGE_READ_WRITE).append("\");%}");
        strHTML.append("\n\t\t\t{ELSE}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"labelStyle\", \"").append(LABEL_READ).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"labelForStyle\", \"").append(LABEL_FOR_READ).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"valueStyle\", \"").append(VALUE_READ).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"separatorStyle\", \"").append(SEPARATOR_READ).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"repeatStyle\",\"").append(REPEAT_READ_ONLY).append("\");%}");
        strHTML.append("\n\t\t\t\t{%tools.putParamValue(\"repeatPageStyle\",\"").append(REPEAT_PAGE_READ_ONLY).append("\");%}");
        strHTML.append("\n\t\t\t{/WHEN}");
      }
      if(!generateSingleLayout)
      {
        // Fresh grid buffers are put on the parameter page before the helpers run, unless in
        // design mode, so that the helpers can fill them. They are read back after the helpers
        // return.
        if(!"true".equals(tools.getParamValue("bDesignMode")))
        {
          StringBuffer acGridMarkups = StringBufferFactory.acquire(0x10000);
          tools.putParamValue("acGridMarkup", acGridMarkups);
          StringBuffer acPreGridMarkup = StringBufferFactory.acquire(5120);
          tools.putParamValue("acPreGridMarkup", acPreGridMarkup);
        }
        callSectionHelper0(strHTML, sectionPage, "REPEATING", pyGenJava);
        if(bUseJSPSyntax)
          strHTML.append("<%}else{%>");
        // generatePartial and sectionSuffix are cleared before the second helper call, so that it
        // builds the full section rather than the repeating-only part.
        tools.putParamValue("generatePartial", "");
        tools.putParamValue("sectionSuffix", "");
        callSectionHelper1(strHTML, sectionPage, null, pyGenJava);
        if(bUseJSPSyntax)
          strHTML.append("<%}%>");
      }
      // A start call returns only the preamble and leaves the opening condition on the parameter
      // page. Grid markup, control markup and the whitelist are not processed on this call.
      if(tools.getParamAsBoolean('T',"generateSectionStart"))
      {
        tools.putParamValue("initialCondition", initialCondition.toString());
        return strHTML.toString();
      }
      String currControlMarkup = controlMarkups.toString();
      StringBuffer finalSectionMarkup = StringBufferFactory.acquire(0x10000);
      // The order of the final text is pre-grid markup, grid markup, the opening condition (only
      // when control markup exists and this is not an end call), then strHTML.
      if(!generateSingleLayout && !"true".equals(tools.getParamValue("bDesignMode")))
      {
        StringBuffer acPreGridMarkup = (StringBuffer)tools.getParameterPage().getObject("acPreGridMarkup");
        if(acPreGridMarkup != null && acPreGridMarkup.length()!=0)
          finalSectionMarkup.append(acPreGridMarkup);
        StringBuffer acGridMarkups = (StringBuffer)tools.getParameterPage().getObject("acGridMarkup");
        String currACGridMarkup = acGridMarkups.toString();
        if(!currACGridMarkup.equals(""))
          finalSectionMarkup.append(currACGridMarkup);
      }
      // When controls produced markup, it is compiled into a support method. The section text
      // gains an else branch that pushes a stack frame for the page named by contextPage, calls
      // that method and pops the frame.
      if(!currControlMarkup.equals(""))
      {
        tools.putParamValue("controlMarkupsExist", Boolean.valueOf(true));
        assembler.focusOnSupport();
        String controlMarkupMethodName = "getControlMarkup";
        IGeneratedMethod controlMarkupMethod = assembler.createMethod(controlMarkupMethodName, true);
        assembler.emitln("public void ");
        controlMarkupMethod.insertMethodName(controlMarkupMethod.put(""));
        assembler.emitln("() {");
        assembler.increaseIndent();
        assembler.generateJSPFragment(currControlMarkup);
        assembler.decreaseIndent().emitln("}");
        // close() returns the name the method is registered under, and the call written into the
        // section text uses that returned name rather than "getControlMarkup".
        controlMarkupMethodName = controlMarkupMethod.close();
        assembler.restoreFocus();
        // Outside end mode, the else branch is wrapped in <% %>. In end mode it is left as plain
        // Java and bContainsJSP is set to "true" instead, which forces the JSP path at the end of
        // this method.
        if(!tools.getParamAsBoolean('T',"generateSectionEnd"))
          strHTML.append("<%");
        else
          tools.putParamValue("bContainsJSP", "true");
        strHTML.append("\n} else {");
        strHTML.append("\n\tPRStackFrame frame = pega.pushStackFrame(\"ContextPage\", null, tools.findPage(tools.getParamValue(\"contextPage\")), false, false);");
        strHTML.append((new StringBuilder("\n\t\t\t\t")).append(controlMarkupMethodName).append("();").toString());
        strHTML.append("\n\tpega.popStackFrame(frame, false);");
        strHTML.append("\n}");
        if(!tools.getParamAsBoolean('T',"generateSectionEnd"))
        {
          strHTML.append("%>");
          finalSectionMarkup.append(initialCondition);
        }
      }
      String actionWhiteListMethodName = null;
      // With scriptlet syntax, a buildWhiteList support method is generated, and its body is
      // written by the rule assembly of the same pyFUAInstance object.
      if(bUseJSPSyntax)
      {
        assembler.focusOnSupport();
        IGeneratedMethod actionWhiteListMethod = assembler.createMethod("buildWhiteList", true);
        assembler.emit("public void ");
        actionWhiteListMethod.insertMethodName(actionWhiteListMethod.put(""));
        assembler.emitln("() {");
        IAssemblyStreamSupport fuaInsObject = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
        fuaInsObject.getRuleAssembly().assembleWhiteList(sectionPage, pyGenJava);
        assembler.emitln("}");
        actionWhiteListMethodName = actionWhiteListMethod.close();
        assembler.restoreFocus();
      }
      String bUsesJSP = tools.getParamValue("bContainsJSP");
      // On this path the section stays as markup, so the name is published only for grid-based
      // sections and only when no earlier check has bypassed it.
      if("true".equals(bUsesJSP) && bUseJSPSyntax && actionWhiteListMethodName != null && "true".equalsIgnoreCase(tools.getParamValue("acGridBased")))
        tools.putParamValue("acActionWhiteListMethodName", actionWhiteListMethodName);
      finalSectionMarkup.append(strHTML);
      String markup = StringBufferFactory.exchangeForString(finalSectionMarkup);
      // Scriptlet output that never set bContainsJSP becomes a plain Java method. Newlines are
      // stripped first, "<%" is removed and "%>" becomes a newline. For example,
      // "<%a();%>\n<%b();%>" becomes "a();\nb();\n". The caller then receives a call expression in
      // place of markup.
      if(!"true".equals(bUsesJSP) && bUseJSPSyntax)
      {
        assembler.focusOnSupport();
        IGeneratedMethod sectionMethod = assembler.createMethod("pzSectionBody", true);
        assembler.emit("public void ");
        sectionMethod.insertMethodName(sectionMethod.put(""));
        assembler.emitln("() {");
        assembler.increaseIndent();
        markup = markup.replaceAll("\n", "");
        markup = markup.replaceAll("<%", "");
        markup = markup.replaceAll("%>", "\n");
        assembler.addCode(markup);
        assembler.decreaseIndent();
        assembler.emitln("}");
        String sectionMethodName = sectionMethod.close();
        assembler.restoreFocus();
        assembler.setUsesNoJSP();
        // For grid-based sections, the caller gets only the section call and the whitelist method
        // name goes on the parameter page. Otherwise the parameter is cleared and the returned
        // text calls buildWhiteList before the section body.
        if(actionWhiteListMethodName != null && "true".equalsIgnoreCase(tools.getParamValue("acGridBased")))
        {
          tools.putParamValue("acActionWhiteListMethodName", actionWhiteListMethodName);
          return (new StringBuilder(String.valueOf(sectionMethodName))).append("();").toString();
        }
        if(actionWhiteListMethodName != null && !"true".equalsIgnoreCase(tools.getParamValue("acGridBased")))
        {
          tools.putParamValue("acActionWhiteListMethodName", "");
          return (new StringBuilder(String.valueOf(actionWhiteListMethodName))).append("();").append(sectionMethodName).append("();").toString();
        }
        
        return (new StringBuilder(String.valueOf(sectionMethodName))).append("();").toString();
      } else
      {
        // Reached when bContainsJSP is "true" or the API version is not "04-02". The assembler is
        // marked as using JSP, and the joined markup is returned unchanged.
        oLog.info((new StringBuilder("Section: ")).append(sectionPage.getString("pzInsKey")).append(" uses JSP").toString());
        assembler.setUsesJSP();
        return markup;
      }
    } else
    {
      oLog.fatal(" Could not obtain the tools reference");
    }
    return "";
  }

  /**
   * Six descriptive values: index 2 is the version and index 4 is the ruleset, and these two
   * indices are read by getRuleSetForUnqualifiedVersion.
   */
  private static final String pzMetadataString[] = {
      "GenerateSectionHTML", "RULE-UTILITY-FUNCTION HARNESS GENERATESECTIONHTML--(CLIPBOARDPAGE,CLIPBOARDPAGE) #20190130T075719.993 GMT", "08-03-01", "20190530T084144.624 GMT", "Pega-UIEngine", "Final"
  };

  @Override
  public final String[] pzGetMetaData(){
    // Returns the static array itself, so a change made by a caller would be seen by every later
    // caller.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, ruleset first and version second.
    return (new String[] {
      pzMetadataString[4], pzMetadataString[2]
    });
  }

  private static void callSectionHelper0(StringBuffer buffer, ClipboardPage page, String mode, ClipboardPage genJava)  {
    // Slot 0 is linked on first use. A LinkageError raised during linking is cached in the slot,
    // so later calls rethrow the same error without trying to link again.
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if(link==null) try { link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateSectionHTMLHelper", helperMethodType(), "pega_uiengine_harness", "pzGenerateSectionHTMLHelper--(Stb164ed9b4cfdeba54b743216a805012a"), null); }catch(LinkageError th){link = CallSiteLinkage.keep(0, null, th);}
    try {
      ((CallSite) link.get()).getTarget().invokeExact(buffer, page, mode, genJava);
    } catch (Throwable th) {
      // Rethrows any throwable from the target unchanged, including checked exceptions, without
      // wrapping it.
      throw CallSiteLinkage.pass(th);
    }
  }


  // Lazily linked call sites, cached per slot together with any linkage failure
  private static final class CallSiteLinkage {
    /**
     * Three slots: 0 for the first helper call, 1 for the bootstrap handle and 2 for the second
     * helper call.
     */
    final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(final int index, final Object site, final LinkageError error) {
      final CallSiteLinkage instance = new CallSiteLinkage(site, error);
      // compareAndExchange lets only the first writer fill a slot. A thread that loses a race
      // returns the value that is already stored, so every caller ends up with the same site or
      // error.
      final CallSiteLinkage previous = cells.compareAndExchange(index, null, instance);
      return ((previous == null) ? instance : previous);
    }

    Object get() {
      // A cached failure is thrown again each time the slot is read, rather than returning a null
      // value.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[0] is the lookup, args[1] the name and args[2] the expected MethodType. The target is
     * checked against args[2] so that the later invokeExact matches.
     */
    static Object site(final MethodHandle bsm, final Object ... args) {
      try {
        final Object obj = bsm.invokeWithArguments(args);
        if (!(obj instanceof CallSite)) {
          throw new ClassCastException();
        }
        if(!((CallSite) obj).getTarget().type().equals(args[2])){
          throw new WrongMethodTypeException();
        }
        return obj;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bsm, final Object ... args) {
      try {
        final MethodType type = bsm.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        final MethodHandle constant = MethodHandles.identity((Class)args[2]);
        return constant.invoke(bsm.invokeWithArguments(args));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as it is. Otherwise the reflective
     * exception is mapped to the matching Error type, with IncompatibleClassChangeError as the
     * default. The new error's cause is the original cause if one exists, or else the exception
     * itself.
     */
    static LinkageError failure(final ReflectiveOperationException ex) {
      if(ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if(ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
      if(ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
      if(ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable th) throws T {
      throw (T) th;
    }
  }

  private static MethodHandle bootstrapHandle() {
    // The bootstrap handle is cached in slot 1. Both lookup failures and LinkageErrors are stored
    // there, so a failed lookup is never retried.
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link != null)
      return (MethodHandle) link.get();
    try {
      return (MethodHandle) (CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkageLookupType()), null).get());
    } catch (final ReflectiveOperationException ex) {
      return (MethodHandle) (CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex)).get());
    } catch (final LinkageError error) {
      return (MethodHandle) (CallSiteLinkage.keep(1, null, error).get());
    }
  }

  private static MethodType linkageLookupType() {
    // Shape of the looked-up bootstrap method: a Lookup, a name, a MethodType and trailing
    // Object[] arguments, returning a CallSite.
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
  }

  private static MethodType helperMethodType() {
    // Must exactly match the (StringBuffer, ClipboardPage, String, ClipboardPage) → void arguments
    // passed to invokeExact. Otherwise site() rejects the target.
    return MethodType.methodType(Void.TYPE, new Class<?>[]{StringBuffer.class, ClipboardPage.class, String.class, ClipboardPage.class});
  }

  private static void callSectionHelper1(StringBuffer buffer, ClipboardPage page, String mode, ClipboardPage genJava)  {
    // Same linking scheme as the first helper call, but cached in slot 2, so the two call sites
    // are linked and can fail independently.
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if(link==null) try { link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "pzGenerateSectionHTMLHelper", helperMethodType(), "pega_uiengine_harness", "pzGenerateSectionHTMLHelper--(Stb164ed9b4cfdeba54b743216a805012a"), null); }catch(LinkageError th){link = CallSiteLinkage.keep(2, null, th);}
    try {
      ((CallSite) link.get()).getTarget().invokeExact(buffer, page, mode, genJava);
    } catch (Throwable th) {
      throw CallSiteLinkage.pass(th);
    }
  }

}
