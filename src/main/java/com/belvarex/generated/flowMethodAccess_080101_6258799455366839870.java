/*
 * Handles a flow method access step: invoke unpacks a tools object and an assembler context page.
 * The static method forwards both to the library function flowMethodCall, then sets
 * pyReturnAccessCode to 0. The call is linked on first use. linkerHandle finds a static
 * linkFunction handle, and site runs it as a bootstrap to build a CallSite whose target must have
 * the type flowMethodType. CallSiteLinkage stores each result, or the LinkageError raised, in one
 * of two shared atomic cells, so later calls reuse it without linking again.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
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

public class flowMethodAccess_080101_6258799455366839870 extends pega_processengine_flowfua implements Function
{
  private static final LogHelper oLog;

  @Override
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    // aArgs must hold at least two elements, a PublicAPI then a ClipboardPage; otherwise the index
    // or cast throws before any work is done. The function has no result, so null is returned.
    flowMethodAccess08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowMethodAccess08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

    JavaGeneratorExtended assembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");

    boolean needCheck = fua.isEditing();

    ExpressionMap paramKeys = (ExpressionMap)aAssemblerContext.getObject("pyParamKeys");

    // The library call runs before the return code is written, so if flowMethodCall throws,
    // pyReturnAccessCode keeps whatever value it had.
    invokeFlowMethodCall(tools, aAssemblerContext);

    aAssemblerContext.getProperty("pyReturnAccessCode").setValue(0);
  }

  /**
   * Slots 4 and 2 are the ones getRuleSetForUnqualifiedVersion hands out, in that order.
   */
  private static final String[] pzMetadataString = { "flowMethodAccess", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODACCESS #20180713T133137.659 GMT", "08-01-01", "20180713T133137.659 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData()
  {
    // Returns the shared static array itself, so a write into it by a caller is seen by every
    // later caller.
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the library function flowMethodCall through a lazily linked call site.
  private static void invokeFlowMethodCall(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    // Cell 0 holds the linked flowMethodCall site; once it is filled, by a site or by an error,
    // the bootstrap is not run again.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // Two threads may both reach this point and both run the bootstrap, but keep installs only
        // the first result and both go on with that one.
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(linkerHandle(), MethodHandles.lookup(), "flowMethodCall", flowMethodType(),
                "pega_procom_flowfua", "flowMethodCall--(PublicAPI,ClipboardPage)"), null);
      } catch (LinkageError error) {
        // The failure is cached as well, so every later call rethrows the same error rather than
        // trying to link again.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite)linked.get()).getTarget().invokeExact(tools, aAssemblerContext);
    } catch (Throwable t) {
      // pass rethrows the original throwable unchanged, checked or not, so callers see
      // flowMethodCall's own exception; the throw keyword only satisfies the compiler.
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle linkerHandle()
  {
    // Cell 1 caches the bootstrap handle apart from the call site in cell 0, so the lookup runs at
    // most once per successful store.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()),
            null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure is turned into the matching LinkageError, so both failure
        // paths are stored and rethrown the same way.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkerType()
  {
    // Describes a bootstrap taking a lookup, a name, a method type and trailing extra arguments,
    // and returning a CallSite.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType flowMethodType()
  {
    // Void.TYPE makes the return type void, matching the call through invokeExact, which uses no
    // result.
    return MethodType.methodType(Void.TYPE, PublicAPI.class, ClipboardPage.class);
  }

  // Holds a linked value, or the linkage error to rethrow, once per cell.
  private static final class CallSiteLinkage
  {
    /**
     * Slot 0 is the call site and slot 1 the bootstrap handle; a slot, once set, is never
     * replaced.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int n, Object value, LinkageError error)
    {
      // compareAndSet succeeds only on an empty slot, so the first value stored wins; the re-read
      // returns that winner even when this thread lost the race.
      cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
      return cells.get(n);
    }

    Object get()
    {
      // A stored error takes precedence; when it is set, value is null.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args)
    {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the expected MethodType; a target of any other type is rejected here.
        if (!((CallSite)made).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args)
    {
      try {
        // The bootstrap must take at least two parameters with a Lookup first. The identity handle
        // for the class in args[2] then casts the bootstrap's result to that class.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e)
    {
      // A cause that is already a LinkageError is returned as is. Otherwise the error kind follows
      // the exception type: for example, NoSuchMethodException from findStatic becomes
      // NoSuchMethodError, and other types fall back to IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      // The underlying cause is kept, or e itself when it has none, so the stack trace still shows
      // where the lookup failed.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T
    {
      throw (T)t;
    }
  }

  static {
    oLog = new LogHelper(pega_processengine_flowfua.class);
  }
}
