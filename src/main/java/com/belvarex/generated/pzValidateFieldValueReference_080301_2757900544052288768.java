/*
 * Checks a field value reference against formatting rules, adds one guardrail message for each
 * rule it breaks, and returns false if any check failed. The checks run only when the current
 * thread has a PRThread with a PublicAPI; otherwise the value is not examined and the result is
 * true. invoke unpacks the generic Function argument array for the static check. Messages go
 * through four wrappers, each lazily linking its own call site to pxAddGuardrailMessage through
 * IdyLibraryCallLinkageHandler.linkFunction. The nested Linkage class caches each site, or its
 * link error, in a shared atomic array slot.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzValidateFieldValueReference_080301_2757900544052288768 extends pega_rulesengine_utilities implements Function
{
  private static final LogHelper oLog = new LogHelper(pega_rulesengine_utilities.class);

  /**
   * aArgs[0] must be a String and aArgs[1] an Integer, or the casts throw ClassCastException; a
   * null aArgs[1] throws NullPointerException when unboxed.
   */
  public Object invoke(Object[] aArgs) throws Exception
  {
    boolean pzReturnValue = pzValidateFieldValueReference08_03_01((String )aArgs[0], ((Integer )aArgs[1]).intValue());
    return Boolean.valueOf(pzReturnValue);
  }
  public static final boolean pzValidateFieldValueReference08_03_01(String fieldValue, int maxLengthOfFieldValue){
	  PublicAPI tools = null;
      // Without a thread context, tools stays null and every check is skipped, so the method
      // returns true.
      PRThread thisThread = ThreadContainer.get();
      if (thisThread != null) 
      {
          tools = thisThread.getPublicAPI();
      }
      boolean isErrorMess = false;
      if(tools != null){      
    	  // Trimming first keeps leading and trailing whitespace out of the length limit and the
    	  // double-space check; a null fieldValue throws NullPointerException here.
    	  fieldValue = fieldValue.trim();
    	  // Length is measured before the surrounding quotes are removed, so with a limit of 64 a
    	  // 64-character word wrapped in quotes (66 characters) fails.
    	  if(fieldValue.length() > maxLengthOfFieldValue){
    		  HashStringMap params = new HashStringMap();
    		  params.put("fieldValue", fieldValue);
    		  addGuardrailMessage(null, "pxFieldValueMaxLength", params);
    	      isErrorMess = true;
    	  }
    	  // matches needs the whole string to fit, so the .* on each side lets two adjacent
    	  // whitespace characters anywhere trigger it: a, two spaces, b is flagged, while a single
    	  // space is not.
    	  if(fieldValue.matches("^.*\\s{2}.*$")){
    		  HashStringMap params = new HashStringMap();
    		  params.put("fieldValue", fieldValue);
    		  addGuardrailMessage2(null, "pxFieldValueConsecutiveSpaces", params);
    	      isErrorMess = true;
    	  }
    	  // Strip one pair of surrounding double quotes
    	  int nFieldValueLastChar = fieldValue.length()-1;
    	  // nFieldValueLastChar > 0 needs at least two characters, so a lone quote is kept and
    	  // then flagged below; abc wrapped in quotes becomes abc, and two quotes alone become the
    	  // empty string.
    	  if (nFieldValueLastChar > 0 && fieldValue.charAt(0) == '"' && fieldValue.charAt(nFieldValueLastChar) == '"'){
    		  fieldValue=fieldValue.substring(1, nFieldValueLastChar);
    	  }
    	  // Any quote left after stripping is an error, whether it is an inner quote or an
    	  // unmatched one at either end.
    	  if(fieldValue.indexOf('"') != -1){
    		  HashStringMap params = new HashStringMap();
    		  params.put("fieldValue", fieldValue);
    		  addGuardrailMessage3(null, "pxFieldValueQuotesNotAllowed", params);
    	      isErrorMess = true;
    	  }
    	  // Each failing check adds its own message and all four checks always run, so one value
    	  // can produce up to four messages.
    	  if(fieldValue.indexOf('*') != -1){
    		  HashStringMap params = new HashStringMap();
    		  params.put("fieldValue", fieldValue);
    		  addGuardrailMessage4(null, "pxFieldValueQuotesNotAllowed", params);
    	      isErrorMess = true;
    	   }
    	   
      }
      if(isErrorMess == true){
    	  return false;
      }else{
    	  return true;
      }
	  
  }
  /**
   * Read by index: getRuleSetForUnqualifiedVersion takes elements 4 and 2.
   */
  private static final String[] pzMetadataString = { "pzValidateFieldValueReference", "RULE-UTILITY-FUNCTION UTILITIES PZVALIDATEFIELDVALUEREFERENCE #20190509T091013.548 GMT", "08-03-01", "20190509T091013.548 GMT", "Pega-RulesEngine", "Final" };

  /**
   * Returns the shared array itself, so a caller that writes into it changes what every later
   * caller sees.
   */
  public final String[] pzGetMetaData()
  {
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] { pzMetadataString[4], pzMetadataString[2] };
  }

  /**
   * Slot 0 caches this call site. The first call links it through linkHandle, and later calls
   * reuse the stored site or rethrow the stored LinkageError without retrying. invokeExact
   * succeeds because Linkage.site has already checked that the target type equals
   * guardrailMessageType.
   */
  private static void addGuardrailMessage(ClipboardProperty aParam1, String aParam2, HashStringMap aParam3)
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(0)) == null)
      try {
        linked = Linkage.keep(0, Linkage.site(linkHandle(), MethodHandles.lookup(), "pxAddGuardrailMessage", guardrailMessageType(), "pega_wb_default", "pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(0, null, le); }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2, aParam3);
    } catch (Throwable ex) {
      // pass rethrows whatever the target threw unchanged, checked exceptions included, even
      // though this method declares none.
      throw Linkage.pass(ex);
    }
  }

  /**
   * Slot 1 caches the handle to the static linkFunction that all four wrappers use as their
   * bootstrap. A failed lookup is turned into a LinkageError and cached, so every later link
   * attempt fails the same way.
   */
  private static MethodHandle linkHandle() {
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

  /**
   * Must equal linkFunction's declared type, because findStatic looks the method up by exact type.
   */
  private static MethodType linkHandleType() {
    Class[] params = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class };
    return MethodType.methodType(CallSite.class, params);
  }

  /**
   * Serves both as the type requested from linkFunction and as the type Linkage.site compares the
   * built site's target against.
   */
  private static MethodType guardrailMessageType()
  {
    Class[] params = new Class[] { ClipboardProperty.class, String.class, HashStringMap.class };
    return MethodType.methodType(Void.TYPE, params);
  }

  /**
   * Same steps as addGuardrailMessage, but stored in slot 2, so this wrapper links its own site to
   * the same target.
   */
  private static void addGuardrailMessage2(ClipboardProperty aParam1, String aParam2, HashStringMap aParam3) {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(2)) == null)
      try {
        linked = Linkage.keep(2, Linkage.site(linkHandle(), MethodHandles.lookup(), "pxAddGuardrailMessage", guardrailMessageType(), "pega_wb_default", "pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(2, null, le); }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2, aParam3);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Same steps as addGuardrailMessage, with its own call site in slot 3.
   */
  private static void addGuardrailMessage3(ClipboardProperty aParam1, String aParam2, HashStringMap aParam3)
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(3)) == null)
      try {
        linked = Linkage.keep(3, Linkage.site(linkHandle(), MethodHandles.lookup(), "pxAddGuardrailMessage", guardrailMessageType(), "pega_wb_default", "pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(3, null, le); }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2, aParam3);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * Same steps as addGuardrailMessage, with its own call site in slot 4.
   */
  private static void addGuardrailMessage4(ClipboardProperty aParam1, String aParam2, HashStringMap aParam3)
  {
    Linkage linked;
    if ((linked = (Linkage)Linkage.cells.get(4)) == null)
      try {
        linked = Linkage.keep(4, Linkage.site(linkHandle(), MethodHandles.lookup(), "pxAddGuardrailMessage", guardrailMessageType(), "pega_wb_default", "pxAddGuardrailMessage--(ClipboardProperty,String,HashStringMap)"), null);
      }
      catch (LinkageError le)
      {
        linked = Linkage.keep(4, null, le); }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(aParam1, aParam2, aParam3);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  // Lazily linked call sites and handles, cached once per slot (including link failures)
  private static final class Linkage
  {
    /**
     * One slot per call site or handle, indices 0 to 4; a new call site needs an unused index and
     * a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(5);
    final Object value;
    /**
     * Set when linking failed; get then throws it instead of returning value.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value;
      this.error = error; }

    /**
     * compareAndSet stores only into an empty slot, so a stored result is never replaced; if two
     * threads link at once, both may run the bootstrap, but each returns the entry that won.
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
     * args[0] is the Lookup, args[1] the name and args[2] the MethodType. A result that is not a
     * CallSite, or whose target type differs from args[2], ends in BootstrapMethodError; Errors
     * from the bootstrap pass through unchanged.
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
     * Requires a bootstrap with at least two parameters and a Lookup first, then invokes it and
     * runs the result through an identity handle of the class in args[2], which casts it to that
     * class.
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
     * A cause that is already a LinkageError is returned as is. Otherwise the matching error is
     * built: NoSuchMethodException gives NoSuchMethodError, IllegalAccessException gives
     * IllegalAccessError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
     * IncompatibleClassChangeError, with the original cause attached.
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
      // The cast to T is unchecked and erased, so the original object is thrown; the
      // RuntimeException return type only lets callers write throw, and no value is ever returned.
      throw (T) ex;
    }
  }
}
