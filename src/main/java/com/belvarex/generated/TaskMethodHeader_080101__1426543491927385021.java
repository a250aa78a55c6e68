/*
 * Writes Java source text, line by line through fua.addCode, for one flow step's method
 * Task_<name>_circum<index>, reading the step's shape page from the flow definition. The emitted
 * code records the current step, lists the step's contexts, checks how often the step has run,
 * leaves contexts the step lacks and enters or moves lane in the ones it has, and can emit a
 * status update. Helper library functions are linked on first use through a bootstrap handle. Each
 * linked call site, or the linkage error, is cached in one cell of a shared array.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.generator.CodeGenerator;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class TaskMethodHeader_080101__1426543491927385021 extends pega_processengine_flowfua implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);

  /**
   * Unpacks the three positional arguments and always returns null; a wrong argument type gives
   * ClassCastException, and a null third argument gives NullPointerException on unboxing.
   */
  public Object invoke(Object[] params) throws Exception
  {
    TaskMethodHeader08_01_01((FirstUseAssembler)params[0],(String)params[1],((Integer)params[2]).
    intValue());
    return null;
  }
  /**
   * The method header is written but never closed, so later addCode calls on the same fua go on
   * adding to this method's body.
   */
  public static final void TaskMethodHeader08_01_01(FirstUseAssembler fua, String name, int circumstanceIndex)
  {
    ClipboardPage flowdefnpg = fua.getDefinition();
    // For name "A1" the reference is ".pyModelProcess.pyShapes(A1)"; the step's shape page
    // supplies every value used below.
    ClipboardPage thispg = flowdefnpg.getProperty(new StringBuilder().
    append(".pyModelProcess.pyShapes(").
    append(name).
    append(")").
    toString()).getPageValue();
    String actualType = callGetTaskType(thispg);

    // With name "A1" and circumstanceIndex 2 this emits "private void Task_A1_circum2()"; name
    // goes in unescaped, so it must be valid inside an identifier and inside the string literal
    // written just after.
    fua.addCode(new StringBuilder().
    append("\tprivate void Task_").append(name).append("_circum").append(
    circumstanceIndex).
    append("()\n").
    toString());
    fua.addCode("\t{\n");
    fua.addCode(new StringBuilder().
    append("\t\tString taskName = \"").append(name).append("\";\n").
    toString());
    //  save the forecast for the previous task
    fua.addCode("\t\tlastFlowStepRun = nextFlowStepToRun;\n");
    fua.addCode("\t\tnextFlowStepToRun = \"\"; // reset it\n");
    fua.addCode("\t\tbCalledNonExistentRule = false; // reset it\n");

    // save the new current step
    fua.addCode(new StringBuilder().
    append("\t\tcurrentFlow.putString(\"pyCurrentFlowStep\", \"").append(name).append("\");\n").
    toString());
    // The label text goes through the escape-and-quote helper, so the emitted argument is already
    // a complete string literal.
    fua.
    addCode(new StringBuilder().
    append("\t\tcurrentFlow.putString(\".pyCurrentFlowStepLabel\", ").
    append(callEscapeSpecialCharsAndQuote(thispg.getString(".pyMOName"))).
    append(");\n").
    toString());

    // Only shapes whose page class is or inherits from Data-MO-Activity get a taskActivity local
    // in the emitted method.
    if (callIsOrInheritsFrom((PublicAPI)null, thispg,"Data-MO-Activity"))
    {
    fua.addCode(new StringBuilder().
    append("\t\tString taskActivity = \"").append(thispg.getString(".pyImplementation")).append("\";\n").
    toString());
    }
    fua.addCode("\t\t\n");

    ClipboardProperty cpTaskContexts = thispg.getProperty(".pyContextRefs");
    // This first pass only emits the list of context ids; the same property is walked again
    // further down to emit the enter and lane logic.
    java.util.Iterator cons = cpTaskContexts.iterator();

    fua.addCode("\t\t// Create a vector of this task's contexts\n");
    fua.addCode("\t\tjava.util.Vector currentContexts = new java.util.Vector();\n");

    while (cons.hasNext())
    {
    ClipboardProperty cpConRef = (ClipboardProperty)cons.next();
    ClipboardPage pgContextRef = cpConRef.getPageValue();
    // Each id is quoted so that it becomes a string literal in the emitted addElement call.
    String strContextId = callQuote(pgContextRef.getString(".pyContextId"));
    fua.addCode(new StringBuilder().
    append("\t\tcurrentContexts.addElement(").append(strContextId).append(");\n").
    toString());
    }
    fua.addCode("\t\t\n");

    // The setting text is spliced in as a number literal. With "500", the stored count reaches 501
    // on the 501st entry, and the 502nd entry sees 501 > 500 and reports an infinite loop.
    String strMaxFlowLoopCount = callGetRuleSystemSetting("Pega-ProCom","MaxFlowLoopCount");
    fua.addCode("\t\t// Infinite loop checking code\n");
    fua.addCode("\t\tif (taskCalledCount.containsKey(taskName))\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tInteger i = (Integer)taskCalledCount.get(taskName);\n");
    fua.addCode(new StringBuilder().
    append("\t\t\tif (i.intValue() > ").append(strMaxFlowLoopCount).append(")\n").
    toString());
    fua.addCode("\t\t\t{\n");
    fua.addCode("\t\t\t\t// we're probably in an infinite loop\n");
    fua.addCode("\t\t\t\tProblemFlow(\"ProblemFlow_InfiniteInnerLoop\", taskName);\n");
    fua.addCode("\t\t\t\treturn;\n");
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t\telse\n");
    fua.addCode("\t\t\t\ttaskCalledCount.put(taskName, new Integer(i.intValue()+1));\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t\ttaskCalledCount.put(taskName, new Integer(1));\n");

    fua.addCode("\t\t\n");
    // Remove any contexts.  We're doing this as we enter each task (rather than
    // just the decision), because a context could contain an event that sends
    // work away.
    fua.addCode("\t\t// Remove old contexts\n");
    fua.addCode("\t\tClipboardProperty cpContexts = currentFlow.getProperty(\".pyContexts\");\n");
    fua.addCode("\t\tjava.util.Iterator cons = cpContexts.iterator();\n");
    fua.addCode("\t\twhile (cons.hasNext())\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tClipboardProperty cpContext = (ClipboardProperty)cons.next();\n");
    fua.addCode("\t\t\tClipboardPage pgContext = cpContext.getPageValue();\n");
    fua.addCode("\t\t\tString strContextID = pgContext.getString(\".pyContextID\");\n");
    fua.addCode("\t\t\tif (!currentContexts.contains(strContextID))\n");
    fua.addCode("\t\t\t{\n");
    // The emitted loop leaves every context present on the running flow that is not in this step's
    // currentContexts list.
    fua.addCode(new StringBuilder().
    append("\t\t\t\tLeaveContext_circum").append(circumstanceIndex).append("(strContextID);\n").
    toString());
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t}\n");

    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Now add this task's new contexts \n");
    fua.addCode("\t\tClipboardProperty cpContext;\n");

    // A fresh iterator is needed because the first loop used up the earlier one.
    cons = cpTaskContexts.iterator();
    while (cons.hasNext())
    {
    ClipboardProperty cpConRef = (ClipboardProperty)cons.next();
    ClipboardPage pgContextRef = cpConRef.getPageValue();
    // Unlike the first pass, the id is not quoted here: it is spliced into a property reference
    // and into the EnterContext_, LeaveLaneOf_ and EnterLaneOf_ method names.
    String strContextId = pgContextRef.getString(".pyContextId");
    String strPosition = pgContextRef.getString(".pyPosition");
    fua.addCode(new StringBuilder().
    append("\t\tcpContext = currentFlow.getIfPresent(\".pyContexts(").append(strContextId).append(")\");\n").
    toString());
    fua.addCode("\t\tif (cpContext == null)\n");
    fua.addCode("\t\t{\n");
    // An absent context is entered at the step's position; strPosition is spliced as an int
    // literal.
    fua.addCode(new StringBuilder().
    append("\t\t\tEnterContext_").append(strContextId).append("_circum").append(
    circumstanceIndex).append("(").
    append(strPosition).
    append(");\n").
    toString());
    fua.addCode("\t\t}\n");
    fua.addCode("\t\telse\n");
    fua.addCode("\t\t{\n");
    fua.addCode("\t\t\tint oldPosition = cpContext.getPageValue().getProperty(\".pyContextIndex\").toInteger();\n");
    // If the context already exists at another lane index, the emitted code leaves the old lane
    // and then enters the new one, in that order.
    fua.addCode(new StringBuilder().
    append("\t\t\tif (oldPosition != ").append(strPosition).append(")\n").
    toString());
    fua.addCode("\t\t\t{\n");
    fua.addCode(new StringBuilder().
    append("\t\t\t\tLeaveLaneOf_").append(strContextId).append("_circum").append(
    circumstanceIndex).
    append("(oldPosition);\n").
    toString());
    fua.addCode(new StringBuilder().
    append("\t\t\t\tEnterLaneOf_").append(strContextId).append("_circum").append(
    circumstanceIndex).append("(").
    append(strPosition).
    append(");\n").
    toString());
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t}\n");
    }

    ClipboardProperty cpStatus = null;
    cpStatus = thispg.getIfPresent(".pyWorkStatus");
    // An absent or empty .pyWorkStatus emits no status update at all.
    if ((cpStatus != null) && (cpStatus.getStringValue().length() > 0))
    {
    String StrWorkStatus = cpStatus.getStringValue();
    fua.addCode("\t\tParameterPage newParamPage = createNewParamsPage(taskName);\n");
    fua.addCode("\t\tHashStringMap keys = new HashStringMap();\n");
    fua.addCode("\t\tkeys.putString(\"pyActivityName\", \"UpdateStatus\");\n");
    // The status expression becomes Java code; getTertiary supplies its text, which is used as the
    // StatusWork argument.
    CodeGenerator theCodeParam = fua.getJavaForExpression(StrWorkStatus,cpStatus,fua.getStringCodeGenerator(),true);
    fua.addCode("\t\ttry\n");
    fua.addCode("\t\t{\n");
    fua.addCode(new StringBuilder().
    append("\t\tnewParamPage.putString(\"StatusWork\", ").
    append(theCodeParam.getTertiary()).
    append(");\n").
    toString());
    fua.addCode("\t\t}\n");
    fua.addCode("\t\tcatch (java.lang.IllegalArgumentException e)\n");
    fua.addCode("\t\t{\n");
    // Outside draft mode a bad argument reports a flow problem and returns. In draft mode the
    // exception is swallowed and the UpdateStatus activity still runs.
    fua.addCode("\t\t\tif (!bDraftMode)\n");
    fua.addCode("\t\t\t{\n");
    fua.addCode("\t\t\t\t// We've got a flow problem; a page could have been passed in when a property was expected.\n");
    fua.addCode("\t\t\t\tProblemFlow(e, currentFlow.getString(\".pyLastFlowStep\"));\n");
    fua.addCode("\t\t\t\treturn;\n");
    fua.addCode("\t\t\t}\n");
    fua.addCode("\t\t}\n");
    fua.addCode("\t\ttools.doActivity(keys, workPage, newParamPage);\n");
    }
    fua.addCode("\t\t\n");
    fua.addCode("\t\t// Create a parameter page for this task\n");
    fua.addCode("\t\tParameterPage newParamsPage = createNewParamsPage(taskName);\n");

    // Assignments, subflows, branches and split-for-each shapes don't pass parameters here.
    if ((!actualType.equals("ASSIGNMENT")) && (!actualType.equals("FLOW")) && (!actualType.equals("WKBRANCH")) && (!actualType.equals("SPLITFOREACH")))
    {
    pzPassParameters(fua,thispg);
    }
    fua.addCode("\t\t\n");
  }

  private final static String[] pzMetadataString;
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  static 
  {
    // Index 4 and index 2 are read by getRuleSetForUnqualifiedVersion, so the order of these
    // entries matters.
    pzMetadataString = (new String[] {
      "TaskMethodHeader", "RULE-UTILITY-FUNCTION FLOWFUA TASKMETHODHEADER #20180713T133139.015 GMT", "08-01-01", "20180713T133139.015 GMT", "Pega-ProcessEngine", "Final"
    });
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on each call, with metadata index 4 first and index 2 second.
    return (new String[] {
      pzMetadataString[4], pzMetadataString[2]
    });
  }

  // Library function call sites, linked on first use through IdyLibraryCallLinkageHandler
  private static String callGetTaskType(ClipboardPage page)
  {
    // Cell 0 caches the getTaskType call site. A cached LinkageError is rethrown by get() on every
    // later call, with no retry.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // If the bootstrap handle itself failed to link, linkFunctionHandle throws that
        // LinkageError inside this try, so the error is cached in this cell too.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "getTaskType", pageToStringType(), "pega_procom_flowfua", "getTaskType--(ClipboardPage)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the exact signature (ClipboardPage)String, so the String cast and the
      // argument type must match pageToStringType.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(page);
    }
    catch (Throwable thrown)
    {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle linkFunctionHandle()
  {
    // Cell 1 holds the shared bootstrap handle used by every call site.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective lookup failures are turned into the matching LinkageError so that they can be
        // cached the same way.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType bootstrapType()
  {
    // Matches the standard invokedynamic bootstrap shape, with a trailing Object[] for the library
    // name and signature strings.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType pageToStringType()
  {
    Class<?>[] parameters = {ClipboardPage.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static String callEscapeSpecialCharsAndQuote(String value)
  {
    // Cell 2 caches the escape-and-quote call site and follows the same link-once pattern as
    // getTaskType.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "escapeSpecialCharsAndQuote", stringToStringType(), "pega_rules_utilities", "escapeSpecialCharsAndQuote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType stringToStringType()
  {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static boolean callIsOrInheritsFrom(PublicAPI tools, ClipboardPage page, String className)
  {
    // Cell 3; the tools argument is passed through as given, and the only caller shown passes
    // null.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", "isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(tools, page, className);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType isOrInheritsFromType()
  {
    Class<?>[] parameters = {PublicAPI.class, ClipboardPage.class, String.class};
    return MethodType.methodType(boolean.class, parameters);
  }

  private static String callQuote(String value)
  {
    // Cell 4 caches the quote call site.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "quote", stringToStringType(), "pega_rules_default", "quote--(String)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(value);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static String callGetRuleSystemSetting(String ruleSet, String setting)
  {
    // Cell 5 caches the rule-system setting call site; the six cells fill the array, so a new call
    // site needs a larger array.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(5, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "getRuleSystemSetting", twoStringsToStringType(), "pega_rules_utilities", "getRuleSystemSetting--(String,String)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (String)((CallSite)linked.get()).getTarget().invokeExact(ruleSet, setting);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType twoStringsToStringType()
  {
    Class<?>[] parameters = {String.class, String.class};
    return MethodType.methodType(String.class, parameters);
  }

  // One cell per call site, holding either the linked value or the linkage error
  private static final class Linkage
  {
    /**
     * Index 1 holds the bootstrap handle; every other index holds one call site. A cell stays null
     * until it is first linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet keeps the first value stored. A thread that loses a linking race returns the
      // winner's cell, so every caller sees the same site or the same error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A cached failure is rethrown each time, so a site that failed once stays failed.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the function name and [2] the expected MethodType. The call
     * site is accepted only if its target type equals that MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        // Other throwables are wrapped in BootstrapMethodError, a LinkageError, so the call*
        // methods catch and cache them as well.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is. Otherwise the type is mapped, for example
      // NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError as the
      // default.
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the exception's own cause if it has one, else the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // At each call site T is inferred as RuntimeException, so a checked throwable escapes
      // undeclared. The method never returns; its return type only lets callers write "throw".
      throw (T)thrown;
    }
  }

}
