/*
 * Finds the class of a page reference inside an object model rule. The static method walks up from
 * the step page through its parent pages until it reaches one whose pxObjClass is Rule-Obj-Model,
 * and takes that page's pyClassName and pyPagesAndClasses. It then appends the step page's
 * pyPropertiesName to the given reference and passes the result to findClassOfPageReference. That
 * helper is a library function reached through a method-handle call site, which is built on first
 * use and cached in the Linkage cells, so later calls reuse either the stored site or the stored
 * failure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

public class pzComputeCompositePropClass_080101__1931285043873462489 extends com.belvarex.generated.pega_integrationengine_default implements com.lanritec.belvarex.pub.runtime.Function
{
private static final com.lanritec.belvarex.priv.LogHelper oLog = new com.lanritec.belvarex.priv.LogHelper(pega_integrationengine_default.class);

public pzComputeCompositePropClass_080101__1931285043873462489 ()
{
}

public Object invoke (Object[] aArgs) throws Exception
{
  // aArgs must hold the PublicAPI, the step page and the page reference in that order; an entry of
  // the wrong type fails with ClassCastException before the body runs.
  String pzReturnValue = pzComputeCompositePropClass08_01_01((com.lanritec.belvarex.pub.runtime.PublicAPI) aArgs[0], (ClipboardPage) aArgs[1], (String) aArgs[2]);
  return pzReturnValue;
}

public static final String pzComputeCompositePropClass08_01_01 (com.lanritec.belvarex.pub.runtime.PublicAPI tools, ClipboardPage stepPage, String pageReference)
{
    // These stay null when no ancestor is an object model, and the lookup below then receives a
    // null class and null pages-and-classes.
    String pxObjClass = null;
    String primaryPageClass = null;
    ClipboardProperty pagesAndClasses = null;
    // Search parent pages for the first page whose class is an object model.
    for(ClipboardPage myStepPage = stepPage;
	myStepPage != null;
	myStepPage = myStepPage.getParentPage()) {
	// Is it an object model?
	pxObjClass = myStepPage.getString("pxObjClass");
	// The comparison ignores case, so "rule-obj-model" also matches.
	if(pxObjClass.equalsIgnoreCase("Rule-Obj-Model")) {
	    // Yes, it is.
	    // Get the data for use in computing the page class.
	    primaryPageClass =
		myStepPage.getString("pyClassName");
	    pagesAndClasses =
		myStepPage.getProperty("pyPagesAndClasses");
	    // Stopping here makes the nearest object model ancestor win over any further up the chain.
	    break;
	}
    }
	// The property name is read from the step page itself, not from the object model page found
	// above.
	String propertyName = stepPage.getString("pyPropertiesName"); // pyPropertiesName contains the property reference of the step page.
	// This is plain concatenation with no separator added; for example, reference "A" and property
	// ".B" give "A.B".
	String pageName = pageReference + propertyName;
	String pageClass = findClassOfPageReference(pageName, pagesAndClasses, primaryPageClass, tools);

    return pageClass;
  				
}

  /**
   * getRuleSetForUnqualifiedVersion reads elements 4 and 2 of this array, so the order of its
   * entries must stay fixed.
   */
  private static final String[] pzMetadataString = new String[] {"pzComputeCompositePropClass","RULE-UTILITY-FUNCTION DEFAULT PZCOMPUTECOMPOSITEPROPCLASS--(PUBLICAPI,CLIPBOARDPAGE,STRING) #20180713T132834.448 GMT","08-01-01","20180713T132834.448 GMT","Pega-IntegrationEngine","Final"};
  public final String[] pzGetMetaData()
  {
    // The shared static array itself is returned, so a caller that writes into it changes it for
    // every later caller.
    return pzMetadataString;
  }
  public static String[] getRuleSetForUnqualifiedVersion()
  {
    return new String[] {pzMetadataString[4], pzMetadataString[2]};
  }
  
    // Links the library call lazily on first use; a linkage failure is kept and rethrown on later calls.
    private static java.lang.String findClassOfPageReference(java.lang.String pageName, com.lanritec.belvarex.pub.clipboard.ClipboardProperty pagesAndClasses, java.lang.String primaryPageClass, com.lanritec.belvarex.pub.runtime.PublicAPI tools) {
        // Cell 0 caches the linked call site for this function; cell 1 caches the bootstrap handle
        // from linkFunctionHandle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // site calls the bootstrap with the lookup, the name, the expected type and the
                // two trailing strings, and accepts only a CallSite whose target type equals
                // findClassOfPageReferenceType.
                linked = Linkage.keep(0, Linkage.site(linkFunctionHandle(), java.lang.invoke.MethodHandles.lookup(), "findClassOfPageReference", findClassOfPageReferenceType(), "pega_rules_utilities", "findClassOfPageReference--(Strine3f043b445cf2d5f4b7ae0fe1d218d58"), null);
            }
            catch (java.lang.LinkageError e) {
                // A linkage failure is stored in the cell, so every later call rethrows that same
                // error instead of trying to link again.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the argument and return types to match the call site type
            // exactly, which is why the result is cast to String.
            return (java.lang.String)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(pageName, pagesAndClasses, primaryPageClass, tools);
        }
        catch (java.lang.Throwable tr) {
            // pass rethrows any Throwable unchanged, checked or not, without wrapping it.
            throw Linkage.<java.lang.RuntimeException>pass(tr);
        }
    }
    private static java.lang.invoke.MethodHandle linkFunctionHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The bootstrap handle's type has to agree with linkFunctionType, or findStatic
                // fails.
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkFunctionType()), null);
            }
            catch (java.lang.ReflectiveOperationException e) {
                // A reflective failure is turned into a LinkageError so that it can be kept in the
                // cell like any other linkage error.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // get throws the kept error if linking failed.
        return (java.lang.invoke.MethodHandle)linked.get();
    }
    private static java.lang.invoke.MethodType linkFunctionType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class});
    }
    private static java.lang.invoke.MethodType findClassOfPageReferenceType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class, new java.lang.Class[]{java.lang.String.class, com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, java.lang.String.class, com.lanritec.belvarex.pub.runtime.PublicAPI.class});
    }
    private static class Linkage {
        /**
         * Only indexes 0 and 1 are used: the call site and the bootstrap handle.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(2);
        protected final java.lang.Object value;
        protected final java.lang.LinkageError error;
        private Linkage(java.lang.Object _value, java.lang.LinkageError _error) {
            super();
            this.value = _value;
            this.error = _error;
        }
        private static Linkage keep(int index, java.lang.Object _value, java.lang.LinkageError _error) {
            // compareAndSet from null means the first result stored wins when threads race, and
            // the read that follows hands every caller that same winning entry.
            cells.compareAndSet(index, null, new Linkage(_value, _error));
            return cells.get(index);
        }
        public java.lang.Object get() {
            // A non-null error means linking failed; the value is then null and is never returned.
            if (null != error) {
                throw error;
            }
            return value;
        }
        private static java.lang.Object site(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                java.lang.Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                // args[2] is the MethodType the caller passed after the lookup and the name, so
                // the target must have exactly the expected type.
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            }
            catch (java.lang.Error e) {
                // Errors pass through unchanged, while any other throwable from the bootstrap is
                // wrapped in a BootstrapMethodError.
                throw e;
            }
            catch (java.lang.Throwable tr) {
                throw new java.lang.BootstrapMethodError(tr);
            }
        }
        private static java.lang.Object constant(java.lang.invoke.MethodHandle bsm, java.lang.Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup;
                // passing the result through identity of args[2] casts it to that class.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bsm.invokeWithArguments(args));
            }
            catch (java.lang.Error e) {
                throw e;
            }
            catch (java.lang.Throwable tr) {
                throw new java.lang.BootstrapMethodError(tr);
            }
        }
        private static java.lang.LinkageError failure(ReflectiveOperationException e) {
            // If the cause is already a LinkageError, it is returned as is.
            if ((e.getCause() instanceof java.lang.LinkageError)) {
                return (java.lang.LinkageError)e.getCause();
            }
            else {
                // IncompatibleClassChangeError is the default and is replaced by a closer match;
                // for example, NoSuchMethodException becomes NoSuchMethodError.
                java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
                if (e instanceof java.lang.IllegalAccessException) {
                    le = new java.lang.IllegalAccessError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchMethodException) {
                    le = new java.lang.NoSuchMethodError(e.getMessage());
                }
                if (e instanceof java.lang.NoSuchFieldException) {
                    le = new java.lang.NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the original cause when there is one, and otherwise the
                // exception itself.
                le.initCause(null == e.getCause() ? e : e.getCause());
                return le;
            }
        }
        private static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t) throws T {
            // The cast to T is erased, so t is thrown as is while the compiler treats it as
            // unchecked; the return type lets callers write throw pass(t).
            throw (T)t;
        }
    }
}
