/*
 * Handles a missing-property failure raised while a decision runs by recording it in parameters
 * rather than failing, unless the engine is backward chaining, in which case the exception is
 * rethrown. The reported property reference is rewritten through a string function that is linked
 * lazily through method handles. The linked call site is cached in slot 0 of a shared array, and
 * the bootstrap handle that creates it is cached in slot 1. A linkage failure is cached as well
 * and thrown again on every later call.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.pub.infengine.MissingPropertyException;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

/******************************************

        Pega generated decision function rule

        ******************************************/
public class HandleMissingPropertyException_080101__8512781540212377899 extends pega_rules_decision implements Function
{
	private static final LogHelper oLog = new LogHelper(pega_rules_decision.class);


	/**
	 * Arguments are positional: the exception, the tools handle and the decision type. A wrong
	 * type at any position fails the cast with ClassCastException.
	 */
	public Object invoke(Object[] aArgs) throws Exception
	{
		HandleMissingPropertyException08_01_01((MissingPropertyException) aArgs[0], (PublicAPI) aArgs[1], (String) aArgs[2]);
		return null;
	}
/**
 *
     * Function that will ignore the not-found error if during flow processing
 *
 * @param mpe
 * @param tools
 * @param decisionType
 */
public static final void HandleMissingPropertyException08_01_01(MissingPropertyException	mpe,
																PublicAPI				tools,
																String 					decisionType)
{
	// Under backward chaining the exception propagates unchanged, and no parameters are written.
	if(((PegaAPI) tools).isBackwardChaining()){
		throw mpe;
	}

	// Parameter names are built from the decision type, so for type "Table" this sets
	// "TableStatus".
	tools.putParamValue(decisionType + "Status", "NotFound");

	String propRef = mpe.getReference();
	// A reference such as "Page.Prop" is rewritten, while ".Prop", "Prop" and "" are kept as they
	// are. The rewritten form is the linked function's result after a leading dot.
	if(propRef.length() > 0 && propRef.charAt(0) != '.' && propRef.indexOf(".") > -1){
		 propRef = "." + callWhatComesAfterFirst((propRef), '.');
		}

	// The page's class name is prefixed to the reference, followed by the other two result
	// parameters.
	tools.putParamValue(decisionType + "InvalidProperty", mpe.getPage().getClassName() + propRef);
	tools.putParamValue("DecisionResult", "");
	tools.putParamValue("ExceptionPageName", mpe.getPage().getName());
}

	/**
	 * Positions are read by index: getRuleSetForUnqualifiedVersion uses index 4 as the ruleset and
	 * index 2 as the version.
	 */
	private static final String[] pzMetadataString =
	{
		"HandleMissingPropertyException",
		"RULE-UTILITY-FUNCTION DECISION HANDLEMISSINGPROPERTYEXCEPTION #20180713T131434.738 GMT",
		"08-01-01",
		"20180713T131434.738 GMT",
		"Pega-RULES",
		"Final"
	};
	public final String[] pzGetMetaData()	{
		return pzMetadataString;
	}

	/*
	 *    The method below is invoked by the system to determine what Rule Set this rule should be considered a part of if it is loaded into a
	 *     Product Ruleset.  It is only ever invoked on unassembled Rules instances.  Does not affect any behavior when rule connects to an instance of RuleJavaObject.
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]	{ pzMetadataString[4],	pzMetadataString[2]	};
	}

private static String callWhatComesAfterFirst(String s, char v) {
        // Slot 0 holds either the linked call site or the linkage error from the first attempt, so
        // linking runs at most once per successful store.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null)
            try { cell = LinkageCell.keep(0, LinkageCell.bootstrapCallSite(linkageHandle(), MethodHandles.lookup(),
                    "whatComesAfterFirst", whatComesAfterFirstType(), "pega_rules_string", "whatComesAfterFirst--(String,char)"), null); }
            catch (LinkageError e) { cell = LinkageCell.keep(0, null, e); }
        // invokeExact needs the exact (String,char)String type, which bootstrapCallSite has
        // already checked. A checked Throwable is passed on without wrapping.
        try { return (String) ((CallSite) cell.get()).getTarget().invokeExact(s, v); } catch (Throwable t) { throw LinkageCell.rethrow(t); }
    }
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);
        LinkageCell(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first cell stored in a slot win, and reading the slot back
         * makes every racing caller use that same cell.
         */
        static LinkageCell keep(int cellRef, Object v, LinkageError e) { cells.compareAndSet(cellRef, null, new LinkageCell(v, e)); return cells.get(cellRef); }
        /**
         * When the cell holds an error, every access throws it again instead of relinking.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * The result must be a CallSite whose target type equals the requested type, which is the
         * third argument (t[2]). Errors pass through as they are, and any other Throwable becomes
         * BootstrapMethodError.
         */
        static Object bootstrapCallSite(MethodHandle h, Object... t) {try {Object o = h.invokeWithArguments(t); if (!(o instanceof CallSite)) throw new ClassCastException(); if (!((CallSite)o).getTarget().type().equals(t[2])) throw new WrongMethodTypeException(); return o;} catch (Error e) {throw e;} catch (Throwable t2) {throw new BootstrapMethodError(t2);}}
        static Object bootstrapConstant(MethodHandle h, Object... t) {try {if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>)t[2]).invoke(h.invokeWithArguments(t));} catch (Error e) {throw e;} catch (Throwable t2) {throw new BootstrapMethodError(t2);}}
        static LinkageError toLinkageError(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            // Each reflective failure is mapped to its matching linkage error, for example
            // NoSuchMethodException to NoSuchMethodError. The original cause is kept where there
            // is one.
            LinkageError le = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage()); le.initCause(e.getCause() == null ? e : e.getCause()); return le; }
        final Object value; final LinkageError error;
        /**
         * The unchecked generic cast lets any Throwable, checked or not, be thrown from a method
         * that declares none.
         */
        static <X extends Throwable> RuntimeException rethrow(Throwable x) throws X { throw (X) x; }
    }
    /**
     * Slot 1 caches the static bootstrap handle, or the error raised while looking it up.
     */
    private static MethodHandle linkageHandle() { LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null)
        try { cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction", linkerType()), null); }
        catch (ReflectiveOperationException x) { cell = LinkageCell.keep(1, null, LinkageCell.toLinkageError(x)); }
        catch (LinkageError t) { cell = LinkageCell.keep(1, null, t); }
        return (MethodHandle) cell.get(); }
    private static MethodType linkerType() {
        // This is the bootstrap signature: lookup, name, method type and extra arguments,
        // returning a CallSite.
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class});
    }
    private static MethodType whatComesAfterFirstType() { return MethodType.methodType(String.class,
            new Class[]{String.class, char.class});}
            }
