/*
 * Emits the body call of a flow action along one of two paths. When pyParamMethodName holds a
 * name, it appends a plain call to that method. When the name is null, it emits key-map text under
 * a fresh unique id and then a tools.doActivity call on that id with the step and parameter pages.
 * The key-map text comes from a library function that is linked on first use through method
 * handles. The nested Linkage class caches each linked handle, or the error raised while linking
 * it, in a two-cell atomic array so that later calls reuse the outcome.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.ExpressionMap;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class flowActionMethodCall_080101__928389859060310601 extends pega_processengine_flowactionfua implements Function
{
  private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_processengine_flowactionfua.class);

  public Object invoke(Object[] aArgs) throws Exception
  {
    flowActionMethodCall08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI)aArgs[0], (ClipboardPage)aArgs[1]);
    return null;
  }

  public static final void flowActionMethodCall08_01_01(com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage aAssemblerContext) {
  com.lanritec.belvarex.pub.generator.FirstUseAssembler fua = (com.lanritec.belvarex.pub.generator.FirstUseAssembler)aAssemblerContext.getObject(".pyFUAInstance");
  com.lanritec.belvarex.pub.generator.JavaGeneratorExtended assembler = (com.lanritec.belvarex.pub.generator.JavaGeneratorExtended)aAssemblerContext.getObject(".pyAssembler");
  boolean tIsEditing = fua.isEditing();

  String aMethodName = aAssemblerContext.getString("pyParamMethodName");
  com.lanritec.belvarex.pub.generator.ExpressionMap aKeys = (com.lanritec.belvarex.pub.generator.ExpressionMap)aAssemblerContext.getObject("pyParamKeys");

  // A null name selects the doActivity path, and any other value is emitted as a direct method
  // call.
  if (aMethodName == null) {
    // The same id goes to addStringMap and becomes doActivity's first argument, so both emitted
    // lines refer to one name.
    String keys = fua.getUniqueID("keys");
    String keyString = addStringMapSite(keys, aKeys);
    fua.addCode(keyString);
 
    fua.addCode("tools.doActivity(").append(keys).append(", tools.getStepPage(), tools.getParameterPage());\n");
  }
  else
    fua.addCode(aMethodName).append("();\n");

  return;
  }
  private static final String[] pzMetadataString = new String[] {
        "flowActionMethodCall",
        "RULE-UTILITY-FUNCTION FLOWACTIONFUA FLOWACTIONMETHODCALL #20180713T133137.551 GMT",
        "08-01-01",
        "20180713T133137.551 GMT",
        "Pega-ProcessEngine",
        "Final"
  };
  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
    // [key, majorVersion] = [ruleset, num]
    return new String[] {
        pzMetadataString[4],
        pzMetadataString[2]
    };
  }

  // calls the library function addStringMap of pega_rules_decision, linked on first use
  private static String addStringMapSite(String keys, ExpressionMap keyMap) {
    // Cell 0 caches the addStringMap call site, so linking happens only while the cell is still
    // null.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // keep uses compareAndSet, so when two threads link at once the first stored result wins
        // and both use it. A LinkageError is stored rather than thrown, and get rethrows it on
        // every later call.
        linked = Linkage.keep(0,
            Linkage.site(linkFunctionHandle(), MethodHandles.lookup(), "addStringMap", addStringMapType(),
            "pega_rules_decision", "addStringMap--(String,com.lanritec.p9a9c671cccf7adfdda0c0e9f58ab0390"),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact requires the static call type to be exactly (String, ExpressionMap)String,
      // which is why the result is cast to String; site has already checked that the target has
      // that type.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(keys, keyMap);
    } catch (Throwable thrown) {
      // Failures from the target, and the stored linking error thrown by get, leave this method
      // unchanged.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle, which is the static linkFunction of
   * IdyLibraryCallLinkageHandler looked up with the signature from bootstrapType.
   */
  private static MethodHandle linkFunctionHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        // failure turns a reflection exception into the matching LinkageError, so the cell always
        // holds an error of that one type.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The Lookup, the name and the call type come first, then an Object[] for further arguments;
    // findStatic throws NoSuchMethodException if linkFunction has any other signature.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType addStringMapType() {
    Class<?>[] parameters = {String.class, ExpressionMap.class};
    return MethodType.methodType(String.class, parameters);
  }

  // holds a linked value or the error raised while linking it
  private static final class Linkage {
    /**
     * Index 0 holds the addStringMap call site and index 1 holds the bootstrap handle; a null cell
     * means not yet linked.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Returns whatever the cell holds after the attempt, which may be another thread's earlier
     * result rather than the new one.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored error on every call, so a failed link fails the same way each time and is
     * never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the call type, so the bootstrap result must be a CallSite whose target type
     * equals it exactly.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Everything else, including the ClassCastException and WrongMethodTypeException thrown
        // above, is wrapped in BootstrapMethodError, which is a LinkageError that addStringMapSite
        // can store.
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError that is already the cause is returned as it is. Otherwise the exception kind
     * picks the error, defaulting to IncompatibleClassChangeError; for example,
     * NoSuchMethodException becomes NoSuchMethodError with the same message.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // Uses the original cause if there is one, else the exception itself, so the underlying
      // failure stays in the trace.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The generic throws clause hides checked types from the compiler, so any Throwable is
     * rethrown unchanged; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
