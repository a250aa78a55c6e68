/*
 * Compares two string values with an operator string, numerically when both parse as doubles and
 * as text otherwise. pzCompareValues08_01_01 test-parses both values; a NumberFormatException
 * switches to the text path. Each path calls a function linked under the name compareTwoValues,
 * with the two overloads told apart by their method types. The call sites and the shared bootstrap
 * handle are linked lazily and cached once in a three-slot array: 0 numeric, 1 bootstrap handle, 2
 * text. invoke unpacks three strings and boxes the boolean result.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzCompareValues_080101_3800909463032188341 extends pega_uiengine_expressionevaluators implements Function
{
 private static final LogHelper oLog = new LogHelper(pega_uiengine_expressionevaluators.class);

  @Override
  public Object invoke(final Object[] aArgs) throws Exception
  {
    // aArgs[0..2] are the left value, the operator and the right value, and the primitive result
    // is boxed on return.
    final boolean pzReturnValue = pzCompareValues08_01_01((String)aArgs[0], (String)aArgs[1], (String)aArgs[2]);
    return pzReturnValue;
  }

 static public final boolean pzCompareValues08_01_01(String lValue, String operator, String rValue)
 {
try {
Double.valueOf(lValue);
Double.valueOf(rValue);
// The boxed Doubles are unboxed to fit callCompareNumbers' primitive parameters.
return callCompareNumbers(new Double(lValue), operator, new Double(rValue));
} catch (NumberFormatException e) {
       // Reached when either value fails to parse as a double, for example "1.5" against "n/a";
       // both strings go through unchanged.
       return callCompareStrings(lValue, operator, rValue);
     }
 }

  // Rule metadata
  final private static String[] pzMetadataString = {
    "pzCompareValues"
    ,"RULE-UTILITY-FUNCTION EXPRESSIONEVALUATORS PZCOMPAREVALUES #20180713T133337.649 GMT"
    ,"08-01-01"
    ,"20180713T133337.649 GMT"
    ,"Pega-UIEngine"
    ,"Final"
  };

  @Override
  final public String[] pzGetMetaData()
  {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion()
  {
    // Pairs the ruleset name at index 4 with the version at index 2.
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

// Fnc: --------------------------------------------------:|
private static boolean callCompareNumbers(final double val0,final java.lang.String val1,final double val2) {
  // Slot 0 caches the numeric call site; its key "(double,String,double)" selects that overload,
  // and a link failure is stored once and rethrown on every later call.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"compareTwoValues",numericComparisonType(),"pega_rules_expressionevaluators","compareTwoValues--(double,String,double)"),null);
    } catch (final LinkageError e) {linkage = Linkage.keep(0,null,e);}}
  try {
    // invokeExact needs exactly (double,String,double)boolean, which site has already checked
    // against numericComparisonType.
    return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(val0,val1,val2);
  }    catch (final Throwable t) {throw Linkage.pass(t);} }
// Linkage: - inner class ---------------------------------:|
private static final class Linkage {
  /**
   * Slot 0 holds the numeric site, slot 1 the bootstrap handle, slot 2 the text site; null means
   * not yet attempted.
   */
  final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
  final Object value; final LinkageError error;
  // Ctor ---
  Linkage(Object val, LinkageError err) {
    value = val;
    error = err;
  }
  // Store Value or Error Once, Return Cached Cell ---
  static Linkage keep(int i, Object v, LinkageError e) {
    // Only the first stored outcome survives; a thread that loses the race returns the cell
    // already in place.
    cells.compareAndSet(i,null,new Linkage(v,e));
    return cells.get(i);
  }
  Object get() {
    // A cached link failure is thrown again on every access.
    if (error != null) {throw error;}
    else {
      return value;
    }
  }
  /**
   * Runs a bootstrap method whose first parameter is a Lookup and converts its result to the Class
   * in ba[2]; any non-Error becomes a BootstrapMethodError.
   */
  static Object constant(MethodHandle bsm, Object... ba) {
    try {
      if (bsm.type().parameterCount() < 2 ||
	  bsm.type().parameterType(0) != MethodHandles.Lookup.class) {throw new BootstrapMethodError();}
      return MethodHandles.identity((Class<?>)ba[2]).invoke(bsm.invokeWithArguments(ba)); }
    catch (final Error e) {throw e;}
    catch (final Throwable t) {throw new BootstrapMethodError(t);} }
  // Linkage: Call Site -------------------------------------|
  static Object site(MethodHandle handle, Object... arg) {
    try {
      // The result must be a CallSite whose target type equals the expected MethodType in arg[2];
      // otherwise the failure is wrapped in BootstrapMethodError.
      Object res=handle.invokeWithArguments(arg);
      if (!(res instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
      if (!((CallSite)res).getTarget().type().equals(arg[2])) throw new WrongMethodTypeException();
      return res;
    } catch (final Error e) {throw e;}
    catch (final Throwable t) {throw new BootstrapMethodError(t);} }
  // Linkage Failure: Convert Reflective Exception ----------|
  static LinkageError failure(ReflectiveOperationException ex) {
    // An existing LinkageError cause is reused; otherwise the reflective exception type picks the
    // matching error, falling back to IncompatibleClassChangeError.
    if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();
    LinkageError err=new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());
        if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());
        if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());
        err.initCause(ex.getCause()==null?ex:ex.getCause());
        return err; }
  // Linkage: Rethrow Exception -----------------------------|
  static <T extends Throwable> RuntimeException pass(Throwable thr) throws T {
    // The erased cast rethrows thr unchanged, so checked exceptions from the targets pass through
    // undeclared.
    throw (T)thr; } }
// Fnc: --------------------------------------------------:|
private static MethodHandle linkFunctionHandle() {
  // Slot 1 is shared by both comparison sites, so the bootstrap lookup runs at most once per class
  // and its failure is cached too.
  Linkage l$ = (Linkage)Linkage.cells.get(1);
  if (l$ == null) {
    try {
      l$ = Linkage.keep(1,MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),null);
    } catch (final ReflectiveOperationException e) {l$ = Linkage.keep(1,null,Linkage.failure(e));}
    catch (final LinkageError e2) {l$ = Linkage.keep(1,null,e2);}}
  return (MethodHandle)l$.get();
}
// Method Type ------------------------------------------:|
private static MethodType linkFunctionType() {
  return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,Object[].class});
}
// Method Type ------------------------------------------:|
private static MethodType numericComparisonType() {
  // Must match the target type exactly, since site compares it with equals.
  return MethodType.methodType(boolean.class,new Class[]{double.class,String.class,double.class});
}
// Fnc: --------------------------------------------------:|
private static boolean callCompareStrings(final java.lang.String val0,final java.lang.String val1,final java.lang.String val2) {
  // Slot 2 caches the text site; the same name with String parameters selects the other overload.
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(2,Linkage.site(linkFunctionHandle(),MethodHandles.lookup(),"compareTwoValues",stringComparisonType(),"pega_rules_expressionevaluators","compareTwoValues--(String,String,String)"),null);
    } catch (final LinkageError e) {linkage = Linkage.keep(2,null,e);}}
  try {
    return (boolean)((CallSite)linkage.get()).getTarget().invokeExact(val0,val1,val2);
  }    catch (final Throwable t) {throw Linkage.pass(t);} }
// Method Type ------------------------------------------:|
private static MethodType stringComparisonType() {
  return MethodType.methodType(boolean.class,new Class[]{String.class,String.class,String.class});
}

}
