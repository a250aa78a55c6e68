/*
 * Exposes a boolean function that reports whether the case type of a page's class has child case
 * types with dependencies. invoke unpacks the first argument and delegates to the static check.
 * The check builds a case-type key from the page's pxObjClass, runs doAction with a parameter
 * page, and reads the result back from that same page. The PublicAPI comes from lookupPublicAPI,
 * which links a call site through linkageHandle on first use and caches it, or its linkage error,
 * in the two CallLinkage.cells slots.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.generator.RuleNotFoundException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

//******************************************************************
//      THIS IS GENERATED CODE. DO NOT MODIFY.
//******************************************************************

public class pzCoveredAreDependent_080101__3025749582451110830 extends pega_processengine_workutilities implements com.lanritec.belvarex.pub.runtime.Function {

  /**
   * Logger bound to the parent class, not to this one.
   */
  private static final LogHelper oLog = new LogHelper(pega_processengine_workutilities.class);

  public java.lang.Object invoke(java.lang.Object[] pzParams) throws Exception {
    // pzParams[0] must be a ClipboardPage; an empty array or another type fails here, and the
    // boolean result is boxed on return.
    boolean pzReturnValue = pzCoveredAreDependent08_01_01((ClipboardPage) pzParams[0]);
    return pzReturnValue;
  }

  public static final boolean pzCoveredAreDependent08_01_01(ClipboardPage currentPage) {

    PublicAPI tools = lookupPublicAPI();

    StringMap casetype = new HashStringMap();

    casetype.putString("pxObjClass", "Rule-Obj-CaseType");
    // The key targets the current page's own class, paired with the pyDefault purpose below.
    casetype.putString("pyClassName", currentPage.getString("pxObjClass"));
    casetype.putString("pyPurpose", "pyDefault");

    ParameterPage instParamsPage = new ParameterPage();
    // The parameter page serves as both input and output: the reads of ErrorMessage and
    // HasChildDependencies below expect doAction to write into it.
    instParamsPage.putString("pyCaseTypePurpose", "HASCHILDWITHDEPENDENCIES");

    try {
      tools.doAction(casetype, null, instParamsPage);
      String errorMessage = instParamsPage.getString("ErrorMessage");
      // An abstract case type backs out the worst step status and answers false rather than
      // reading the flag.
      if ("CaseTypeIsAbstract".equals(errorMessage)) {
        tools.getStepStatus().backoutWorst();
        return false;
      }
    } catch (RuleNotFoundException e) {
      // A missing case-type rule is handled the same way as an abstract one.
      tools.getStepStatus().backoutWorst();
      return false;
    }

    String hasChildWithDependencies = instParamsPage.getString("HasChildDependencies");
    // Only the exact lowercase "true" yields true, so "TRUE", null or an absent value all give
    // false.
    if (hasChildWithDependencies != null && hasChildWithDependencies.equals("true")) {
      return true;
    }
    return false;
  }

  private final static String pzMetadataString[] = {
    "pzCoveredAreDependent", "RULE-UTILITY-FUNCTION WORKUTILITIES PZCOVEREDAREDEPENDENT #20180713T133139.517 GMT", "08-01-01", "20180713T133139.517 GMT", "Pega-ProcessEngine", "Final" };

  public final String[] pzGetMetaData() {
    return pzMetadataString;
  }

  public static String[] getRuleSetForUnqualifiedVersion() {
      // Picks index 4 (rule set name) and index 2 (version), for example {"Pega-ProcessEngine",
      // "08-01-01"}.
      return new String[]{pzMetadataString[4], pzMetadataString[2]};
  }

  // Resolves the PublicAPI through a lazily bootstrapped, cached call site.
  @SuppressWarnings("unused")
  private static PublicAPI lookupPublicAPI() {
    // Slot 0 caches the linked getPublicAPI call site, so bootstrap runs at most until one result
    // is stored.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null)
      try {
        // If threads race, keep stores only the first result, and every caller then uses that
        // stored cell.
        linked = CallLinkage.keep(0,
            CallLinkage.bootstrapSite(
                linkageHandle(),
                MethodHandles.lookup(),
                "getPublicAPI", publicApiType(),
                "pega_rules_utilities",
                "getPublicAPI--()"),
            null);
      } catch (LinkageError error) {
        // A linkage failure is cached too, so later calls rethrow the same error instead of
        // retrying.
        linked = CallLinkage.keep(0, null, error);
      }
    try {
      // invokeExact needs the target type to be exactly () -> PublicAPI, which bootstrapSite
      // checks before returning.
      return (PublicAPI) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact();
    } catch (Throwable throwable) {
      // pass lets checked throwables escape without this method declaring them.
      throw CallLinkage.pass(throwable);
    }
  }

  @SuppressWarnings("unused")
  private static MethodHandle linkageHandle() {
    // Slot 1 caches the bootstrap handle, which takes (Lookup, String, MethodType, Object[]) and
    // returns a CallSite.
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null)
      try {
        linked = CallLinkage.keep(1,
                    MethodHandles.lookup().findStatic(com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()),
                    null);
      } catch (ReflectiveOperationException reflective) {
        // Reflective lookup failures become LinkageErrors through failure, so get() can throw them
        // unchecked.
        linked = CallLinkage.keep(1, null, CallLinkage.failure(reflective));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(1, null, error);
      }
    return (MethodHandle) linked.get();
  }

  @SuppressWarnings("unused")
  private static java.lang.invoke.MethodType linkFunctionType() {
    java.lang.Class<?>[] parameters =
    {
      MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class,
      java.lang.Object[].class,
    };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  @SuppressWarnings("unused")
  private static java.lang.invoke.MethodType publicApiType() {
    java.lang.Class<?>[] parameters = { };
    return java.lang.invoke.MethodType.methodType(
        com.lanritec.belvarex.pub.runtime.PublicAPI.class,
        parameters);
  }

  // Holds each linked value or the linkage error, set once per cell.
  private final static class CallLinkage {
    /**
     * Two cells: index 0 for the call site, index 1 for the bootstrap handle.
     */
    final static java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<CallLinkage>(2);
    final java.lang.Object value;
    final LinkageError error;

    CallLinkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallLinkage keep(int index, java.lang.Object value, LinkageError error) {
      // compareAndSet writes only into an empty slot; reading the slot back returns the winner's
      // cell, whether or not this call won.
      cells.compareAndSet(index, null, new CallLinkage(value, error));
      return cells.get(index);
    }

    /**
     * A stored error is rethrown on every call, never cleared.
     */
    java.lang.Object get() {
      if (error != null)
        throw error;
      return value;
    }

    static java.lang.Object bootstrapSite(MethodHandle handle, java.lang.Object... arguments) {
      try {
        java.lang.Object callSite = handle.invokeWithArguments(arguments);
        if (!(callSite instanceof java.lang.invoke.CallSite))
          throw new java.lang.ClassCastException();
        java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) callSite;
        // arguments[2] is the requested MethodType, for example publicApiType(), and the site's
        // target must match it.
        if (!site.getTarget().type().equals(arguments[2]))
          throw new java.lang.invoke.WrongMethodTypeException();
        return site;
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(MethodHandle handle, java.lang.Object... arguments) {
      try {
        // The handle must take at least two parameters, with a Lookup first, as bootstrap methods
        // do.
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new java.lang.BootstrapMethodError();
        // identity on the class in arguments[2] casts the handle's result to that class.
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
            .invoke(handle.invokeWithArguments(arguments));
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A LinkageError already present as the cause is returned directly; otherwise the exception
      // type picks the error, defaulting to IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof java.lang.NoSuchMethodException)
        error = new java.lang.NoSuchMethodError(cause.getMessage());
      if (cause instanceof java.lang.NoSuchFieldException)
        error = new java.lang.NoSuchFieldError(cause.getMessage());
      // Chains the underlying cause, or the reflective exception itself if it has none.
      error.initCause(cause.getCause() != null ? cause.getCause() : cause);
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
      // The cast to T is erased and unchecked, so the throwable is rethrown as is; callers write
      // "throw pass(t)" so the method visibly ends.
      throw (T) throwable;
    }
  }

}
