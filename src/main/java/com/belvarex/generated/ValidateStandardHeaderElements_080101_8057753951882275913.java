/*
 * Validates the header of a harness section and chooses between two validators in other libraries
 * according to the harness page's pyHTMLVersion. The section class starts as the passed harness
 * class. It is replaced by the class of the page named in pyUsingPage when getPageClass returns a
 * non-empty one. Version 1 sends pyHeaderTable to validateGrid with all three flags, and any other
 * version sends pyStandardHeaderElements to validateElements with only the localize flag. The
 * three library calls and the bootstrap handle are linked lazily and cached in a four-slot Linkage
 * array shared by all calls.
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

public class ValidateStandardHeaderElements_080101_8057753951882275913 extends pega_uiengine_harnessvalidate implements Function 
{
	private static final LogHelper oLog = new LogHelper(pega_uiengine_harnessvalidate.class);
	/**
	 * Positional adapter for the Function interface. The Boolean arguments are unboxed, so a null
	 * in slots 2 to 4 throws NullPointerException, and the result is null because nothing is
	 * returned.
	 */
	public Object invoke(Object[] aArgs) throws Exception 
	{
		ValidateStandardHeaderElements08_01_01(
			(com.lanritec.belvarex.pub.clipboard.ClipboardPage)aArgs[0],
			(String)aArgs[1],
			(Boolean)aArgs[2],
			(Boolean)aArgs[3],
			(Boolean)aArgs[4]
		);
		return null;
	}

	public static final void ValidateStandardHeaderElements08_01_01(com.lanritec.belvarex.pub.clipboard.ClipboardPage pg_thisSection, String harnessClass, boolean bJSRCompliance, boolean bLocalize, boolean bDesignMode)  //PRIV
	{
		com.lanritec.belvarex.pub.runtime.PublicAPI tools=null;

    	// Without a thread context or its PublicAPI nothing is validated, and the else branch
    	// reports the problem instead.
    	com.lanritec.belvarex.pub.context.PRThread thisThread = com.lanritec.belvarex.pub.context.ThreadContainer.get();
		if (thisThread != null)
			tools = thisThread.getPublicAPI();
		if (tools != null)
		{
			
			// The section's parent page is treated as the harness page. Its pyHTMLVersion picks
			// the validator below, and any value other than 1, for example 2, takes the element
			// path.
			com.lanritec.belvarex.pub.clipboard.ClipboardPage harnessPage = pg_thisSection.getParentPage();
			int versionNumber = harnessPage.getProperty("pyHTMLVersion").toInteger();
			String sectionPage =  pg_thisSection.getString("pyUsingPage");
			String thisSectionClass = harnessClass;  
			// Example: an empty pyUsingPage keeps harnessClass. A named page whose class
			// getPageClass returns as a non-empty string makes that class the one validated
			// against, while an empty result keeps harnessClass.
			if (!sectionPage.equals("")){
				String pageClass = getPageClass(sectionPage, harnessPage);
				if (!pageClass.equals("")) {
					thisSectionClass = pageClass;
				}
			}
					
			if (versionNumber == 1) {
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_headerTable = pg_thisSection.getProperty("pyHeaderTable");				
				// go to function to validate grid rows and cells
				validateGrid(cp_headerTable, thisSectionClass, bJSRCompliance, bLocalize, bDesignMode);
			}
			// else not version 1
			else
			{
				// Only localize is passed on this path, so bJSRCompliance and bDesignMode have no
				// effect here.
				com.lanritec.belvarex.pub.clipboard.ClipboardProperty cp_headerElements = pg_thisSection.getProperty("pyStandardHeaderElements");
				// go to function to validate header elements
				validateElements(cp_headerElements, thisSectionClass, bLocalize);
			}
			return;
		}
		else
		{
			// The failure is logged and also added as a message on the section page. No exception
			// is thrown, so the caller sees it only as a page message.
			oLog.fatal(" Could not obtain the tools reference");
			pg_thisSection.addMessage(" Could not obtain the tools reference");
		}
	}  // end ValidateStandardHeaderElements

	private static final String[] pzMetadataString = { "ValidateStandardHeaderElements", "RULE-UTILITY-FUNCTION HARNESSVALIDATE VALIDATESTANDARDHEADERELEMENTS #20180713T133341.476 GMT", "08-01-01", "20180713T133341.476 GMT", "Pega-UIEngine", "Final" }; //PRIV
	public final String[] pzGetMetaData() { return pzMetadataString; } //PRIV
	/**
	 * Returns a new two-element array holding metadata entries 4 and 2, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() { return new String[] { pzMetadataString[4], pzMetadataString[2] }; } //PRIV

    /**
     * Slot 1 caches the handle to the static linkFunction bootstrap method, or the LinkageError
     * produced by failure. Once an error is stored, every later call throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage lk;
        if ((lk = Linkage.cache.get(1)) == null) {
            try {
                lk = Linkage.store(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                lk = Linkage.store(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                lk = Linkage.store(1, null, e);
            }
        }
        return (MethodHandle) lk.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap method takes a lookup, a name, a type and a trailing Object[] of extra
        // arguments, and returns a CallSite.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }

    /**
     * Must match getPageClass exactly, including the String result: bootstrap checks the target
     * against it and invokeExact relies on that match.
     */
    private static MethodType getPageClassType() {
        return MethodType.methodType(String.class, new Class<?>[]{String.class, com.lanritec.belvarex.pub.clipboard.ClipboardPage.class});
    }

    /**
     * Cache slot 0 holds this call site. A LinkageError thrown while linking is cached in its
     * place, so every later call rethrows it instead of relinking.
     */
    private static String getPageClass(java.lang.String pageName, com.lanritec.belvarex.pub.clipboard.ClipboardPage contextPage) { // GetPageClass(ProCom-Harness)
		Linkage linked;
		if ((linked = Linkage.cache.get(0)) == null) {
			try {
				linked = Linkage.store(0, Linkage.bootstrap(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "GetPageClass", getPageClassType(), "pega_procom_harness", "GetPageClass--(String,ClipboardPage)"), null);
			} catch (LinkageError error) {
				linked = Linkage.store(0, null, error);
			}
		}
		try {
			// The cast to String is part of the exact call type. Without it, invokeExact would see
			// a different return type and fail.
			return (java.lang.String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(pageName, contextPage);
		} catch (java.lang.Throwable thrown) {
			throw Linkage.<java.lang.RuntimeException>rethrow(thrown);
		}
	}

    // Lazily linked library call sites; each cell holds a linked value or the error raised while linking it.
    private static final class Linkage {
        /**
         * Callers set either value or error and pass null for the other. get() throws error
         * whenever it is non-null.
         */
        final Object value;
        final java.lang.LinkageError error;
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cache;

        Linkage(Object v, java.lang.LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * Only an empty slot is filled, and the slot is then re-read. When threads race, each gets
         * the first stored Linkage, so all share one call site.
         */
        static Linkage store(int index, Object v, java.lang.LinkageError e) {
            cache.compareAndSet(index, null, new Linkage(v, e));
            return cache.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the expected
         * MethodType. Errors propagate unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError so callers can cache it as a LinkageError.
         */
        static Object bootstrap(MethodHandle bsmHandle, Object... args) {
            Object rc;
            try {
                rc = bsmHandle.invokeWithArguments(args);
                if (!(rc instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) rc).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return rc;
        }

        static Object constant(MethodHandle bsmHandle, Object... args) {
            try {
                if (bsmHandle.type().parameterCount() < 2 || bsmHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsmHandle.invokeWithArguments(args));
                }
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause when it is already a LinkageError. Otherwise it builds
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the exception,
         * defaulting to IncompatibleClassChangeError, with the original cause attached, or the
         * exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException re) {
            if (re.getCause() instanceof LinkageError) {
                return (LinkageError) re.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(re.getMessage());
                if (re instanceof IllegalAccessException) {
                    err = new IllegalAccessError(re.getMessage());
                }

                if (re instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(re.getMessage());
                }

                if (re instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(re.getMessage());
                }

                ((LinkageError) err).initCause(re.getCause() == null ? re : re.getCause());
                return (LinkageError) err;
            }
        }

        /**
         * Type erasure lets any Throwable escape unwrapped, checked ones included. The declared
         * RuntimeException result only lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Slots: 0 getPageClass, 1 bootstrap handle, 2 validateGrid, 3 validateElements.
            cache = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        }
    }

	/**
	 * Cache slot 2 holds this call site, which is linked on first use. A LinkageError thrown
	 * during linking is cached and rethrown on each call, and exceptions from the target propagate
	 * unwrapped.
	 */
	private static void validateGrid(com.lanritec.belvarex.pub.clipboard.ClipboardProperty headerTable,java.lang.String className,boolean jsrCompliance,boolean localize,boolean designMode) { // ValidateGrid(HarnessValidate)
		Linkage linked;
		if ((linked = Linkage.cache.get(2)) == null) {
			try {
				linked = Linkage.store(2, Linkage.bootstrap(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "ValidateGrid", validateGridType(), "pega_uiengine_harnessvalidate", "ValidateGrid--(ClipboardProperty,String,boolean,boolean,boolean)"), null);
			} catch (LinkageError error) {
				linked = Linkage.store(2, null, error);
			}
		}
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(headerTable, className, jsrCompliance, localize, designMode);
		} catch (java.lang.Throwable thrown) {
			throw Linkage.<java.lang.RuntimeException>rethrow(thrown);
		}
	}

    /**
     * Must equal validateGrid's parameter list exactly, with a void result, for the bootstrap type
     * check and invokeExact to succeed.
     */
    private static MethodType validateGridType() {
        return MethodType.methodType(void.class, new Class<?>[]{com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, boolean.class, boolean.class, boolean.class});
    }

	/**
	 * Cache slot 3 holds this call site, linked on first use against a three-parameter void type.
	 * Linking errors are cached the same way as in the other slots.
	 */
	private static void validateElements(com.lanritec.belvarex.pub.clipboard.ClipboardProperty headerElements,java.lang.String className,boolean localize) { // ValidateElements(ProCom-Harness)
		Linkage linked;
		if ((linked = Linkage.cache.get(3)) == null) {
			try {
				linked = Linkage.store(3, Linkage.bootstrap(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "ValidateElements", validateElementsType(), "pega_procom_harness", "ValidateElements--(ClipboardProperty,String,boolean)"), null);
			} catch (LinkageError error) {
				linked = Linkage.store(3, null, error);
			}
		}
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(headerElements, className, localize);
		} catch (java.lang.Throwable thrown) {
			throw Linkage.<java.lang.RuntimeException>rethrow(thrown);
		}
	}

    /**
     * Three parameters and a void result, matching validateElements exactly as invokeExact
     * requires.
     */
    private static MethodType validateElementsType() {
        return MethodType.methodType(void.class, new Class<?>[]{com.lanritec.belvarex.pub.clipboard.ClipboardProperty.class, String.class, boolean.class});
    }

}
