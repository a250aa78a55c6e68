/*
 * Collects the most likely path through a flow definition, one step at a time, starting from a
 * given task. At each level it takes the first connector whose target shape is not yet in the step
 * list. It appends that connector, calls AddShapeToPath for the target, then hands off to
 * BuildMostLikelyPath with the target as the new start. invoke unpacks three arguments into the
 * static entry point. Connector lookup and the membership test go through call sites that are
 * linked on first use by one shared bootstrap handle. CallLinkage stores each linked site, or the
 * LinkageError raised while linking it, in a slot of a static atomic array so later calls reuse
 * it.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;

public class BuildMostLikelyPath_080101__3148225540398543054 extends pega_processarchitect_pzprocessarchitect   implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

  /**
   * Unpacks args by position as page, from-task name and step list. A wrong element type or a
   * short array fails with ClassCastException or ArrayIndexOutOfBoundsException before any work is
   * done. The method always returns null.
   */
  public Object invoke(Object[] args)
    throws Exception
  {
    BuildMostLikelyPath08_01_01((ClipboardPage) args[0], (String) args[1], (ClipboardProperty) args[2]);
    return null;
  }

  /**
   * At most one connector is taken per call, because the loop stops at the first usable one. So
   * each level adds one connector plus whatever AddShapeToPath adds before the recursive hand-off.
   */
  public static final void BuildMostLikelyPath08_01_01(ClipboardPage flowDefinitionPage,
                                                      String fromTask,
                                                      ClipboardProperty cpSteps)
  {

    Vector sortedToTasks = getSortedConnectors(flowDefinitionPage, fromTask);
    // A null or empty connector list ends the path here and leaves cpSteps untouched.
    if (sortedToTasks == null || sortedToTasks.size() == 0)
    {
      return;
    }

    for (int idx = 0; idx < sortedToTasks.size(); idx++)
    {
      ClipboardProperty cpConnector = (ClipboardProperty) sortedToTasks.elementAt(idx);
      ClipboardPage pgConnector = cpConnector.getPageValue();
      String toTask = pgConnector.getStringIfPresent(".pyTo");

      // The target name is matched against the .pyMOId values already in cpSteps. For example,
      // with connectors to "", "B" (already listed) and "C", the first two are skipped and only
      // the connector to "C" is used.
      if (toTask != null && toTask.length() > 0 && !isInPageList(toTask, ".pyMOId", cpSteps))
        {
          // The connector page is added before the shape, so it comes ahead of whatever
          // AddShapeToPath appends for the target.
          cpSteps.add(pgConnector);
          AddShapeToPath(flowDefinitionPage, toTask, cpSteps);
          BuildMostLikelyPath(flowDefinitionPage, toTask, cpSteps);
          break;
        }
    }
  }

  /**
   * Entry 4 is the name and entry 2 is the version string, and getRuleSetForUnqualifiedVersion
   * returns exactly these two.
   */
  private static final String pzMetadataString[] = {
    "BuildMostLikelyPath",
    "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT BUILDMOSTLIKELYPATH #20180713T141333.043 GMT",
    "08-01-01",
    "20180713T141333.043 GMT",
    "Pega-ProcessArchitect",
    "Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Builds a new two-element array on every call, with the name first and the version second.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  /**
   * Slot 0 holds the linked site. A LinkageError thrown while linking is stored in the slot too,
   * so every later call rethrows that same error from linkage.get() instead of trying to link
   * again.
   */
  private static Vector getSortedConnectors(ClipboardPage flowPage, String fromTask) {
    CallLinkage linkage = CallLinkage.cells.get(0);

    if (linkage == null)
    {
      try
      {
        // Passes the lookup, method name, expected type, library name and signature string to the
        // bootstrap. site() rejects any target whose type is not exactly sortedConnectorsType(),
        // which the invokeExact below relies on.
        linkage = CallLinkage.keep(0, CallLinkage.site(linkageBootstrap(), java.lang.invoke.MethodHandles.lookup(), "getSortedConnectorsForDoc", sortedConnectorsType(), "pega_processarchitect_pzprocessarchitect", "getSortedConnectorsForDoc--(ClipboardPage,String)"), null);

      }
      catch (LinkageError e)
      {
        linkage = CallLinkage.keep(0, null, e);
      }
    }

    try
    {
      // invokeExact needs the call's static types to be exactly (ClipboardPage,String)Vector, and
      // the cast on the result is part of that signature.
      return (Vector) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(flowPage, fromTask);
    }
    catch (Throwable throwable)
    {
      // pass rethrows the original throwable unchanged, whether checked or not, without wrapping
      // it.
      throw CallLinkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to the static linkFunction. The first link of either
   * getSortedConnectors or isInPageList resolves it through here.
   */
  private static java.lang.invoke.MethodHandle linkageBootstrap()
  {
    CallLinkage linkage = CallLinkage.cells.get(1);

    if (linkage == null)
    {
      try
      {
        linkage =
          CallLinkage.keep(
            1,
            java.lang.invoke.MethodHandles.lookup().findStatic(
              com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class,
              "linkFunction",
              linkFunctionType()),
            null);
      }
      catch (ReflectiveOperationException e)
      {
        // Reflective lookup failures are turned into a LinkageError so the slot can store them the
        // same way as other linking errors.
        linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
      }
      catch (LinkageError e)
      {
        linkage = CallLinkage.keep(1, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType linkFunctionType()
  {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                                                  new Class<?>[]
                                                  {java.lang.invoke.MethodHandles.Lookup.class, String.class,
                                                   java.lang.invoke.MethodType.class, Object[].class});
  }

  private static java.lang.invoke.MethodType sortedConnectorsType()
  {
    return java.lang.invoke.MethodType.methodType(java.util.Vector.class,
                                                  new Class<?>[]
                                                  {com.lanritec.belvarex.pub.clipboard.ClipboardPage.class,
                                                   String.class});
  }

  private static boolean isInPageList(String value, String propertyName, ClipboardProperty cpSteps)
  {
    // Uses the same link-once pattern as getSortedConnectors, here in slot 2.
    CallLinkage linkage = CallLinkage.cells.get(2);

    if (linkage == null)
    {
      try
      {
        linkage =
          CallLinkage.keep(
            2,
            CallLinkage.site(
              linkageBootstrap(),
              java.lang.invoke.MethodHandles.lookup(),
              "IsInPageList",
              isInPageListType(),
              "pega_rules_utilities",
              "IsInPageList--(String,String,ClipboardProperty)"),
            null);
      }
      catch (LinkageError e)
      {
        linkage = CallLinkage.keep(2, null, e);
      }
    }

    try
    {
      return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(
        value,
        propertyName,
        cpSteps);
    }
    catch (Throwable throwable)
    {
      throw CallLinkage.<RuntimeException>pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType isInPageListType()
  {
    return java.lang.invoke.MethodType.methodType(boolean.class,
                                                  new Class<?>[]
                                                  {String.class, String.class,
                                                   com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class});
  }

  private static final class CallLinkage
  {
    /**
     * One slot per linked item: 0 is the connector lookup, 1 the bootstrap handle and 2 the
     * membership test. The array length must be greater than the highest index used.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(3);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet from null means the first thread to store a result wins. A thread that loses
      // the race drops its own result and gets back the stored one, so all callers share a single
      // entry.
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      if (error != null)
      {
        // A stored linking error is thrown again on every use of this entry.
        throw error;
      }

      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
    {
      Object result;

      try
      {
        result = (Object) bootstrap.invokeWithArguments(arguments);

        if (!(result instanceof java.lang.invoke.CallSite))
        {
          throw new ClassCastException();
        }

        // arguments[2] is the MethodType the caller passed. An exact match is required because
        // callers use invokeExact.
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
      }
      catch (Error error)
      {
        // Errors pass through unchanged, and any other throwable is wrapped in
        // BootstrapMethodError.
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }

      return (Object) result;
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Only a bootstrap whose first parameter is a Lookup and that takes at least two
        // parameters is invoked. Its result is passed through an identity handle of type
        // arguments[2], which checks it against that type. Any other shape ends in
        // BootstrapMethodError.
        if (bootstrap.type().parameterCount() >= 2 &&
               bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)
        {
          return (Object) (java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap
                                                                                                   .invokeWithArguments(
                                                                                                     arguments)));
        }
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable throwable)
      {
        throw new BootstrapMethodError(throwable);
      }

      throw new BootstrapMethodError();
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // A cause that is already a LinkageError is returned as it is.
      if (e.getCause() instanceof LinkageError)
      {
        return (LinkageError) e.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException)
      {
        result = new IllegalAccessError(e.getMessage());
      }

      // The exception types are distinct, so at most one of these overrides applies. For example,
      // a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
      // exception.
      if (e instanceof NoSuchMethodException)
      {
        result = new NoSuchMethodError(e.getMessage());
      }

      if (e instanceof NoSuchFieldException)
      {
        result = new NoSuchFieldError(e.getMessage());
      }

      result.initCause(e.getCause() == null ? e : e.getCause());

      return result;
    }

    /**
     * T is inferred as RuntimeException at the call sites, so any Throwable can be thrown without
     * a throws clause. The cast is erased, and the return type exists only so callers can write
     * throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    {
      throw (T) throwable;
    }
  }
}
