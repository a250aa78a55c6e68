/*
 * Emits generated Java source into the FirstUseAssembler held in the context page, either a call
 * of a named method or an activity run built from keys. When pyParamMethodName is null, a unique
 * id is taken from the assembler and passed with pyParamKeys to the library function addStringMap,
 * whose returned code string is appended before a tools.doActivity call that uses the same id.
 * Linking that function is lazy and cached in a two-slot atomic array: slot 1 holds the linker
 * handle and slot 0 the call site. Each slot is written once and keeps either the result or the
 * LinkageError, so later calls rethrow the same failure instead of relinking.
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

/*  
 *
 *  This is the Function Java generator for "caseTypeMethodCall08_01_01"
 *
 */

public class caseTypeMethodCall_080101__8835682075959336772 extends pega_processengine_casetypefua implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_processengine_casetypefua.class);

  /**
   * Casts objArray[0] to PublicAPI and objArray[1] to ClipboardPage, so other types raise
   * ClassCastException; it returns null because the result goes into the assembler, not the return
   * value.
   */
  public Object invoke(Object[] objArray)
    throws Exception
  {
    caseTypeMethodCall08_01_01((PublicAPI)objArray[0], (ClipboardPage)objArray[1]);
    return null;
  }

  public static final void caseTypeMethodCall08_01_01(PublicAPI tools, ClipboardPage aAssemblerContext) {

     // The context page must hold a FirstUseAssembler under .pyFUAInstance, or this cast fails
     // before any code is emitted.
     FirstUseAssembler fua = (FirstUseAssembler) aAssemblerContext.getObject(".pyFUAInstance");
     JavaGeneratorExtended assembler = (JavaGeneratorExtended) aAssemblerContext.getObject(".pyAssembler");


     boolean lIsEditing = fua.isEditing();
     // A null method name selects the activity branch, which builds the call from pyParamKeys
     // instead.
     String aMethodName = aAssemblerContext.getString("pyParamMethodName");
     ExpressionMap aKeys = (ExpressionMap) aAssemblerContext.getObject("pyParamKeys");

// @template "caseTypeMethodCall08_01_01"
// Java Assembler for invoking a method stored in the process object's methodmap
// aMethodName: String name of method to call. If missing, use aKeys to find activity
// aKeys: Array of propertyroots that specify activity to invoke, if aMethodName was missing
	if (aMethodName == null) {
		// The one id is passed to addStringMap and then used as the first doActivity argument, so
		// both emitted pieces refer to the same name.
		String keys = fua.getUniqueID("keys");
		String keyString = addStringMapSite(keys, aKeys);
		fua.addCode(keyString);
		// For an id k this emits "tools.doActivity(k, tools.getStepPage(),
		// tools.getParameterPage());" followed by a newline.
		fua.addCode("tools.doActivity(").append(keys).append(", tools.getStepPage(), tools.getParameterPage());\n");
	} else {
		// For a method name doWork this emits "doWork();" followed by a newline, with no
		// arguments.
		fua.addCode(aMethodName).append("();\n");
	}

  }

  /**
   * Fixed metadata; the inline markers give array positions, and getRuleSetForUnqualifiedVersion
   * reads elements 4 and 2.
   */
  private static final String[] pzMetadataString = {
	 /*0*/"caseTypeMethodCall", "RULE-UTILITY-FUNCTION CASETYPEFUA CASETYPEMETHODCALL "
	 + "#20180713T133137.402 GMT",
	 /*2*/"08-01-01", "20180713T133137.402 GMT", "Pega-ProcessEngine",
	 /*5*/"Final"
  };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  /**
   * Builds a new array on every call, holding element 4 then element 2, so callers cannot alter
   * the shared metadata through it.
   */
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {
      pzMetadataString[4], pzMetadataString[2]
    };
  }
  
  
// Links the library function addStringMap on first use and invokes it
private static String addStringMapSite(String lookingForId, ExpressionMap passingParm) {
  // Slot 0 stays null until the first call stores the linked call site or its error.
  $LINKAGE$ linked = $LINKAGE$.cells.get(0);
  if (linked == null)
		try {
			// If two threads race here, put keeps only the first stored cell and both continue
			// with that one.
			linked = $LINKAGE$.put(0, $LINKAGE$.site(linkFunctionHandle(), MethodHandles.lookup(), "addStringMap", addStringMapType(), "pega_rules_decision", "addStringMap--(String,com.lanritec.p9a9c671cccf7adfdda0c0e9f58ab0390"), null);
		} catch (LinkageError errLnk) {
			// The failure is stored, so this call and every later one rethrows the same error from
			// get() and never retries.
			linked = $LINKAGE$.put(0, null, errLnk);
    } 			
  try {
	  // invokeExact needs the exact type (String, ExpressionMap) returning String, which site()
	  // already checked against addStringMapType.
	  return (String)((CallSite)linked.get()).getTarget().invokeExact(lookingForId, passingParm);
	} catch (Throwable throwable) {
	  // pass rethrows any Throwable unchanged, checked ones included, without wrapping.
	  throw $LINKAGE$.pass(throwable);
	} 
}
/**
 * Looks up the static linkFunction of IdyLibraryCallLinkageHandler once and caches the handle in
 * slot 1.
 */
private static MethodHandle linkFunctionHandle() {
  $LINKAGE$ linked = $LINKAGE$.cells.get(1);
  if (linked == null)
	try {
		linked = $LINKAGE$.put(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
	} catch (ReflectiveOperationException errRfl) {
		// Reflective failures are turned into a matching LinkageError, so slot 1 stores errors the
		// same way slot 0 does.
		linked = $LINKAGE$.put(1, null, $LINKAGE$.failure(errRfl));
	} catch (LinkageError errLnk) {
		linked = $LINKAGE$.put(1, null, errLnk);
	}  
  // A stored error is thrown here, reaching the LinkageError catch in addStringMapSite, which then
  // caches it in slot 0 as well.
  return (MethodHandle)linked.get();
}

private static MethodType linkFunctionType() {
  // The linker takes a Lookup, a String name and a MethodType, which match the first three
  // arguments site() is given.
  Class<?>[] parms = { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
  return MethodType.methodType(CallSite.class, parms);
}

private static MethodType addStringMapType() {
  // site() compares the linked target's type against this one.
  Class<?>[] parms = { String.class, ExpressionMap.class };
  return MethodType.methodType(String.class, parms);
}


/**
 * Each cell holds either a value or an error, fixed when it is built.
 */
private static final class $LINKAGE$ {
    /**
     * Index 0 is the addStringMap call site and index 1 the linker handle.
     */
    static final AtomicReferenceArray<$LINKAGE$> cells = new AtomicReferenceArray<>(2);
    private final Object 	 _value;
    private final LinkageError _error;
  
    private $LINKAGE$(Object value, LinkageError error) {
      this._value = value;
      this._error = error;
    }
  
    static $LINKAGE$ put(int id, Object value, LinkageError error) {
      // compareAndSet installs only while the slot is null, so the first writer wins and a later
      // put returns the existing cell, dropping its own value or error.
      cells.compareAndSet(id, null, new $LINKAGE$(value, error));
      return cells.get(id);
    }
  
    Object get() {
      if (this._error != null)
        throw this._error; 
      return this._value;
    }
  
    /**
     * Calls the linker with args and accepts only a CallSite whose target type equals args[2], the
     * requested MethodType.
     */
    static Object site(MethodHandle linkerHandle, Object... args) {
      try {
        Object callSite = linkerHandle.invokeWithArguments(args);
        if (!(callSite instanceof CallSite))
          throw new ClassCastException(); 
        // A target typed (String, ExpressionMap) returning Object fails this check against the
        // String return type, so the mismatch surfaces during linking rather than at invokeExact.
        if (!((CallSite)callSite).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
  
    /**
     * Requires a linker with at least two parameters, the first a Lookup, and passes its result
     * through an identity handle of the class in args[2], which converts it to that type.
     */
    static Object constant(MethodHandle linkerHandle, Object... args) {
      try {
        if (linkerHandle.type().parameterCount() < 2 || linkerHandle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)args[2]).invoke(linkerHandle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      } 
    }
    /**
     * Returns a LinkageError cause as is; otherwise maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their Error forms and any other case to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        error = new IllegalAccessError(e.getMessage()); 
      if (e instanceof NoSuchMethodException)
        error = new NoSuchMethodError(e.getMessage()); 
      if (e instanceof NoSuchFieldException)
        error = new NoSuchFieldError(e.getMessage()); 
      // The cause is the original cause when present, else the exception itself.
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }
    /**
     * T is inferred as an unchecked type at the call, so checked exceptions pass without being
     * declared; the return type lets callers write throw pass(e), though it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T)e;
    }
}
}
