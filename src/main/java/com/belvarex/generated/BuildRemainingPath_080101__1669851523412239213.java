/*
 * Walks a flow definition from one task and adds every reachable connector and shape to a step
 * list. It follows all outgoing connectors, where the most likely path follows only the first. A
 * caller-supplied Vector of examined shape names is shared down the recursion so that each shape
 * is expanded at most once. invoke unpacks four arguments into the static entry point. Connector
 * lookup and the two membership tests go through call sites that are linked once and kept in
 * CallLinkage slots, with one slot per call site.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;

import java.lang.invoke.WrongMethodTypeException;
import java.util.Vector;

public class BuildRemainingPath_080101__1669851523412239213 extends pega_processarchitect_pzprocessarchitect   implements Function
{

  private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

  /**
   * Unpacks args by position as page, from-task name, step list and examined-shapes Vector, then
   * returns null. A wrong element type or a short array fails before any work is done.
   */
  public Object invoke(Object[] args)
    throws Exception
  {
    BuildRemainingPath08_01_01((ClipboardPage) args[0], (String) args[1], (ClipboardProperty) args[2], (Vector) args[3]);
    return null;
  }

  /**
   * shapesExamined must not be null and is changed in place. Passing the same Vector down the
   * recursion is what stops a cycle from looping forever.
   */
  public static final void BuildRemainingPath08_01_01(ClipboardPage flowDefinitionPage,
                                                      String fromTask,
                                                      ClipboardProperty cpSteps,
                                                      Vector shapesExamined)
  {
    // The start activity is read but its value is not used
    flowDefinitionPage.getString(".pyStartActivity");

    Vector sortedToTasks = getSortedConnectors(flowDefinitionPage, fromTask);
    if (sortedToTasks == null || sortedToTasks.size() == 0)
    {
      return;
    }

    for (int idx = 0; idx < sortedToTasks.size(); idx++)
    {
      ClipboardProperty cpConnector = (ClipboardProperty) sortedToTasks.elementAt(idx);
      ClipboardPage pgConnector = cpConnector.getPageValue();
      String toTask = pgConnector.getStringIfPresent(".pyTo");

      // Connectors with no target or an empty target are skipped entirely, so their own .pyMOId is
      // never checked or added.
      if (toTask != null && toTask.length() > 0)
      {
        String connID = pgConnector.getString(".pyMOId");
        // Here the connector's own id is tested, which differs from the most likely path's test on
        // the target name. A connector that is already listed is not added twice, but its target
        // can still be expanded below.
        if (!isInPageList(connID, ".pyMOId", cpSteps))
        {
          cpSteps.add(pgConnector);
        }

        // For example, if shapes "B" and "C" both lead to "D", the first connector to "D" records
        // and expands it. The second one may add its connector page but does not recurse again.
        if (!shapesExamined.contains(toTask))
        {
          shapesExamined.add(toTask);
          // The shape is added only if no step already carries its name as .pyMOId. The recursion
          // still runs even when the shape was already present.
          if (!isInPageListAgain(toTask, ".pyMOId", cpSteps))
          {
            AddShapeToPath(flowDefinitionPage, toTask, cpSteps);
          }
          BuildRemainingPath(flowDefinitionPage, toTask, cpSteps, shapesExamined);
        }
      }
    }
  }

  /**
   * Entry 4 is the name and entry 2 the version string; getRuleSetForUnqualifiedVersion returns
   * these two.
   */
  private static final String pzMetadataString[] = {
    "BuildRemainingPath",
    "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT BUILDREMAININGPATH #20180713T141333.046 GMT",
    "08-01-01",
    "20180713T141333.046 GMT",
    "Pega-ProcessArchitect",
    "Final"};

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array each time, with the name first and the version second.
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }

  /**
   * Slot 0 keeps the linked connector-lookup site. A LinkageError from linking is stored and
   * rethrown on every later call instead of being retried.
   */
  private static Vector getSortedConnectors(ClipboardPage flowPage, String fromTask) {
    CallLinkage linkage = CallLinkage.cells.get(0);

    if (linkage == null)
    {
      try
      {
        // site() checks that the bootstrap result is a CallSite whose target type equals
        // sortedConnectorsType(). That check lets the invokeExact below run without a type
        // mismatch.
        linkage = CallLinkage.keep(0, CallLinkage.site(linkageBootstrap(), java.lang.invoke.MethodHandles.lookup(), "getSortedConnectorsForDoc", sortedConnectorsType(), "pega_processarchitect_pzprocessarchitect", "getSortedConnectorsForDoc--(ClipboardPage,String)"), null);

      }
      catch (LinkageError e)
      {
        linkage = CallLinkage.keep(0, null, e);
      }
    }

    try
    {
      return (Vector) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(flowPage, fromTask);
    }
    catch (Throwable throwable)
    {
      // Any throwable from the target, checked or not, reaches the caller unchanged through pass.
      throw CallLinkage.<RuntimeException>pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to linkFunction, which every other slot uses as its bootstrap the
   * first time it links.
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
        // Maps reflective lookup failures to a matching LinkageError so they can be stored in the
        // slot like other linking errors.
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
    // The membership test for connector ids is linked in slot 2.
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

  /**
   * Links the same IsInPageList target as isInPageList, but in its own slot 3. This gives the
   * second call site its own CallSite and its own stored failure.
   */
  private static boolean isInPageListAgain(String value, String propertyName, ClipboardProperty cpSteps)
  {
    CallLinkage linkage = CallLinkage.cells.get(3);

    if (linkage == null)
    {
      try
      {
        linkage =
          CallLinkage.keep(
            3,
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
        linkage = CallLinkage.keep(3, null, e);
      }
    }

    try
    {
      // The boolean cast and exact argument types must match isInPageListType() for invokeExact to
      // succeed.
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

  private static final class CallLinkage
  {
    /**
     * Slots: 0 connector lookup, 1 bootstrap handle, 2 connector-id test, 3 shape-name test. The
     * length of 4 must stay above the highest index used.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(4);

    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int cell, Object value, LinkageError error)
    {
      // Only a null slot is replaced, so concurrent first calls agree on one stored entry and the
      // losers' results are thrown away.
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // A failed link stays failed: the stored error is thrown on each use.
      if (error != null)
      {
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

        // arguments[2] holds the MethodType given by the caller, and the target type must match it
        // exactly.
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
      }
      catch (Error error)
      {
        // Errors propagate as they are, and other throwables are wrapped in BootstrapMethodError.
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
        // Requires a bootstrap that takes a Lookup first and at least two parameters. Its result
        // goes through an identity handle of type arguments[2] for a type check, and otherwise
        // BootstrapMethodError is thrown.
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
      // If the cause is already a LinkageError it is returned directly, without a new wrapper.
      if (e.getCause() instanceof LinkageError)
      {
        return (LinkageError) e.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException)
      {
        result = new IllegalAccessError(e.getMessage());
      }

      if (e instanceof NoSuchMethodException)
      {
        // Only one of these replacements can match, since the exception types are distinct. A
        // NoSuchMethodException without a cause yields a NoSuchMethodError whose cause is that
        // exception.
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
     * T is inferred as RuntimeException, so the compiler needs no throws clause. The erased cast
     * rethrows any Throwable as it is, and the return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    {
      throw (T) throwable;
    }
  }
}
