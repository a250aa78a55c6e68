/*
 * Emits the code that starts a flow method, reading a method name and a key map from the assembler
 * context page. With a name it appends a plain call such as name();. Without one, it gets a unique
 * variable name and has the library function addStringMap build key code from that name and the
 * map. It appends that code, then a tools.doActivity call on the variable with the step page and
 * parameter page. addStringMap is linked on first use, and the call site or the linkage error is
 * cached in two shared atomic cells.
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

public class flowMethodCall_080101_6710880371459082597 extends pega_processengine_flowfua
  implements Function
{
  private static final LogHelper oLog;

  @Override
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    flowMethodCall08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowMethodCall08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext)
  {
    FirstUseAssembler fua = (FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");

    JavaGeneratorExtended assembler = (JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");

    boolean needCheck = fua.isEditing();

    String aMethodName = aAssemblerContext.getString("pyParamMethodName");

    ExpressionMap aKeys = (ExpressionMap)aAssemblerContext.getObject("pyParamKeys");

    // Only null selects the doActivity path; an empty string is not null and still takes the
    // direct call, producing just "();".
    if (aMethodName == null) {
      // The same unique name goes into addStringMap and into the doActivity arguments, so both
      // emitted pieces refer to one variable.
      String keys = fua.getUniqueID("keys");

      String keyString = buildKeyString(keys, aKeys);
      // The key code is added before the doActivity line, which fixes the order of the emitted
      // statements.
      fua.addCode(keyString);
      fua.addCode("tools.doActivity(").append(keys).append(", tools.getStepPage(), tools.getParameterPage());\n");
    }
    else
      fua.addCode(aMethodName).append("();\n");
  }

  private static final String[] pzMetadataString = { "flowMethodCall", "RULE-UTILITY-FUNCTION FLOWFUA FLOWMETHODCALL #20180713T133137.671 GMT", "08-01-01", "20180713T133137.671 GMT", "Pega-ProcessEngine", "Final" };

  @Override
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  // Calls the library function addStringMap through a lazily linked call site.
  private static String buildKeyString(String keys, ExpressionMap aKeys)
  {
    // Cell 0 caches the addStringMap site; after the first store, by a site or by an error, no
    // further linking happens.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // Concurrent first calls may each bootstrap, but keep installs only the first result, and
        // every thread uses that one.
        linked = CallSiteLinkage.keep(0,
            CallSiteLinkage.site(linkerHandle(), MethodHandles.lookup(), "addStringMap", keyStringType(),
                "pega_rules_decision", "addStringMap--(String,com.lanritec.p9a9c671cccf7adfdda0c0e9f58ab0390"),
            null);
      } catch (LinkageError error) {
        // Caching the error means each later call rethrows it instead of retrying the bootstrap.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // The String cast and the (String, ExpressionMap) argument types must match keyStringType
      // exactly, or invokeExact fails; site checks the target type when it links.
      return (String)((CallSite)linked.get()).getTarget().invokeExact(keys, aKeys);
    } catch (Throwable t) {
      // The target's exception is rethrown as is, checked or not, without a wrapper.
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle linkerHandle()
  {
    // Cell 1 holds the linkFunction handle used as the bootstrap for cell 0.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()),
            null);
      } catch (ReflectiveOperationException e) {
        // Lookup failures become the matching LinkageError, so the cached failure always has one
        // type.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkerType()
  {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class);
  }

  private static MethodType keyStringType()
  {
    // The addStringMap signature: a String and an ExpressionMap in, a String out.
    return MethodType.methodType(String.class, String.class, ExpressionMap.class);
  }

  // Holds a linked value, or the linkage error to rethrow, once per cell.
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

    static CallSiteLinkage keep(int n, Object value, LinkageError error)
    {
      // Only an empty slot is filled; the following read returns whichever value got there first.
      cells.compareAndSet(n, null, new CallSiteLinkage(value, error));
      return cells.get(n);
    }

    Object get()
    {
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
        // The built target must have the type given in args[2], or a WrongMethodTypeException is
        // raised.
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
      // An existing LinkageError cause is reused; otherwise, for example, IllegalAccessException
      // maps to IllegalAccessError.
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
