/*
 * Validates a field value entered for a property. It resolves the class of the property's parent
 * and builds the keys of a Rule-Obj-FieldValue instance. When IsNotJSP accepts the value and the
 * reference format check passes, it hands those keys to validateRuleExistence2. The three external
 * functions are reached through lazily linked call sites, each cached by the nested Linkage class
 * in its own atomic array slot, with linkFunction as the shared bootstrap. Any Exception is logged
 * and swallowed, so callers see no result and no failure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzValidateFieldValue_080101_179592060716739604 extends pega_uiengine_pzcontrol
  implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_uiengine_pzcontrol.class);

  /**
   * aArgs must hold a String, String, ClipboardPage and PublicAPI in that order; the return value
   * is always null.
   */
  public Object invoke(Object[] aArgs)
    throws Exception
  {
    pzValidateFieldValue08_01_01((String)aArgs[0], (String)aArgs[1], 
      (ClipboardPage)aArgs[2], (PublicAPI)aArgs[3]);

    return null;
  }

  public static final void pzValidateFieldValue08_01_01(String propName, String fieldValue, ClipboardPage cellPage, PublicAPI tools)
  {
    try {
	// refPropName holds propName only while pzGetPropertyClass runs and is reset to empty
	// afterwards; if that call throws, the reset is skipped and the parameter keeps propName.
	tools.putParamValue("refPropName", propName);
	
	String propClass= pzGetPropertyClass(cellPage.getParentProperty());
		
	tools.putParamValue("refPropName", "");
	HashStringMap instanceKeys = new HashStringMap();
	instanceKeys.putString("pxObjClass", "Rule-Obj-FieldValue");
	instanceKeys.putString("pyClassName", propClass);
	// Takes the text after the last dot, so .Order.Status gives Status; a name without a dot is
	// kept whole, because lastIndexOf returns -1 and the substring starts at 0.
	instanceKeys.putString("pyFieldName", propName.substring(propName.lastIndexOf(".") + 1));   
	// Drops one pair of surrounding quotes for the key only, so Open in quotes becomes Open;
	// IsNotJSP and the reference check still receive the quoted value.
	instanceKeys.putString("pyFieldValue", fieldValue.replaceAll("^\"(.*)\"$", "$1"));
	
	if(IsNotJSP(fieldValue)) {
		// The reference check is given a length limit of 64 and returns false if any of its checks
		// fail, which skips the existence check.
		boolean isValidFieldValueName = validateFieldValueReference(fieldValue, 64);
	    // The returned page is ignored, and the last three arguments are passed as null.
	    if (isValidFieldValueName) validateRuleExistence(instanceKeys, null, null, null);
	}
    }
    catch (Exception e){
		StringWriter sw= new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		oLog.error("Exception in pzValidateFieldValue: "+sw.toString());
	}
  }

  private static final String[] pzMetadataString = { "pzValidateFieldValue", "RULE-UTILITY-FUNCTION PZCONTROL PZVALIDATEFIELDVALUE #20180713T133346.618 GMT", "08-01-01", "20180713T133346.618 GMT", "Pega-UIEngine", "Final" };

  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * Slot 0: linked on the first call, after which the cached site or LinkageError is reused. The
   * boolean cast gives invokeExact the type (String)boolean, which must equal isNotJSPType.
   */
  private static boolean IsNotJSP(String aParam1)
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(0)) == null)
      try {
        linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "IsNotJSP", isNotJSPType(), "pega_procom_harness", "IsNotJSP--(String)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(0, null, le); }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(aParam1); } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Slot 1 holds the bootstrap handle shared by the three call sites; a lookup failure is cached
   * as a LinkageError, so later links fail the same way.
   */
  private static MethodHandle linkHandle()
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(1)) == null)
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", 
          linkHandleType()), null);
      }
      catch (ReflectiveOperationException re) {
        linked = Linkage.keep(1, null, Linkage.failure(re));
      }
      catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    return (MethodHandle)linked.get();
  }

  private static MethodType linkHandleType()
  {
    Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType isNotJSPType()
  { Class[] params = new Class[] { String.class };
    return MethodType.methodType(Boolean.TYPE, params);
  }

  /**
   * Slot 2: the int parameter stays primitive so that the call type matches
   * fieldValueReferenceType exactly.
   */
  private static boolean validateFieldValueReference(String aParam1, int aParam2) {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(2)) == null)
      try {
        linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "pzValidateFieldValueReference", fieldValueReferenceType(), "pega_rulesengine_utilities", "pzValidateFieldValueReference--(String,int)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(2, null, le); }
    try
    {
      return (boolean)((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2); } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType fieldValueReferenceType()
  { Class[] params = new Class[] { String.class, Integer.TYPE };
    return MethodType.methodType(Boolean.TYPE, params);
  }

  /**
   * Slot 3: the four argument types and the ClipboardPage cast must match ruleExistenceType, or
   * invokeExact throws WrongMethodTypeException.
   */
  private static ClipboardPage validateRuleExistence(HashStringMap aParam1, ClipboardProperty aParam2, String aParam3, ClipboardPage aParam4)
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(3)) == null)
      try {
        linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "validateRuleExistence2", ruleExistenceType(), "pega_rules_utilities", "validateRuleExistence2--(HashStr0580cf9d5ec9fa63fa773fd0278e6ec7"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(3, null, le); }
    try
    {
      return (ClipboardPage)((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2, aParam3, aParam4); } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType ruleExistenceType()
  { Class[] params = new Class[] { HashStringMap.class, ClipboardProperty.class, String.class, ClipboardPage.class };
    return MethodType.methodType(ClipboardPage.class, params);
  }

  // Lazily linked call sites and handles, cached once per slot (including link failures)
  private static final class Linkage
  {
    /**
     * Four slots, indices 0 to 3, each used by exactly one call site or handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value;
      this.error = error; }

    /**
     * Only an empty slot is written, so concurrent linkers all return the first stored entry and a
     * cached failure is never retried.
     */
    static Linkage keep(int ix, Object value, LinkageError error) {
      cells.compareAndSet(ix, null, new Linkage(value, error));
      return (Linkage)cells.get(ix);
    }

    Object get() {
      if (this.error != null) throw this.error;
      return this.value;
    }

    /**
     * The target of the returned CallSite must have exactly the MethodType in args[2]; other
     * failures are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args)
    {
      try {
        Object o = bootstrap.invokeWithArguments(args);

        boolean ok = o instanceof CallSite;
        if (!ok) {
          throw new ClassCastException();
        }
        ok = ((CallSite)o).getTarget().type().equals(args[2]);
        if (!ok)
        {
          throw new WrongMethodTypeException();
        }
        return o; } catch (Error ex) {
        throw ex;
      } catch (Throwable ex2) {
        throw new BootstrapMethodError(ex2);
      }
    }

    /**
     * Casts the bootstrap's result to the class in args[2] through an identity handle after
     * checking that the bootstrap takes a Lookup first.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        boolean ok = (bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class);
        if (!ok) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error ex) {
        throw ex;
      } catch (Throwable ex2) {
        throw new BootstrapMethodError(ex2);
      }
    }

    /**
     * Maps a reflective lookup failure to the matching LinkageError, or returns its cause directly
     * if that is already one.
     */
    static LinkageError failure(ReflectiveOperationException re)
    {
      if ((re.getCause() instanceof LinkageError)) {
        return (LinkageError)re.getCause();
      }
      LinkageError le = new IncompatibleClassChangeError(re.getMessage());
      if ((re instanceof IllegalAccessException)) {
        le = new IllegalAccessError(re.getMessage());
      }
      if ((re instanceof NoSuchMethodException)) {
        le = new NoSuchMethodError(re.getMessage());
      }
      if ((re instanceof NoSuchFieldException)) {
        le = new NoSuchFieldError(re.getMessage());
      }
      le.initCause(re.getCause() != null ? re.getCause() : re);
      return le;
    }
    // Rethrows any throwable without declaring it
    static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
      // The erased cast throws the original object, checked or not; no value is ever returned.
      throw (T) ex;
    }
  }
}
