/*
 * Adds a uniquely named flow entry to a work page's pxFlow list and returns that name, or an empty
 * string when nothing is added. AddFlow08_01_01 first rejects a null page and refuses
 * non-investigative flows on suspended work. It then finds a free name by stepping a numeric "_N"
 * suffix up to a configured limit, and fills the new embedded page with the flow type, interest
 * page, active starting flow and investigative flag. Its four helper calls are not bound at class
 * load. Each is linked on first use through a shared bootstrap handle, and the resulting call site
 * or linkage error is cached in the Linkage cells.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

public class AddFlow_080101__8660202982033518589 extends pega_procom_flow implements Function
{
    /**
     * Logs under the base flow class, not this class.
     */
    private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);

    /**
     * Entry point for generic callers: arguments are unpacked by position in the same order as
     * AddFlow08_01_01's parameters, and the sixth must be a Boolean.
     */
    public Object invoke(Object[] aArgs) throws Exception
    {
        String pzReturnValue = AddFlow08_01_01((PublicAPI)aArgs[0], (ClipboardPage)aArgs[1], (String)aArgs[2], (String)aArgs[3], (String)aArgs[4], (Boolean)aArgs[5]);
        return pzReturnValue;
    }


/**
 * Returns the added flow name, or "" when workPage is null, the work is suspended and the flow is
 * not investigative, or the suffix limit is exceeded.
 */
public static final String AddFlow08_01_01 (PublicAPI tools, ClipboardPage workPage, String startingFlowName, String flowType, String flowInterestPage, boolean isInvestigative)
{
	if (workPage == null)
		return "";
	
	// Flows of these types are investigative and may be added while the work is suspended
	if (flowType.equalsIgnoreCase("FlowProblems")
		|| flowType.equalsIgnoreCase("VerifySendCorr")
		|| flowType.equalsIgnoreCase("FixCorrespondence"))
		isInvestigative = true;
	
	// On rejection the message is attached to the work page and no flow entry is created.
	if (workPage.getProperty(".pxSuspended").toBoolean() && !isInvestigative)
	{
		workPage.addMessage("Flow_AddWhileWorkSuspendedFail", "pyMessageLabel", "@baseclass");
		return "";
	}

	// Get pxMaxFlowAddCount
	String strMaxFlowAddCount = getRuleSystemSetting("Pega-ProCom", "pxMaxFlowAddCount");
	// MaxFlowAddCount is the fallback limit; a blank setting keeps it silently, and a non-numeric
	// one keeps it and logs an error.
	int iMaxFlowAddCount = MaxFlowAddCount;
	if (!strMaxFlowAddCount.equals(""))
	{
		try
		{
			iMaxFlowAddCount = (new Integer(strMaxFlowAddCount)).intValue();
		}
		catch (NumberFormatException e)
		{
			oLog.error("The value of pxMaxFlowAddCount is not an integer: " + strMaxFlowAddCount);
		}
	}
	
	// The cleaned name is the first candidate, and it changes only while the work page already
	// holds a non-empty pxFlow entry under the current candidate.
	String flowName = removeSpecialChars(startingFlowName);
	
	ClipboardProperty thisFlowProp = workPage.getIfPresent(".pxFlow(" + flowName + ")");
	// Example with a limit of 3: if "Review" is taken, a non-numeric branch makes "Review_1"; if
	// that is taken, suffix 1 is within the limit, so "Review_2" is tried, and so on. Once
	// "Review_4" is taken, 4 exceeds 3 and the method returns "" without adding anything.
	while ((thisFlowProp != null) && (!thisFlowProp.isEmpty()))
	{
		String strCount = whatComesAfterLast(flowName, '_');
		if (!strCount.equals(""))
		{
			try
			{
				int intCount = (new Integer(strCount)).intValue();
				// The check is on the suffix already taken, so a name ending in the limit itself
				// is still stepped once more, making limit+1 the highest suffix used.
				if (intCount <= iMaxFlowAddCount)
				{
					// up the suffix count, and try again
					intCount++;
					String partBeforeCount = whatComesBeforeLast(flowName, '_');
					flowName = partBeforeCount + "_" + intCount;
					thisFlowProp = workPage.getIfPresent(".pxFlow(" + flowName + ")");	// to access CB
				}
				else
					return(""); // hit limit-- quit
			}
			catch (NumberFormatException e)
			{
				// last token is not a number-- so append "_1"
				flowName = flowName + "_1";
				thisFlowProp = workPage.getIfPresent(".pxFlow(" + flowName + ")");	// to access CB
			}
		}
		else
		{
			// A blank suffix is handled like a non-numeric one; on the next pass the new "_1"
			// ending takes the numeric branch.
			flowName += "_1";
			thisFlowProp = workPage.getIfPresent(".pxFlow(" + flowName + ")");	// to access CB
		}
	}
	
	// We have now found a unique name
	ClipboardProperty pxFlow = workPage.getProperty("pxFlow");
	// The new embedded page is appended to pxFlow under the unique name.
	pxFlow.add(flowName, tools.createPage("Embed-PegaEPRO-FlowPage", ""));
	// Reads the entry back by name, so the writes below go to the page held under the work page's
	// pxFlow property.
	ClipboardPage thisFlowPage = workPage.getProperty(".pxFlow(" + flowName + ")").getPageValue();
	
	thisFlowPage.putString("pyFlowType", flowType);
	String workPageName = workPage.getName();
	// Nothing is stored as pyFlowInterestPage when the argument is empty or names the work page
	// itself.
	if (flowInterestPage.length() > 0 && !workPageName.equals(flowInterestPage))
	{
		// A reference qualified by the work page name is made relative, for example "W.Order" on
		// page "W" becomes ".Order".
		if (flowInterestPage.startsWith(workPageName))
			flowInterestPage = flowInterestPage.substring(workPageName.length());
		
		// Only references containing "<" are resolved to a stored reference: a relative one is
		// looked up on the work page, any other through tools. When the lookup finds nothing, the
		// text is stored as given.
		if (flowInterestPage.indexOf("<") > -1)
		{
			if (flowInterestPage.charAt(0) == '.')
			{
				ClipboardProperty intProp = workPage.getIfPresent(flowInterestPage);
				if (intProp != null)
					thisFlowPage.putString("pyFlowInterestPage", intProp.getReference());
				else
					thisFlowPage.putString("pyFlowInterestPage", flowInterestPage);
			}
			else
			{
				ClipboardProperty intProp = tools.getIfPresent(flowInterestPage);
				if (intProp != null)
					thisFlowPage.putString("pyFlowInterestPage", intProp.getReference());
				else
					thisFlowPage.putString("pyFlowInterestPage", flowInterestPage);
			}
		}
		else
			thisFlowPage.putString("pyFlowInterestPage", flowInterestPage);
	}
	// Records the flowName parameter current when this runs, not the unique name chosen above.
	thisFlowPage.putString("pyActiveFlowAtStart", (String)tools.getParamValue("flowName"));
	// Stored as the text "true" or "false", including the override for the three flow types listed
	// above.
	thisFlowPage.putString("pxIsInvestigative", (new Boolean(isInvestigative)).toString());
	
	return (flowName);
	}
	private static final String pzMetadataString[] = { "AddFlow", "RULE-UTILITY-FUNCTION FLOW ADDFLOW--(PUBLICAPI,CLIPBOARDPAGE,STRING,STRING,STRING,BOOLEAN) #20180713T132447.758 GMT", "08-01-01", "20180713T132447.758 GMT", "Pega-ProCom", "Final" };
	public final String[] pzGetMetaData() { return pzMetadataString; } 
	/**
	 * Returns elements 4 and 2 of the metadata array, in that order.
	 */
	public static String[] getRuleSetForUnqualifiedVersion() { return(new String[] { pzMetadataString[4], pzMetadataString[2] }); }
	/**
	 * Linked in cell 0 on first call, and later calls reuse the cached call site. A cached
	 * LinkageError is rethrown on every call instead of linking again.
	 */
	private static String getRuleSystemSetting(String ruleSet, String settingName) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null)
			try {
				linkage = Linkage.keep(
					0,
					Linkage.site(linkFunctionHandle(),java.lang.invoke.MethodHandles.lookup(),"getRuleSystemSetting",stringPairType(),"pega_rules_utilities","getRuleSystemSetting--(String,String)"),
					null);
			}
			catch (LinkageError e) 
			{
				linkage = Linkage.keep( 0, null, e );
			}
		try {
			// invokeExact needs the exact (String,String)String shape, which site checked against
			// stringPairType when linking.
			return(String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
				ruleSet,
				settingName);
			} catch (Throwable thrown) {
				// pass rethrows the original throwable unchanged, whether checked or not.
				throw Linkage.pass(thrown);
			}
	}
	/**
	 * Cell 1 holds the bootstrap handle shared by all four helper links. A reflective lookup
	 * failure is turned into a LinkageError by failure, so it is cached like the others.
	 */
	private static java.lang.invoke.MethodHandle linkFunctionHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null)
			try {
			linkage = Linkage.keep(
				1,
				java.lang.invoke.MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class,"linkFunction",linkFunctionType()),
				null);
			} catch(ReflectiveOperationException e) {
				linkage = Linkage.keep(1,null,Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		return(java.lang.invoke.MethodHandle)linkage.get();
	}
	private static java.lang.invoke.MethodType linkFunctionType() {
		// Shape of the bootstrap: lookup, name, method type and extra arguments, returning a call
		// site.
		Class<?>[] parameterTypes = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.Object[].class };

		return java.lang.invoke.MethodType.methodType(
			java.lang.invoke.CallSite.class,
			parameterTypes);
	}
	private static java.lang.invoke.MethodType stringPairType() {
		Class<?>[] parameterTypes = { java.lang.String.class, java.lang.String.class };

		return java.lang.invoke.MethodType.methodType(
			String.class,
			parameterTypes);
	}
	/**
	 * Same lazy pattern, using cell 2 and a one-String type.
	 */
	private static String removeSpecialChars(String text) {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null)
			try {
				linkage = Linkage.keep(
					2,
					Linkage.site(linkFunctionHandle(),java.lang.invoke.MethodHandles.lookup(),"removeSpecialChars",stringType(),"pega_rules_default","removeSpecialChars--(String)"),
					null);
			}
			catch (LinkageError e) 
			{
				linkage = Linkage.keep( 2, null, e );
			}
		try {
			return(String)((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
				text);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
	}
	private static java.lang.invoke.MethodType stringType() {
		Class<?>[] parameterTypes = { java.lang.String.class };

		return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
	}
	/**
	 * Uses cell 3; the separator is passed as a primitive char to match stringCharType.
	 */
	private static String whatComesAfterLast(String text, char separator) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null)
			try {
				linkage = Linkage.keep(3,
					Linkage.site(linkFunctionHandle(),java.lang.invoke.MethodHandles.lookup(),"whatComesAfterLast",stringCharType(),"pega_rules_string","whatComesAfterLast--(String,char)"),
					null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		try {
			return(String)((java.lang.invoke.CallSite)linkage.get()).getTarget()
				.invokeExact(text,
				separator);
			} catch (Throwable thrown) {
				throw Linkage.pass(thrown);
			}
	}
	private static java.lang.invoke.MethodType stringCharType() {
		Class<?>[] parameterTypes = { java.lang.String.class, Character.TYPE };

		return java.lang.invoke.MethodType.methodType(java.lang.String.class, parameterTypes);
	}
	/**
	 * Uses cell 4 and shares stringCharType with whatComesAfterLast.
	 */
	private static String whatComesBeforeLast(String text, char separator) {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4,
					Linkage.site(linkFunctionHandle(),java.lang.invoke.MethodHandles.lookup(),"whatComesBeforeLast",stringCharType(),"pega_rules_string","whatComesBeforeLast--(String,char)"),
					null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		try
		{
			return (String)((java.lang.invoke.CallSite)linkage.get()).getTarget()
				.invokeExact(text,
				separator);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}
	// Lazily linked call sites and handles, cached per cell together with any linkage failure
	private static final class Linkage {
		/**
		 * One slot per linked target, indexes 0 to 4, and each slot stays null until its first
		 * link attempt.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);
		final Object value;
		/**
		 * Non-null when linking failed, in which case value is null.
		 */
		final LinkageError e;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.e = error;
		}
		/**
		 * compareAndSet lets only the first writer fill a slot, and a thread that loses a race
		 * gets the winner's entry, so all callers see one cached result.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}
		/**
		 * Rethrows the same stored error object on each call.
		 */
		Object get() {
			if (e != null) {
				throw e;
			}
			return this.value;
		}
		/**
		 * arguments[2] is the expected method type, so the made call site's target must match it
		 * exactly. Errors pass through unchanged, and other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite)made).getTarget().type().equals(arguments[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) { throw new BootstrapMethodError(e);
			}
		}
		/**
		 * Requires a bootstrap whose first parameter is a Lookup and that has at least two
		 * parameters. Its result is then cast to the class given in arguments[2] through an
		 * identity handle.
		 */
		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2) ||
					(bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>)arguments[2])
					.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}
		/**
		 * A LinkageError cause is returned as is. Otherwise the exception type picks the error
		 * subclass, IncompatibleClassChangeError by default, and the cause is chained.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if ((thrown.getCause() instanceof LinkageError))
				return (LinkageError)thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if ((thrown instanceof IllegalAccessException)) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if ((thrown instanceof NoSuchMethodException))
				error = new NoSuchMethodError(thrown.getMessage());
			if ((thrown instanceof NoSuchFieldException))
				error = new NoSuchFieldError(thrown.getMessage());
			((LinkageError)error).initCause((thrown.getCause() == null)
				? thrown
				: thrown.getCause());
			return (LinkageError)error;
		}
		// Rethrows any throwable without declaring it
		static <P extends Throwable> RuntimeException pass( Throwable exception ) throws P { throw (P) exception; }
	}
}
