/*
 * Builds the list of flows a user can start for a class, stores it on the clipboard page named by
 * the caller, and returns that page. For a class descended from Work-, the case type's
 * default-purpose activity runs first, and its output parameters are copied to the caller's
 * parameter page. The LookupList activity on Rule-Obj-Flow is used instead when the caller asks
 * for every flow, when the case type gives no results or reports itself abstract, or when the
 * class is not a work class. Library functions are reached through call sites linked on first use
 * and cached in a shared four-slot array, along with any linking failure.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class pzGetStartingFlows_080501__8350115596549670088 extends pega_processarchitect_pzprocessarchitect implements Function
{
	private static final LogHelper	oLog	= new LogHelper(pega_processarchitect_pzprocessarchitect.class);

	@Override
	public Object invoke(Object[] aArgs)
	throws Exception
	{
		ClipboardPage pzReturnValue = pzGetStartingFlows08_05_01((String)aArgs[0],
		                                                         (Boolean)aArgs[1],
		                                                         (String)aArgs[2]);
		return pzReturnValue;
	}

	// ============================================================
	public static final ClipboardPage pzGetStartingFlows08_05_01( String className,  boolean getAllFlowsInCurrentClass,  String strPageName)
	{
		// A null or empty class name returns null rather than a page, so callers must handle a
		// null result.
		if ((className == null) || (className.equals("")))
		{
			return null;
		}
		else
		{
			final PublicAPI              tools                        = getPublicApi();
			// This test decides the path: only classes under Work- consult the case type, and all
			// other classes go straight to the flow lookup.
			final boolean                isWorkDescendent             = isAncestorOf(tools, className, "Work-");
			      // Stays empty unless the case type activity runs, so the abstract-case-type test
			      // below can only succeed on that path.
			      String                 errorMessage                 = "";
			      boolean                getFromLookUpList            = false;
			// The caller's parameter page. It receives the case type outputs so the caller can
			// read them after this function returns.
			final ParameterPage          currentParamsPage            = tools.getParameterPage();
			// Keys passed to doActivity to select the case type rule for this class with purpose
			// pyDefault.
			final StringMap              aKeys                        = new HashStringMap();
			aKeys.putString("pxObjClass", "Rule-Obj-CaseType");
			aKeys.putString("pyClassName", className);
			aKeys.putString("pyPurpose", "pyDefault");
			final ParameterPage          params                       = new ParameterPage();

			// Tells the activity which list to build and which page to put it on. The activity's
			// outputs are then read back from this same params page.
			params.putString("pyCaseTypePurpose", "GETSTARTINGFLOWS");
			params.putString("pyPageName", strPageName);



			try
			{
				// The case type is skipped when the caller asked for every flow in the class,
				// because that case always uses the lookup.
				if ((isWorkDescendent) && (!getAllFlowsInCurrentClass))
				{
					tools.doActivity(aKeys, null, params);
					// The outputs are copied before the result page is inspected, so the caller
					// gets them even when the lookup fallback runs afterwards.
					currentParamsPage.putString("CaseTypeWithInitializationStage", params.getString("CaseTypeWithInitializationStage"));
					currentParamsPage.putString("CaseLabel", params.getString("CaseLabel"));
					currentParamsPage.putString("SkipNewHarness", params.getString("SkipNewHarness"));
					currentParamsPage.putString("CreatesTemporaryObject", params.getString("CreatesTemporaryObject"));
					errorMessage = params.getString("ErrorMessage");
					final ClipboardPage flowListPage = tools.findPage(strPageName);
					// If no page exists, the flag stays false here, and the empty-list fallback
					// after the try block handles it.
					if (flowListPage != null)
					{
						if ((flowListPage.getProperty("pxResults") == null) || (flowListPage.getProperty("pxResults").size() == 0))
						{
							getFromLookUpList = true; // No flows came from the case type, so search for flows directly.
						}
					}
				}
				// Example: a work class with the flag false whose case type reports
				// CaseTypeIsAbstract falls back to the lookup. So does any non-work class,
				// whatever the flag.
				if ((getAllFlowsInCurrentClass) || ("CaseTypeIsAbstract".equals(errorMessage)) || (!isWorkDescendent))
				{
					getFromLookUpList = true;
				}
				if (getFromLookUpList)
				{
					// LookupList is called on a fresh Rule-Obj-Flow page. Its pageName parameter
					// points at the caller's result page, which is the page read back below.
					final ClipboardPage    pgFlowTemp = tools.createPage("Rule-Obj-Flow", "");
					final ParameterPage    params1    = new ParameterPage();
					params1.putString("GetPrivileges", "true");
					params1.putString("pyObjClass", "Rule-Obj-Flow");
					params1.putString("ClassGroup", "false");
					params1.putString("pyListName", "List");
					params1.putString("showResults", "NO");
					params1.putString("pageName", strPageName);
					params1.putString("Action", "");
					params1.putString("p1", "");
					params1.putString("v1", "");
					// Without the all-flows flag, the lookup is filtered on pyCanCreateWorkObject
					// equal to true. With the flag, the second filter pair is left blank.
					if (!getAllFlowsInCurrentClass)
					{
						params1.putString("p2", "pyCanCreateWorkObject");
						params1.putString("v2", "true");
					}
					else
					{
						params1.putString("p2", "");
						params1.putString("v2", "");
					}
					params1.putString("pyBaseClass", className);
					callActivity(pgFlowTemp, "LookupList", params1);
				}
			}
			catch (Exception e)
			{
				// Any Exception from the activity calls returns a new Code-Pega-List page with the
				// requested name instead of propagating. Errors are not caught here.
				return tools.createPage("Code-Pega-List", strPageName);
			}
			// Read back by name because the activities put their results on the clipboard rather
			// than returning them.
			final ClipboardPage startingFlowsList = tools.findPage(strPageName);
			// No result page was produced, so a list page with that name is created and returned.
			if (startingFlowsList == null)
			{
				return tools.createPage("Code-Pega-List", strPageName);
			}
			else
			{
				// Only results from the case type are rewritten. Lookup results are returned
				// exactly as LookupList left them.
				if (!getFromLookUpList)
				{
					startingFlowsList.putString("pyAction", "Purpose");
					final ClipboardProperty Results = startingFlowsList.getProperty("pxResults");
					if ((Results == null) || (Results.isEmpty()))
					{
						return startingFlowsList;
					}
					else
					{
						// Each pxResults entry is a page property. Both values are overwritten, so
						// every row carries the requested class name and the Rule-Obj-Flow class,
						// whatever the activity set.
						final Iterator i = Results.iterator();
						while (i.hasNext())
						{
							final ClipboardProperty currentStartingFlow = (ClipboardProperty) i.next();
							final ClipboardPage     currentStartingFlowPage = currentStartingFlow.getPageValue();
							currentStartingFlowPage.putString("pyClassName", className);
							currentStartingFlowPage.putString("pxObjClass", "Rule-Obj-Flow");
						}
						return startingFlowsList;
					}
				}
				else
				{
					return startingFlowsList;
				}
			}
		}
	}

	// ============================================================

	private static final String[] pzMetadataString =
							                                     { "pzGetStartingFlows",
							                                       "RULE-UTILITY-FUNCTION PZPROCESSARCHITECT PZGETSTARTINGFLOWS #20200325T130235.709 GMT",
							                                       "08-05-01",
							                                       "20200325T130235.709 GMT",
							                                       "Pega-ProcessArchitect",
							                                       "Final" };

	/**
	 * Returns the shared metadata array itself: function name, rule key, version, timestamp,
	 * ruleset name, and a final flag.
	 */
	@Override
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	/**
	 * Pairs the ruleset name (element 4) with its version (element 2).
	 */
	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[]
		                  { pzMetadataString[4], pzMetadataString[2] };
	}

	//============================================================
	// library calls linked through cached call sites
	//============================================================

	private static PublicAPI getPublicApi()
	{
		// Slot 0 caches the call site. On first use it is linked through the bootstrap handle, and
		// a LinkageError from linking is cached too, so later calls rethrow it instead of
		// retrying.
		Linkage linked = Linkage.cells.get(0);

		if (linked == null)
		{
			try
			{
				// keep stores only the first result for a slot. A thread that loses the race uses
				// the stored winner.
				linked = Linkage.keep(0,
				                                             Linkage.site(linkHandle(), MethodHandles.lookup(),
				                                                          "getPublicAPI",
				                                                          publicApiType(),
				                                                          "pega_rules_utilities", "getPublicAPI--()"),
				                                             null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}

		try
		{
			// invokeExact needs the target type to be exactly ()PublicAPI, which Linkage.site
			// checked while linking.
			return (PublicAPI) ((CallSite) linked.get()).getTarget().invokeExact();
		}
		catch (Throwable thrown)
		{
			// pass rethrows any Throwable unchanged, including checked ones, so the throw
			// statement is never completed by a return.
			throw Linkage.pass(thrown);
		}
	}



	/**
	 * Slot 1 holds the linkFunction handle that acts as the bootstrap for the other three slots.
	 * If this slot caches a failure, all three library calls fail as well.
	 */
	private static MethodHandle linkHandle()
	{
		Linkage linked = Linkage.cells.get(1);

		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1,
				                                             MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
				                                                                               linkFunctionType()),
				                                             null);
			}
			catch (ReflectiveOperationException error)
			{
				// Reflective lookup failures are turned into the matching LinkageError so they can
				// be cached like the others.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle) linked.get();
	}



	/**
	 * Matches the bootstrap shape: a lookup, a name, a method type and trailing extra arguments,
	 * returning a CallSite.
	 */
	private static MethodType linkFunctionType()
	{
		final Class<?>[] parameters =
		                              { MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class
				                                             };
		return MethodType.methodType(CallSite.class, parameters);
	}




	private static MethodType publicApiType()
	{
		final Class<?>[] parameters =
		                              {};
		return MethodType.methodType(PublicAPI.class, parameters);
	}


	/**
	 * Slot 2 uses the same link-once-and-cache scheme as getPublicApi, passing through the tools
	 * object, the class name and the ancestor name.
	 */
	private static boolean isAncestorOf(PublicAPI tools, String className, String ancestorName)
	{
		Linkage linked = Linkage.cells.get(2);

		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2,
				                                             Linkage.site(linkHandle(), MethodHandles.lookup(),
				                                                          "isAncestorOf",
				                                                          isAncestorOfType(),
				                                                          "pega_rules_default", "isAncestorOf--(Activity,String,String)"),
				                                             null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}

		try
		{
			return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(tools, className, ancestorName);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}



	private static MethodType isAncestorOfType()
	{
		final Class<?>[] parameters =
		                              { PublicAPI.class, String.class, String.class
				                                             };
		return MethodType.methodType(boolean.class, parameters);
	}




	/**
	 * Slot 3 uses the same scheme. The target returns void, so the call's result is discarded.
	 */
	private static void callActivity(ClipboardPage page, String activityName, ParameterPage params)
	{
		Linkage linked = Linkage.cells.get(3);

		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3,
				                                             Linkage.site(linkHandle(), MethodHandles.lookup(),
				                                                          "callActivity",
				                                                          callActivityType(),
				                                                          "pega_rules_utilities", "callActivity--(ClipboardPage,String,ParameterPage)"),
				                                             null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}

		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(page, activityName, params);
		}
		catch (Throwable thrown)
		{
			throw Linkage.pass(thrown);
		}
	}



	private static MethodType callActivityType()
	{
		final Class<?>[] parameters =
		                              { ClipboardPage.class, String.class, ParameterPage.class
				                                             };
		return MethodType.methodType(void.class, parameters);
	}





	/**
	 * Holds either a linked value or the LinkageError raised while linking it. get returns the
	 * value only when no error is stored.
	 */
	private static final class Linkage
	{
		/**
		 * One slot per call: 0 for the public API site, 1 for the bootstrap handle, 2 for
		 * isAncestorOf, 3 for callActivity. A null slot means the call is not yet linked.
		 */
		static final AtomicReferenceArray<Linkage>	cells	= new AtomicReferenceArray<>(4);
		final Object							value;
		final LinkageError					error;

		Linkage(Object value, LinkageError error)
		{
			this.value	= value;
			this.error	= error;
		}

		static Linkage keep(int cell, Object value, LinkageError error)
		{
			// compareAndSet succeeds only on an empty slot, so the first stored entry sticks, and
			// the read-back gives every caller that same entry.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// A cached failure is rethrown on every use, so a link that failed once is never
			// attempted again.
			if (error != null)
			{
				throw error;
			}

			return value;
		}

		/**
		 * The arguments reach the bootstrap as lookup, name, type, then extras, which is why
		 * element 2 is the expected MethodType.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				// Rejecting a target with a different type here is what lets callers use
				// invokeExact with fixed signatures.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error)
			{
				// Errors pass through unchanged; any other Throwable from the bootstrap is wrapped
				// in a BootstrapMethodError.
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2
				    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}


		/**
		 * A LinkageError cause is returned as is. Otherwise later checks override the
		 * IncompatibleClassChangeError default; for example, a NoSuchMethodException becomes a
		 * NoSuchMethodError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError) thrown.getCause();
			}

			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());

			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}

			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}

			// The cause becomes the original exception's cause when it has one, else the exception
			// itself.
			error.initCause(thrown.getCause() == null ? thrown
			                                          : thrown.getCause());
			return error;
		}


		/**
		 * Because T is erased, the cast does nothing at run time, so a checked exception escapes
		 * unchanged. The RuntimeException return type only lets callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown)
		throws T
		{
			throw (T) thrown;
		}
	}
}
