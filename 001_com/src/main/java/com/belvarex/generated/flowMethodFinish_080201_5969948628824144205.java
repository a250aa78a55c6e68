/*
 * Writes the closing part of a flow's assembled perform() method, or hands the whole job to a
 * separately linked implementation. flowMethodFinish08_02_01 takes the assembler from the context
 * page and checks the flow definition's generate version. Below 4.2 it calls invokeLinked;
 * otherwise it closes perform(), adds a block of field declarations to the support text and calls
 * the inherited emitter methods in a fixed order. invokeLinked resolves its call site through
 * linkerHandle once and caches the result or the failure in LinkageCell.cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.FirstUseAssembler;
import com.lanritec.belvarex.pub.generator.JavaGeneratorExtended;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class flowMethodFinish_080201_5969948628824144205
  extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowfua.class);
  
  /**
   * Element 0 must be the PublicAPI and element 1 the context page, or the casts throw
   * ClassCastException; the result is always null.
   */
  public Object invoke(Object[] paramArrayOfObject)
    throws Exception
  {
    flowMethodFinish08_02_01((PublicAPI)paramArrayOfObject[0], (ClipboardPage)paramArrayOfObject[1]);
    return null;
  }
  

  
  public static final void flowMethodFinish08_02_01(PublicAPI param, ClipboardPage aAssemblerContext)
  {
// Every later step writes through this assembler, so a missing or differently typed .pyFUAInstance
// fails here before anything is emitted.
FirstUseAssembler test = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
    ClipboardPage flowDefinitionPage = test.getDefinition();
    // The version is compared as a double: a definition at 4.1 takes the linked path, and 4.2 or
    // higher takes the inline emission.
    if(flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble() < 4.2d )
    {
invokeLinked(param, aAssemblerContext);
     } 
    else
    {
      JavaGeneratorExtended pyAssembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
      ClipboardPage pyAssemblerContext = aAssemblerContext.getPage("pyAssemblerContext");
      boolean isEditing = test.isEditing();
// This closes the perform() opened by flowMethodHeader, so all step code must already have been
// added.
test.addCode("	} // end of perform definition\n\n");
// Each support line is a complete Java declaration with a leading tab and a trailing newline; keep
// that form when adding fields.
test.addToSupport("	private String mRuleSet;\n");
test.addToSupport("	private String mFlowHandle;\n");
test.addToSupport("	private com.lanritec.belvarex.priv.tracer.RuleTraceInfo mTraceInfo;\n");
test.addToSupport("	\n");
test.addToSupport("	private ClipboardPage workPage;\n");
test.addToSupport("	private String workPageName;\n");
test.addToSupport("	private String workPageHandle;\n");
test.addToSupport("	private boolean workPageCorrupted = false;\n");
test.addToSupport("	private String workUpdateDateTime;\n");
test.addToSupport("	private ClipboardPage interestPage;\n");
test.addToSupport("	private ClipboardPage myStepPage;\n");
test.addToSupport("	private ClipboardProperty currentFlowRef;\n");
test.addToSupport("	private ClipboardPage currentFlow;\n");
test.addToSupport("	private String flowType;\n");
test.addToSupport("	private String pyNextFlowStep;\n");
test.addToSupport("	private StringMap callerParameterPage;\n");
test.addToSupport("	private ClipboardPage pyFlowParametersPage;\n");
test.addToSupport("	private String nextFlowStepToRun = \"\";\n");
test.addToSupport("	private String lastFlowStepRun = \"\";\n");
test.addToSupport("	private java.util.Hashtable taskCalledCount = new java.util.Hashtable();\n");
test.addToSupport("	private java.util.Hashtable endingTasks = new java.util.Hashtable();\n");
test.addToSupport("	private boolean flowHasEnded = false;\n");
test.addToSupport("	private boolean flowIdle = false;\n");
test.addToSupport("	private String flowName = \"\";\n");
test.addToSupport("	private boolean connectorFlowProblem = false;\n");
test.addToSupport("	private boolean RethrowConnectionProblem = false;\n");
test.addToSupport("	private boolean InRetryConnection = false;\n");
test.addToSupport("	private boolean isTemporaryObject = false;\n");
test.addToSupport("	private boolean newObject = false;\n");
test.addToSupport("	private boolean buildFlowPage = false;\n");
test.addToSupport("	private boolean bInProblemFlow = false;\n");
test.addToSupport("	private boolean bDraftMode = false;\n");
test.addToSupport("	private boolean bCalledNonExistentRule = false;\n");
test.addToSupport("	private boolean bMoreThanAlwaysInDraftMode = false;\n");
test.addToSupport("	private String currentSFEHeaderLabel = \"\";\n");
test.addToSupport("	private String currentSFESubscript = \"\";\n");
test.addToSupport("	\n");
// These emitter calls run in the listed order, so whatever they add follows the field block above.
LogTraceEvent(test);
CheckIfFlowHasEnded(test);
CreateNewParamsPage(test);
RunTaskActivity(test);
LaunchFlow(test);
EvaluateConnector(test);
ProblemFlow(test);
StuckFlow(test);
RestartIssuingFlow(test);
AddTaskCost(test);
AddTaskToFlowPath(test);
AddFlowAction(test);
pzPopulateCaseTypeFlowActions(test);
pzLaunchCompanionFlow(test);
     } 
  } 

  private static final String[] pzMetadataString = { "flowMethodFinish", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODFINISH #20181025T195011.922 GMT", "08-02-01", "20181119T203009.830 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Returns a new array of metadata entries 4 and 2, in that order.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }
/**
 * Used for definitions below 4.2. Slot 0 holds the call site, built on first use from the lookup,
 * the name, targetType and two descriptor strings; a LinkageError while building it is stored, so
 * later calls rethrow it rather than retry.
 */
private static void invokeLinked(PublicAPI param, ClipboardPage aAssemblerContext) {
    int link = 0;
    LinkageCell cell = LinkageCell.cells.get(link);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(link, LinkageCell.site(linkerHandle(), MethodHandles.lookup(), "flowMethodFinish", targetType(), "pega_procom_flowfua", "flowMethodFinish--(PublicAPI,ClipboardPage)"), null);
      } catch(LinkageError le) {
        cell = LinkageCell.keep(link, null, le);
      }
    }
    // invokeExact needs the static types to equal targetType exactly, so changing a parameter's
    // declared type here causes WrongMethodTypeException.
    try {
      ((CallSite)cell.get()).getTarget().invokeExact(param, aAssemblerContext);
    } catch (Throwable ex) {
      throw LinkageCell.pass(ex);
    }
  }

  /**
   * Slot 1 caches the linkFunction handle; failure turns a reflective lookup error into a
   * LinkageError, which is stored and rethrown by get.
   */
  private static MethodHandle linkerHandle() {
    int link = 1;
    LinkageCell cell = LinkageCell.cells.get(link);
    if (cell == null) {
      try {
        cell = LinkageCell.keep(link, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null);
      } catch(ReflectiveOperationException e) {
        cell = LinkageCell.keep(link, null, LinkageCell.failure(e));
      } catch(LinkageError le) {
        cell = LinkageCell.keep(link, null, le);
      }
    }

    return (MethodHandle) cell.get();
  }

  //(Lookup,String,MethodType,Object...)CallSite
  private static MethodType linkerType() {
    Class<?>[] array = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, array);
  }

  //(PublicAPI,ClipboardPage)void
  private static MethodType targetType() {
    Class<?>[] array = { PublicAPI.class, ClipboardPage.class };
    // Must match the types passed to invokeExact; site also checks the linked target against it.
    return MethodType.methodType(Void.TYPE, array);
  }

  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

    final Object value;
    final LinkageError error;

    LinkageCell(Object o, LinkageError e) {
      this.value = o;
      this.error = e;
    }

    /**
     * compareAndSet installs a cell only into an empty slot, so under a race the first stored cell
     * wins and every caller gets that one.
     */
    static LinkageCell keep(int n, Object o, LinkageError e) {
      cells.compareAndSet(n, null, new LinkageCell(o, e));
      return cells.get(n);
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * arguments[2] must be the expected MethodType. The ClassCastException and
     * WrongMethodTypeException thrown inside the try are caught below and wrapped in
     * BootstrapMethodError; only Errors pass through unchanged.
     */
    static Object site(MethodHandle linker, Object... arguments) {
       try {
          Object obj = linker.invokeWithArguments(arguments);
          // if bootstrap didn't really return a CallSite, this will throw CCE

          if (!((obj) instanceof CallSite))
            throw new ClassCastException();

          // If bootstrap provided a bogus target whose type doesn't match,
          // throw a a WMTE
          if (!((CallSite)obj).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return obj;

        }
        catch (Error e) {
          throw e;
        }
        catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
    }

    /**
     * Needs a linker with at least two parameters, the first a Lookup; its result goes through an
     * identity handle for the class in arguments[2], which converts it to that type or fails.
     */
    static Object constant(MethodHandle linker, Object... arguments) {
      try {
        if (linker.type().parameterCount() < 2 || linker.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(linker.invokeWithArguments(arguments));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * An existing LinkageError cause is returned as is; otherwise, for example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that exception,
     * and other types fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError) e.getCause();

      LinkageError err = new IncompatibleClassChangeError(e.getMessage());

      if(e instanceof IllegalAccessException) {
        err = new IllegalAccessError(e.getMessage());
      }
      if(e instanceof NoSuchMethodException) {
        err =  new NoSuchMethodError(e.getMessage());
      }
      if(e instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(e.getMessage());
      }

      err.initCause((e.getCause() != null) ? e.getCause() : e);
      return err;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
