/*
 * Generates Java source text, through the assembler stored under "pyFUAInstance" on pyGenJava,
 * that renders one included section at run time. It emits parameter-setup code produced by linked
 * library functions, then an includedSectionName variable, then a guard that skips the include
 * when that name is blank. When the "sectionIncludeInDC" parameter is "true", a runtime branch
 * loads the section through the context tree, and the stream include goes in its else branch. When
 * the section has edit behaviors, a separate support method that returns action metadata is also
 * emitted. Library functions are bound on first use and cached in a four-slot atomic array, so a
 * binding failure is stored and rethrown on later calls.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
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
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Implements Function so callers can pass arguments as one Object array, which invoke unpacks by
 * position.
 */
public class pzIncludeSectionBodyContent_080101_3672032651250718757 extends pega_uiengine_harness implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_harness.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are cast by position: section body page, read-only text, section property map,
    // generator page. A wrong type or a short array fails before anything is emitted.
    pzIncludeSectionBodyContent08_01_01((ClipboardPage)aArgs[0], (String)aArgs[1], (HashMap)aArgs[2], (ClipboardPage)aArgs[3]);
    return null;
  }

  /**
   * The map must hold Boolean values for isPropRef, bPassCurrentParamPage and isPropRefSecInc, and
   * for bDisableAutoRefresh and bDecPassCurrentParamPg when isPropRef is false. Unboxing a missing
   * value throws NullPointerException, as does a missing strReadOnlyWhen.
   */
  public static final void pzIncludeSectionBodyContent08_01_01(ClipboardPage pg_thisSectionBody, String isReadOnly, HashMap sectionProps, ClipboardPage pyGenJava)
  {
    // Every piece of generated text goes through this one assembler, so the order of emit calls is
    // the order of the output.
    IAssemblyStreamSupport assembler = (IAssemblyStreamSupport)pyGenJava.getObject("pyFUAInstance");
    String sectonBodyInclude = (String)sectionProps.get("sectonBodyInclude");
    String strSectionPage = (String)sectionProps.get("strSectionPage");
    boolean isPropRef = ((Boolean)sectionProps.get("isPropRef")).booleanValue();
    PRThread thrHandle = ThreadContainer.get();
    // Used both to set parameters that the linked generators read and to read sectionIncludeInDC.
    PublicAPI tools = thrHandle.getPublicAPI();
    String readonlywhen = "";

    if (true)
    {
      ClipboardProperty cp_htmlParams = (ClipboardProperty)sectionProps.get("cp_htmlParams");
      StringBuffer secPropParamBuf = new StringBuffer();
      linkSectionPropertyParams(secPropParamBuf, cp_htmlParams, ((Boolean)sectionProps.get("bPassCurrentParamPage")).booleanValue());
      // The scriptlet delimiters are stripped so the generated parameter code can be emitted as
      // plain Java; for example, "<% a(); %>" becomes " a(); ".
      assembler.emitln(secPropParamBuf.toString().replaceAll("<%", "").replaceAll("%>", ""));
      // ReadOnly is forced to false only when the parent page's pyEditOptions equals "editable",
      // ignoring case. A null parent or a missing property emits nothing.
      if ((pg_thisSectionBody.getParentPage() != null) && (pg_thisSectionBody.getParentPage().getProperty("pyEditOptions") != null) && (((ClipboardProperty)pg_thisSectionBody.getParentPage().getProperty("pyEditOptions")).getStringValue().equalsIgnoreCase("editable")))
      {
        assembler.emitln("tools.putParamValue(\"ReadOnly\", false);");
      }

      // Declare-page parameters are generated only when the section page is given literally rather
      // than through a property reference.
      if (!isPropRef)
      {
        StringBuffer declarepageBuffer = new StringBuffer();
        // The flag from sectionProps is visible to the linked generator only for this call and is
        // set back to false right after it.
        tools.putParamValue("bDisableAutoRefresh", ((Boolean)sectionProps.get("bDisableAutoRefresh")).booleanValue());
        linkDeclareParams(declarepageBuffer, cp_htmlParams, strSectionPage, (ClipboardProperty)sectionProps.get("cp_declareParams"), ((Boolean)sectionProps.get("bDecPassCurrentParamPg")).booleanValue());
        tools.putParamValue("bDisableAutoRefresh", false);
        assembler.emitln(declarepageBuffer.toString().replaceAll("<%", "").replaceAll("%>", ""));
      }

      // The emitted code then assigns either the runtime value of the property named by
      // sectonBodyInclude or the name itself. For example, ".Sec" with isPropRefSecInc set gives
      // tools.getProperty(".Sec").getStringValue().
      assembler.emit("String includedSectionName = \"\";");

      if (((Boolean)sectionProps.get("isPropRefSecInc")).booleanValue())
      {
        assembler.emit(new StringBuilder().append("includedSectionName =  tools.getProperty(\"").append(sectonBodyInclude).append("\").getStringValue();").toString());
      }
      else
      {
        assembler.emit(new StringBuilder().append("includedSectionName = \"").append(sectonBodyInclude).append("\";").toString());
      }

      // Opens the blank-name guard; the matching "}else{" with its warning is emitted at the end.
      // The templating branch opened below nests inside it and must close first.
      assembler.emit("if(!\"\".equals(includedSectionName.trim())){");

      readonlywhen = (String)sectionProps.get("strReadOnlyWhen");
      // Double quotes become single quotes so the condition can sit inside a Java string literal
      // in the emitted code, for example a=="x" becomes a=='x'.
      readonlywhen = readonlywhen.replace("\"", "'");

      if ("true".equals(tools.getParamValue("sectionIncludeInDC")))
      {
        // Runtime branch: with templating enabled, the section is handed to the context tree; the
        // else opened below holds the stream include and is closed just before the guard's else.
        assembler.emitln("if(pzAuto.getUIComponentRuntime().isTemplatingUIEnabled()){");
        assembler.emitln("Map<String, Object> secInfoMap = new HashMap<String, Object>();");

        // A read-only-when condition takes precedence. Otherwise a fixed flag is passed, true for
        // "true" or "read-only" in any case, so "Read-Only" gives true and "no" gives false.
        if (!"".equals(readonlywhen))
        {
          assembler.emitln(new StringBuilder().append("secInfoMap.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.READ_ONLY_WHEN,\"").append(readonlywhen).append("\");").toString());
        }
        else
        {
          boolean readOnlyStatus = (isReadOnly.equalsIgnoreCase("true")) || (isReadOnly.equalsIgnoreCase("read-only"));
          assembler.emitln(new StringBuilder().append("secInfoMap.put(com.lanritec.belvarex.priv.runtime.ui.IRuntimeContextTree.READ_ONLY, ").append(readOnlyStatus).append(");").toString());
        }

        if (!"".equals(strSectionPage))
        {
          assembler.emitln(new StringBuilder().append("secInfoMap.put(\"usingPage\",\"").append(strSectionPage).append("\");").toString());
        }
        // The stream's unique ID is written as a literal, so the emitted call is tied to this UI
        // assembly.
        assembler.emitln(new StringBuilder().append("pzAuto.getUIComponentRuntime().getRuntimeContextTree().loadSection(").append(assembler.getUIAssembly().getStreamUniqueID()).append(", includedSectionName, secInfoMap);").toString());
        assembler.emitln("}");
        assembler.emitln("else{");
      }

      String sectionActionsFuncName = "";

      // Any exception while building the actions method is caught here, which leaves
      // sectionActionsFuncName empty so no section_actions_string parameter is emitted.
      if (!sectonBodyInclude.equals(""))
      {
        try
        {
          ClipboardPage pySectionIncludeProps = pg_thisSectionBody.getProperty("pySectionIncludeProps").getPageValue();

          if (pySectionIncludeProps != null)
          {
            ClipboardProperty pySectionBehaviors = null;
            ClipboardPage pg_pyEditBehaviors = pySectionIncludeProps.getPage("pyEditBehaviors");

            if (pg_pyEditBehaviors != null)
            {
              pySectionBehaviors = pg_pyEditBehaviors.getProperty("pyBehaviors");
              int behaviorLength = pySectionBehaviors.size();

              // An actions method is generated only when at least one behavior exists.
              if (behaviorLength > 0)
              {
                // Output is redirected to the support area so the new method is written outside
                // the current body; restoreFocus in the finally block switches it back.
                assembler.focusOnSupport();
                IGeneratedMethod sectionActionsMethod = assembler.createMethod("getUIActionsMetaData", true);
                assembler.emitln("public String ");
                sectionActionsMethod.insertMethodName(sectionActionsMethod.put(""));
                assembler.emitln("() {");
                // The emitted method collects the actions output in a pushed string builder and
                // returns its contents after popping it.
                assembler.emitln("StringBuilder actionsStringBuilder = tools.pushStreamBody();");
                assembler.increaseIndent().emitln("((PegaStreamAPI)tools).disableDirectStreaming();");
                // The flag is true only while linkControlAction runs; the finally block resets it.
                tools.putParamValue("bSimpleLayoutActions", true);
                String actionsMethodName;
                try
                {
                  linkControlAction(pg_thisSectionBody, pg_pyEditBehaviors, true, pyGenJava);
                }
                finally
                {
                  // Also when linkControlAction throws, the method is closed and the focus
                  // restored, so the code below is not emitted into the support area.
                  tools.putParamValue("bSimpleLayoutActions", false);
                  assembler.emitln("String returnString = actionsStringBuilder.toString();");
                  assembler.emitln("tools.popStreamBody();");
                  assembler.emitln("return returnString;");
                  assembler.decreaseIndent().emitln("}");
                  // close returns the name that callers of the new method must use.
                  actionsMethodName = sectionActionsMethod.close();
                  assembler.restoreFocus();
                }
                // A method named N becomes the call expression "N()", which is embedded unquoted
                // below so the generated code calls it.
                sectionActionsFuncName = new StringBuilder().append(actionsMethodName).append("()").toString();
              }
            }
          }
        }
        catch (Exception e) {
        }
      }
      if (!"".equals(sectionActionsFuncName))
      {
        assembler.emitln(new StringBuilder().append("tools.putParamValue(\"section_actions_string\", ").append(sectionActionsFuncName).append(");").toString());
      }

      // The emitted call takes four arguments: section name, page, read-only flag and
      // read-only-when text. For example, page "P", not read-only and no condition give
      // getSectionStream(includedSectionName,"P",false,"")).
      assembler.emit("tools.appendString(pzAuto.getSection().getSectionStream(includedSectionName,");

      // With a property reference, the emitted code uses strSectionPageProp and passes "_" when it
      // is empty.
      if (isPropRef)
        assembler.emit("\"\".equals(strSectionPageProp)?\"_\":strSectionPageProp");
      else {
        assembler.emit(new StringBuilder().append("\"").append(strSectionPage).append("\"").toString());
      }
      assembler.emit(",");
      if ((isReadOnly.equalsIgnoreCase("true")) || (isReadOnly.equalsIgnoreCase("read-only")))
      {
        assembler.emit("true");
      }
      else
        assembler.emit("false");
      assembler.emitln(new StringBuilder().append(",\"").append(readonlywhen).append("\"));").toString());

      // Closes the non-templating else branch, so it must use the same condition as the opening.
      if ("true".equals(tools.getParamValue("sectionIncludeInDC")))
      {
        assembler.emit("}");
      }

      assembler.emit("}else{");
      assembler.emit("oLog.warn(\"Section name must be provided.\");");
      assembler.emit("}");
    }
  }

  /**
   * Entries four and two of this array feed getRuleSetForUnqualifiedVersion.
   */
  private static final String[] pzMetadataString = { "pzIncludeSectionBodyContent", "RULE-UTILITY-FUNCTION HARNESS PZINCLUDESECTIONBODYCONTENT--(CL762755102FCAC7F04E931D9162F7533A #20180713T133341.219 GMT", "08-01-01", "20180713T133341.219 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    // Returns the field itself, so every caller gets the same array instance.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion() {
    // Returns the fifth and third entries, in that order.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Library function calls are bound lazily through the linkage handler and cached per call site.
  private static void linkSectionPropertyParams(StringBuffer buffer, ClipboardProperty htmlParams, boolean passCurrentParamPage) {
    // Slot 0 holds the call site. The first call bootstraps it through linkageHandle with the
    // function name, its exact type and two extra strings. A LinkageError is stored instead, so
    // later calls rethrow it without retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(linkageHandle(), MethodHandles.lookup(), "GenerateSectionPropertyParams", sectionPropertyParamsType(), "pega_uiengine_harness", "GenerateSectionPropertyParams--(12b0c95b359d6764824177df4bc335bf"), null);
      }
      catch (LinkageError linkageError) {
        linked = Linkage.keep(0, null, linkageError);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(buffer, htmlParams, passCurrentParamPage);
    }
    catch (Throwable oops) {
      // pass rethrows the original Throwable as is, so checked exceptions from the target reach
      // the caller unwrapped.
      throw Linkage.<RuntimeException>pass(oops);
    }
  }

  private static MethodHandle linkageHandle() {
    // Slot 1 caches the bootstrap handle. Reflective failures are turned into a LinkageError by
    // failure and stored like any other binding result.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException r) {
        linked = Linkage.keep(1, null, Linkage.failure(r));
      }
      catch (LinkageError linkageError) {
        linked = Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType() {
    // The bootstrap shape is (Lookup, String, MethodType, Object[]) returning CallSite.
    Class[] c = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, c);
  }

  private static MethodType sectionPropertyParamsType() {
    // This must match the invokeExact call exactly, because site also rejects a target of any
    // other type.
    Class[] c = { StringBuffer.class, ClipboardProperty.class, Boolean.TYPE };
    return MethodType.methodType(Void.TYPE, c);
  }

  private static void linkDeclareParams(StringBuffer buffer, ClipboardProperty htmlParams, String sectionPage, ClipboardProperty declareParams, boolean passCurrentParamPg) {
    // Slot 2 follows the same bind-once pattern as slot 0, for the declare-parameter generator.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzGenerateDeclareParams", declareParamsType(), "pega_uiengine_harness", "pzGenerateDeclareParams--(Stringfdc1a05e906c7d1540a87ab36d46644c"), null);
      }
      catch (LinkageError linkageError) {
        linked = Linkage.keep(2, null, linkageError);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(buffer, htmlParams, sectionPage, declareParams, passCurrentParamPg);
    }
    catch (Throwable oops) {
      throw Linkage.<RuntimeException>pass(oops);
    }
  }

  private static MethodType declareParamsType() {
    // Five parameters, in the order passed by the invokeExact call above.
    Class[] c = { StringBuffer.class, ClipboardProperty.class, String.class, ClipboardProperty.class, Boolean.TYPE };
    return MethodType.methodType(Void.TYPE, c);
  }

   private static void linkControlAction(ClipboardPage sectionBody, ClipboardPage editBehaviors, boolean simpleLayout, ClipboardPage genJava) {
    // Slot 3 binds the control-action generator, which is looked up under a different owning class
    // string.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(linkageHandle(), MethodHandles.lookup(), "pzGenerateControlAction", controlActionType(), "pega_uiengine_pzcontrol", "pzGenerateControlAction--(Clipbob48b86f24d2b45dd052f71a16fdc5d4f"), null);
      }
      catch (LinkageError linkageError) {
        linked = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(sectionBody, editBehaviors, simpleLayout, genJava);
    }
    catch (Throwable oops) {
      throw Linkage.<RuntimeException>pass(oops);
    }
  }

private static MethodType controlActionType() {
    // Four parameters, matching the invokeExact call in linkControlAction.
    Class[] c = { ClipboardPage.class, ClipboardPage.class, Boolean.TYPE, ClipboardPage.class };
    return MethodType.methodType(Void.TYPE, c);
  }

  /**
   * Holds either a bound value or the LinkageError raised while binding it, one instance per slot.
   */
  private static final class Linkage {

    /**
     * Slots are 0 for section property params, 1 for the bootstrap handle, 2 for declare params
     * and 3 for the control action.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int n, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot, so the first result wins; reading the slot
      // back gives a racing caller that winner's result.
      cells.compareAndSet(n, null, new Linkage(value, error));
      return cells.get(n);
    }

    Object get() {
      // A stored error is rethrown on every get, so a failed binding fails each call the same way.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[2] is the expected MethodType, after the lookup and the name. A non-CallSite or a
     * mismatched target type is wrapped in BootstrapMethodError, while Errors pass through
     * unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      }
      catch (Error o) {
        throw o;
      }
      catch (Throwable oops) {
        throw new BootstrapMethodError(oops);
      }
    }

    /**
     * Requires a bootstrap handle whose first parameter is a Lookup and that takes at least two
     * parameters. The result is passed through an identity handle of the class in arguments[2],
     * which checks its type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (!bootstrap.type().parameterType(0).equals(MethodHandles.Lookup.class))) {
          throw new BootstrapMethodError();
        }
      	return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    }
      catch (Error o) {
        throw o;
      }
      catch (Throwable oops) {
        throw new BootstrapMethodError(oops);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccess, NoSuchMethod and
     * NoSuchField map to their Error counterparts, any other exception maps to
     * IncompatibleClassChangeError, and the cause is set to the original cause or the exception
     * itself.
     */
    static LinkageError failure(ReflectiveOperationException oops) {
      if (oops.getCause() instanceof LinkageError) {
        return (LinkageError)oops.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(oops.getMessage());
      if (oops instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(oops.getMessage());
      }
      if (oops instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(oops.getMessage());
      }
      if (oops instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(oops.getMessage());
      }
      linkageError.initCause(oops.getCause() == null ? oops : oops.getCause());
      return linkageError;
    }

    /**
     * The cast to T is erased, so any Throwable is thrown without being declared. The
     * RuntimeException return type only lets callers write "throw pass(...)", and the method never
     * returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable oops) throws T {
      throw (T) oops;
    }
  }
}
