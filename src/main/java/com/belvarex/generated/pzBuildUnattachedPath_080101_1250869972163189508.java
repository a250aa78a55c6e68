/*
 * Walks the shapes under .pyModelProcess.pyShapes of a flow definition and appends path steps to
 * cpSteps for shapes not yet covered. It makes two passes, both sharing and growing the
 * shapesExamined vector. The first pass starts a path at each unexamined shape that is not in the
 * list from pzGetAttachedToShapes. The second starts one at each shape still unexamined whose
 * container reference exists and does not contain SplitJoin. Each start calls library functions
 * through lazily linked call sites, and the nested Linkage class caches each site, or its linking
 * error, in its own slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * <p>
 * Generated from rule <i>Rule-Utility-Function
 * PZPROCESSARCHITECT.PZBUILDUNATTACHEDPATH</i>
 * </p>
 *
 **/
public class pzBuildUnattachedPath_080101_1250869972163189508 extends pega_processarchitect_pzprocessarchitect implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processarchitect_pzprocessarchitect.class);

  /**
   * {@inheritDoc}
   **/
  @Override
  public Object invoke(Object[] aArgs) throws Exception
  {
    // Arguments are cast by position, so a wrong type in any slot fails with ClassCastException
    // before any step is added.
    pzBuildUnattachedPath08_01_01((ClipboardPage) aArgs[0], (ClipboardProperty) aArgs[1], (Vector) aArgs[2]);
    return null;
  }

  public static final void pzBuildUnattachedPath08_01_01(ClipboardPage flowDefinitionPage, ClipboardProperty cpSteps, Vector shapesExamined)
  {
    // Fetched once and used only by the first pass.
    List toList = pzGetAttachedToShapes(flowDefinitionPage);

    ClipboardProperty shapesProp = flowDefinitionPage.getProperty(".pyModelProcess.pyShapes");

    Iterator it = shapesProp.iterator();
    while (it.hasNext())
    {
      String pymoid = ((ClipboardProperty) it.next()).getPageValue().getStringIfPresent("pyMOId");
      // Vector.contains compares with equals, so IDs match by their text. The vector is also
      // handed to buildRemainingPath, so both passes see whatever it holds after each call.
      if (!shapesExamined.contains(pymoid) && !toList.contains(pymoid))
      {
        addShapeToPath(flowDefinitionPage, pymoid, cpSteps);
        buildRemainingPath(flowDefinitionPage, pymoid, cpSteps, shapesExamined);
        // The start shape is marked only after its path is built, which keeps the second pass from
        // starting from it again.
        shapesExamined.add(pymoid);
      }
    }
    // A fresh iterator rescans from the first shape, now skipping every ID the first pass added.
    it = shapesProp.iterator();
    while (it.hasNext())
    {
      ClipboardProperty shape = (ClipboardProperty) it.next();
      String pymoid = (shape.getPageValue()).getStringIfPresent("pyMOId");
      String pycontainerref = ((shape.getPageValue())).getStringIfPresent("pyContainerRef");
      // A shape with no container reference is never started here. For example, one whose
      // reference is SplitJoin1 is skipped, while a shape in any other container is started.
      if (!shapesExamined.contains(pymoid) && pycontainerref != null && !(pycontainerref.contains("SplitJoin")))
      {
        // This calls the same library functions as the first pass, but through separate call sites
        // in slots 3 and 4.
        addUnattachedShapeToPath(flowDefinitionPage, pymoid, cpSteps);
        buildUnattachedRemainingPath(flowDefinitionPage, pymoid, cpSteps, shapesExamined);
        shapesExamined.add(pymoid);
      }
    }
  }

  // ///////////////////////////////////////////////////////////////////////////
  // //
  // Metadata structures - hooks to Pega Platform features //
  // //
  // Instance ID:
  // RULE-UTILITY-FUNCTION PZPROCESSARCHITECT PZBUILDUNATTACHEDPATH #20180713T141333.135 GMT //
  // Last Update Timestamp: 20180713T141333.135 GMT //
  // //
  // ///////////////////////////////////////////////////////////////////////////
  private static final String[] pzMetadataString = { "pzBuildUnattachedPath", //$NON-NLS-1$
    "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT PZBUILDUNATTACHEDPATH #20180713T141333.135 GMT", //$NON-NLS-1$
    "08-01-01", //$NON-NLS-1$
    "20180713T141333.135 GMT", //$NON-NLS-1$
    "Pega-ProcessArchitect", //$NON-NLS-1$
    "Final" //$NON-NLS-1$
  };

  /**
   * {@inheritDoc}
   **/
  @Override
  public final String[] pzGetMetaData()
  {
    // Returns the shared array itself, not a copy.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Returns a new array holding the fifth and then the third metadata entry.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the library function AddShapeToPath, linking its call site on first use.
  private static void addShapeToPath(ClipboardPage flowDefinitionPage, String shapeId, ClipboardProperty cpSteps)
  {
    // Slots 0, 2, 3 and 4 hold call sites, and slot 1 holds the bootstrap handle.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The requested type comes from addShapeToPathType, so site refuses a linked target of any
        // other type.
        linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "AddShapeToPath", addShapeToPathType(), "pega_processarchitect_pzprocessarchitect", "AddShapeToPath--(ClipboardPage,String,ClipboardProperty)"), null);
      }
      catch (LinkageError error)
      {
        // The error is cached, so every later call rethrows it from get without relinking.
        linked = Linkage.keep(0, null, error);
      }
    }
    // The call is a statement, so invokeExact's symbolic type is
    // (ClipboardPage,String,ClipboardProperty)void. That matches the linked type only while the
    // parameters keep exactly these declared types.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(flowDefinitionPage, shapeId, cpSteps);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the target's throwable unchanged, checked or not.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle linkFunctionHandle()
  {
    // The one bootstrap handle serves all four call sites. If its lookup failed, each site's catch
    // stores the same cached error in its own slot.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // failure maps the reflective exception to the matching LinkageError, so the slot holds
        // only a handle or such an error.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    // This is the shape linkFunction must have for findStatic to find it: lookup, name, type and
    // extra arguments in, CallSite out.
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType addShapeToPathType()
  {
    Class<?>[] parameters = { ClipboardPage.class, String.class, ClipboardProperty.class };
    // The void return matches the statement-form invokeExact calls.
    return MethodType.methodType(void.class, parameters);
  }

  // Calls the library function BuildRemainingPath, linking its call site on first use.
  private static void buildRemainingPath(ClipboardPage flowDefinitionPage, String sourceShape, ClipboardProperty cpSteps, Vector shapesExamined)
  {
    // Slot 2 caches the call site for BuildRemainingPath.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        // The descriptor string goes to the bootstrap exactly as written, along with the library
        // name.
        linked = Linkage.keep(2, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "BuildRemainingPath", buildRemainingPathType(), "pega_processarchitect_pzprocessarchitect", "BuildRemainingPath--(ClipboardPad243669d719ef5953da776b5c476f7e9"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    // As with addShapeToPath, the argument types and the void statement form must match
    // buildRemainingPathType exactly.
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(flowDefinitionPage, sourceShape, cpSteps, shapesExamined);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType buildRemainingPathType()
  {
    Class<?>[] parameters = { ClipboardPage.class, String.class, ClipboardProperty.class, Vector.class };
    // The Vector parameter lets the linked function read and add to the same shapesExamined vector
    // the caller holds.
    return MethodType.methodType(void.class, parameters);
  }

  private static void addUnattachedShapeToPath(ClipboardPage flowDefinitionPage, String shapeId, ClipboardProperty cpSteps)
  {
    // Slot 3 is linked from the same names and descriptor as slot 0, but resolved and cached
    // independently.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(3, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "AddShapeToPath", addShapeToPathType(), "pega_processarchitect_pzprocessarchitect", "AddShapeToPath--(ClipboardPage,String,ClipboardProperty)"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(flowDefinitionPage, shapeId, cpSteps);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static void buildUnattachedRemainingPath(ClipboardPage flowDefinitionPage, String sourceShape, ClipboardProperty cpSteps, Vector shapesExamined)
  {
    // Slot 4 is linked like slot 2 but cached on its own, so a failure in one slot does not fill
    // the other.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(4, Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "BuildRemainingPath", buildRemainingPathType(), "pega_processarchitect_pzprocessarchitect", "BuildRemainingPath--(ClipboardPad243669d719ef5953da776b5c476f7e9"), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(flowDefinitionPage, sourceShape, cpSteps, shapesExamined);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  // Holds a linked value or the error from linking it, one slot per call site.
  private static final class Linkage
  {
    /**
     * There are five slots, one per use above, and keep only ever fills them from null.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // Only the first store into an empty slot wins. A thread that lost the race gets the stored
      // entry back instead of its own.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get()
    {
      // Rethrows the cached linking error on every use, so a failed slot fails each call the same
      // way.
      if (error != null)
      {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
        {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, and a target of any other type is refused
        // before it is cached.
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
        {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        // Non-Error throwables, including the two exceptions above, become BootstrapMethodError,
        // which the callers' LinkageError catch blocks then cache.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
        {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
      if (thrown.getCause() instanceof LinkageError)
      {
        // A cause that is already a LinkageError is returned unchanged.
        return (LinkageError) thrown.getCause();
      }
      // Defaults to IncompatibleClassChangeError, replaced below for access, method and field
      // lookups. For example, IllegalAccessException becomes IllegalAccessError.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
      {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException)
      {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException)
      {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is set to the original's cause when it has one, otherwise to the original
      // exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The erased cast throws the throwable as it is, and T is inferred as RuntimeException at
      // each call site.
      throw (T) thrown;
    }
  }
}
