/*
 * Records a step in the stage history on the PublicAPI's primary page. It finds the stage entry
 * whose .pxSubscript matches the flow's .pyIssuedFromStageSubscript, then the process inside it
 * whose .pxFlowID matches the flow's .pxStageFlowID. There it removes any earlier step with the
 * same ID and appends a new step page. When no PublicAPI is passed, getPublicAPI is called through
 * a call site linked on first use, cached in CallSiteLinkage.cells like the bootstrap handle. If
 * any level has no match, the history is left unchanged.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzAddStepToStageHistory_080101_2542592353998385991 extends pega_processengine_flowutilities
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_flowutilities.class);

  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // Arguments are taken by position as the PublicAPI, the current flow page, then the step ID,
    // type and label. The method always returns null.
    pzAddStepToStageHistory08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2], (String)aArgs[3], (String)aArgs[4]);

    return null;
  }

  public static final void pzAddStepToStageHistory08_01_01(PublicAPI tools, ClipboardPage currentFlow, String taskName, String taskType, String taskLabel)
  {
    // A null tools argument is allowed; the thread's API is then fetched through the linked
    // getPublicAPI call.
    if (tools == null) {
      tools = getPublicApi();
    }
    // This return, and the two early returns below, mean that a flow not issued from a stage, or
    // one with an empty subscript, adds nothing.
    if ((tools == null) || (currentFlow == null)) return;
    ClipboardProperty cpIssuedFromStageSubscript = currentFlow.getIfPresent(".pyIssuedFromStageSubscript");
    if (cpIssuedFromStageSubscript == null) return;
    String sIssuedFromStageSubscript = cpIssuedFromStageSubscript.getStringValue();
    if ("".equals(sIssuedFromStageSubscript)) return;
    String sFlowID = currentFlow.getString(".pxStageFlowID");
    ClipboardPage workPage = tools.getPrimaryPage();
    ClipboardProperty cpStageHistory = workPage.getProperty(".pxStageHistory");

    Iterator stageIt = cpStageHistory.iterator();

    while (stageIt.hasNext())
    {
      ClipboardProperty cpStage = (ClipboardProperty)stageIt.next();
      ClipboardPage pgStage = cpStage.getPageValue();
      String sStageHistorySubscript = pgStage.getString(".pxSubscript");
      // Only the first stage with this subscript is searched. The break after the process loop
      // ends the stage loop even when no process matched.
      if (sIssuedFromStageSubscript.equals(sStageHistorySubscript))
      {
        ClipboardProperty cpProcesses = pgStage.getProperty(".pxProcesses");
        Iterator processIt = cpProcesses.iterator();
        while (processIt.hasNext())
        {
          ClipboardProperty cpProcess = (ClipboardProperty)processIt.next();
          ClipboardPage pgProcess = cpProcess.getPageValue();
          String sProcessID = pgProcess.getString(".pxFlowID");

          // Likewise, only the first process with this flow ID receives the step.
          if (sProcessID.equals(sFlowID))
          {
            ClipboardProperty cpSteps = pgProcess.getProperty(".pxSteps");

            Iterator stepIt = cpSteps.iterator();
            while (stepIt.hasNext())
            {
              ClipboardProperty cpStep = (ClipboardProperty)stepIt.next();
              ClipboardPage pgOldStep = cpStep.getPageValue();
              String curStepName = pgOldStep.getString(".pxStepID");

              // At most one old step with the same ID is removed, and the loop stops right after
              // removal. Because the new page is then added at the end, re-adding a step moves it:
              // steps A, B, C with taskName B become A, C, B.
              if (curStepName.equals(taskName)) {
                cpStep.removeFromClipboard();
                break;
              }
            }

            // A step is appended even when no old step matched, so a new ID simply extends the
            // list.
            ClipboardPage pgStep = tools.createPage("Embed-StageStepHistory", "");
            pgStep.putString(".pxStepID", taskName);
            pgStep.putString(".pxStepType", taskType);

            pgStep.putString(".pyLabel", taskLabel);

            cpSteps.add(pgStep);
            break;
          }
        }

        break;
      }
    }
  }

  private static final String[] pzMetadataString = { "pzAddStepToStageHistory", "RULE-UTILITY-FUNCTION FLOWUTILITIES PZADDSTEPTOSTAGEHISTORY--(PUBLIC73445A40D89E5EB234BA7C1BA62D7DEE #20180713T133139.110 GMT", "08-01-01", "20180713T133139.110 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the library function getPublicAPI through a lazily linked call site.
  private static PublicAPI getPublicApi()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try
      {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "getPublicAPI", getPublicAPIType(), "pega_rules_utilities", "getPublicAPI--()"), null);
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try
    {
      // The cast to PublicAPI makes the call's type ()PublicAPI, which is exactly what invokeExact
      // requires and what site checked before caching.
      return (PublicAPI)((CallSite)linked.get()).getTarget().invokeExact();
    }
    catch (Throwable thrown)
    {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle linkHandle()
  {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try
      {
        // linkFunction is looked up with type (Lookup, String, MethodType, Object[])CallSite. A
        // reflective failure is converted by failure, and a LinkageError is cached as it is.
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkFunctionType()
  {
    Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType getPublicAPIType()
  {
    Class[] parameters = new Class[0];
    return MethodType.methodType(PublicAPI.class, parameters);
  }

  // Caches linked call sites and handles, or the linkage error that occurred.
  private static final class CallSiteLinkage
  {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first entry written to a cell is kept, so all callers share one call site or one
      // error.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return (CallSiteLinkage)cells.get(cell);
    }

    Object get()
    {
      if (this.error != null) {
        // A cached error is rethrown on every call, so linking is never retried.
        throw this.error;
      }
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite)
        {
          if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
            throw new WrongMethodTypeException();
          }
          return made;
        }
        throw new ClassCastException();
      } catch (Error error) { throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The bootstrap must take at least two parameters, with Lookup first. Its result is passed
        // through an identity handle for the class in arguments[2], so a value of another type
        // fails and is wrapped in BootstrapMethodError.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
        {
          throw new BootstrapMethodError(); }
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error) {
        throw error; } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      Object error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return (LinkageError)error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The unchecked cast lets any throwable, checked ones included, leave getPublicApi without a
      // throws clause.
      throw (T) thrown;
    }
  }
}
