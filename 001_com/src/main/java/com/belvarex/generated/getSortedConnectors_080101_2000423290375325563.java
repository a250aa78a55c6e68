/*
 * Orders the outgoing connectors of one task in a flow definition page by descending likelihood,
 * puts else connectors last, and returns them as a Vector of clipboard properties. invoke unpacks
 * the argument array and calls the static sorter, which reads either the model-process connector
 * list or the task's pyToTasks list, depending on the page's generate-version number. The
 * split/join check goes through isOrInheritsFrom. That method links a call site once through a
 * looked-up linkage handler. It caches the result, or the linkage error, in a shared two-slot
 * atomic array, so every later call reuses the first outcome.
 */
package com.belvarex.generated;

import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.runtime.Function;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.executionengine.invokedynamic.impl.IdyLibraryCallLinkageHandler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class getSortedConnectors_080101_2000423290375325563 extends pega_procom_flow implements Function
{
	/**
	 * Expects aArgs[0] to be the flow definition page and aArgs[1] the task name; any other types
	 * fail with ClassCastException.
	 */
	public Object invoke(Object[] aArgs)
			throws Exception
	{
		Vector pzReturnValue = getSortedConnectors08_01_01((ClipboardPage)aArgs[0],
														   (String)aArgs[1]);
		return pzReturnValue;
	}
	
	/**
	 * Both branches use the same insertion sort. Connectors with an empty likelihood are dropped.
	 * A new non-else connector goes before the first entry that is an else or has a strictly lower
	 * likelihood, so equal likelihoods keep arrival order. Example: 50, 80, else, 50 arrive and
	 * give [50], then [80,50], then [80,50,else], then the second 50 passes both earlier entries
	 * (50>50 is false) and stops at the else at index 2, giving [80,50,50,else].
	 */
	public final static Vector getSortedConnectors08_01_01(ClipboardPage flowDefinitionPage, String taskName) {
		// Pages generated at version 4.2 or later keep connectors under the model process; older
		// pages fall through to the per-task list below.
		if (flowDefinitionPage.getProperty(".pyJavaGenerateVersion").toDouble()>=4.2)
		{
			ClipboardProperty pyConnectors = flowDefinitionPage.getProperty(".pyModelProcess.pyConnectors");
			ClipboardPage pg_ModelProcess = flowDefinitionPage.getProperty(".pyModelProcess").getPageValue();
			Vector sortedToTasks = new Vector();
			for (Iterator it=pyConnectors.iterator();it.hasNext();){
				ClipboardPage pg_Connector = null;
				ClipboardProperty cpConnector=(ClipboardProperty)it.next();
				pg_Connector = cpConnector.getPageValue();
				String connId = pg_Connector.getString(".pyMOId");
				String strFrom = pg_Connector.getString(".pyFrom");
				// Only connectors leaving taskName with a non-empty target are considered.
				if (strFrom.equals(taskName)){
					String strTo = pg_Connector.getString(".pyTo");
					if (!(strTo.equals(""))){
						ClipboardProperty cpFrom = pg_ModelProcess.getIfPresent(".pyShapes("+strFrom+")");
						// A connector whose source shape is missing from pyShapes is skipped
						// rather than failing.
						if (cpFrom==null){
							continue;
						}
						ClipboardPage pgFrom = cpFrom.getPageValue();
						// For split/join containers, a connector listed in the container's
						// pyConnectorRefs is left out of the result.
						if (isOrInheritsFrom(null, pgFrom, "Data-MO-Container-SplitJoin")){
							if (pgFrom.getIfPresent(".pyConnectorRefs("+connId+")")!=null){
								continue;
							}
						}
						String NextPropLikelihood = "";
						NextPropLikelihood = pg_Connector.getString(".pyLikelihood");
						if (NextPropLikelihood.length() > 0)
						{
							int insertBeforeIdx = -1;
							String sConditionType = pg_Connector.getString("pyConditionType");
							// The else test ignores case. Else connectors are appended without
							// reading their likelihood, and later non-else connectors are inserted
							// before the first else, so all else entries stay at the tail in
							// arrival order.
							if (sConditionType.toLowerCase().equals("else"))
							{
								// stick the else-connector clause at the end and continue with loop
								sortedToTasks.addElement(cpConnector);
								continue;
							}

							// Likelihood is compared as a double, so "9" ranks below "10".
							double nextPropInt = pg_Connector.getProperty(".pyLikelihood").toDouble();

							// insert connector
							for (int i=0; i < sortedToTasks.size(); i++)
							{
								ClipboardProperty sortedProp = (ClipboardProperty)sortedToTasks.elementAt(i);
								ClipboardPage sortedPropPage = sortedProp.getPageValue();
								String sSortedPropCondType = sortedPropPage.getString("pyConditionType");
								if (sSortedPropCondType.toLowerCase().equals("else"))
								{
									insertBeforeIdx = i; // insert before else & break;
									break;
								}

								double likelihood = sortedPropPage.getProperty(".pyLikelihood").toDouble();
								if (nextPropInt > likelihood)
								{
									insertBeforeIdx = i;
									break;
								}
							}
							// -1 means every existing entry had a likelihood at least as high and
							// none was an else, so the connector goes at the end.
							if (insertBeforeIdx > -1)
							{
								sortedToTasks.insertElementAt(cpConnector, insertBeforeIdx);
							}
							else
							{
								sortedToTasks.addElement(cpConnector);
							}
						}
					}
				}
            }
			return sortedToTasks;
		}
		
		// Default connectors
		
		ClipboardPage pyFromTask = getFromTask(flowDefinitionPage, taskName);
		// Only this path can return null, when getFromTask finds no page for the task; the
		// model-process path returns an empty Vector instead.
		if (pyFromTask == null) return null;
		ClipboardPage nextToTaskPage, sortedPropPage;
		int insertBeforeIdx;
		// collect all the prototype connectors by likelihood and else clauses
		Vector sortedToTasks = new Vector();

		ClipboardProperty pyToTasks = pyFromTask.getProperty(".pyToTasks");
		for (Iterator toTasksEnum=pyToTasks.iterator();toTasksEnum.hasNext();)
		{
			ClipboardProperty nextToTask = (ClipboardProperty)toTasksEnum.next();
			nextToTaskPage = nextToTask.getPageValue();
			String NextPropLikelihood = "";
			// An absent pyLikelihood leaves the string empty, so that entry is dropped like one
			// with a blank likelihood.
			if (nextToTaskPage.getIfPresent(".pyLikelihood")!=null)
			{
				NextPropLikelihood = nextToTaskPage.getString(".pyLikelihood");
			}
			if (NextPropLikelihood.length() > 0)
			{
				insertBeforeIdx = -1;
				String sConditionType = nextToTaskPage.getString("pyConditionType");
				if (sConditionType.toLowerCase().equals("else"))
				{
					// stick the else-connector clause at the end and continue with loop
					sortedToTasks.addElement(nextToTask);
					continue;
				}

				double nextPropInt = nextToTaskPage.getProperty(".pyLikelihood").toDouble();

				// insert property
				for (int i=0; i < sortedToTasks.size(); i++)
				{
					ClipboardProperty sortedProp = (ClipboardProperty)sortedToTasks.elementAt(i);
					sortedPropPage = sortedProp.getPageValue();
					String sSortedPropCondType = sortedPropPage.getString("pyConditionType");
					if (sSortedPropCondType.toLowerCase().equals("else"))
					{
						insertBeforeIdx = i; // insert before else & break;
						break;
					}

					double likelihood = sortedPropPage.getProperty(".pyLikelihood").toDouble();
					if (nextPropInt > likelihood)
					{
						insertBeforeIdx = i;
						break;
					}
				}
				if (insertBeforeIdx > -1)
				{
					sortedToTasks.insertElementAt(nextToTask, insertBeforeIdx);
				}
				else
				{
					sortedToTasks.addElement(nextToTask);
				}
			}
		} // iterate through the toTasks for this task


	   // Add FLOWEND
	   if (sortedToTasks.size()==0)
	   {
		  ClipboardProperty flowEndTask = pyFromTask.getIfPresent(".pyToTasks(FLOWEND)");
		  if (flowEndTask!= null)
		  {
			sortedToTasks.addElement(flowEndTask);
		  }
	   }
	   return sortedToTasks;
	}
	
	
	// metadata for this rule
	private final static String[] pzMetadataString = {
		"getSortedConnectors", 
		"RULE-UTILITY-FUNCTION FLOW GETSORTEDCONNECTORS #20180713T132449.426 GMT", 
		"08-01-01", 
		"20180713T132449.426 GMT", 
		"Pega-ProCom", 
		"Final"};		
	/**
	 * Returns the same array instance on each call, not a copy.
	 */
	public final String[] pzGetMetaData()
	{
		return pzMetadataString;
	}

	public static String[] getRuleSetForUnqualifiedVersion()
	{
		return new String[] {
			pzMetadataString[4],  // ruleset name	
			pzMetadataString[2]};  // version
	}
	
	
	private static final LogHelper oLog = new LogHelper(pega_procom_flow.class);
	/**
	 * Holds either a linked value or the LinkageError raised while linking. Slot 0 of cells holds
	 * the isOrInheritsFrom call site and slot 1 holds the linkFunction handle.
	 */
	private static final class CallSiteLinkage
	{
		private final static AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(2);
		final Object value;
		final LinkageError error;
		CallSiteLinkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}
		
		public static CallSiteLinkage keep(int i, Object value, LinkageError error)
		{
			// compareAndSet from null lets only the first result stored in a slot stick. A thread
			// that lost the race reads back the winner's entry, so all callers share one outcome.
			cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
			return cells.get(i);
		}
		
		public Object get()
		{
			// A stored error is rethrown on every call, so a failed link is never retried.
			if (error != null)
				throw error;
			return value;
		}
		
		/**
		 * Runs the bootstrap with (lookup, name, type, extra arguments…). The result must be a
		 * CallSite whose target type equals args[2]. Errors pass through unchanged, and any other
		 * throwable is wrapped in BootstrapMethodError.
		 */
		public static Object site(MethodHandle bootstrap, Object... args)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				MethodType ttype = ((CallSite)made).getTarget().type();
				if (!ttype.equals(args[2]))
					throw new WrongMethodTypeException();
				return made;
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}
		
		public static Object constant(MethodHandle bootstrap, Object... args)
		{
			try
			{
				// Requires a bootstrap taking at least two parameters with a Lookup first. The
				// identity handle typed to args[2] casts the bootstrap's result to that class.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
			}
			catch (Error e)
			{
				throw e;
			}
			catch (Throwable e)
			{
				throw new BootstrapMethodError(e);
			}
		}
		
		/**
		 * Maps a reflective exception to the matching LinkageError subtype, defaulting to
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
		 * Otherwise the new error's cause is the original cause, or the exception itself when
		 * there is none.
		 */
		public static LinkageError failure(ReflectiveOperationException e)
		{
			if (e.getCause() instanceof LinkageError)
				return (LinkageError)e.getCause();
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException)
				error = new IllegalAccessError(e.getMessage());
			if (e instanceof NoSuchMethodException)
				error = new NoSuchMethodError(e.getMessage());
			if (e instanceof NoSuchFieldException)
				error = new NoSuchFieldError(e.getMessage());
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		/**
		 * Unchecked generic cast whose type is erased, so any throwable, checked ones included,
		 * leaves without being declared or wrapped; the RuntimeException return type lets callers
		 * write throw pass(e).
		 */
		@SuppressWarnings("unchecked")
		public static <T extends Throwable> RuntimeException pass(Throwable bootstrap) throws T
		{
			throw (T)bootstrap;
		}
	}
	private static MethodHandle linkFunctionHandle()
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				// Finds the static linkFunction(Lookup, String, MethodType, Object[]) returning
				// CallSite; a lookup failure is stored in slot 1 as a LinkageError.
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(IdyLibraryCallLinkageHandler.class, "linkFunction",
					MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, Object[].class})), null);
			}
			catch (ReflectiveOperationException e)
			{
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
			}
			catch (LinkageError e)
			{
				linked = CallSiteLinkage.keep(1, null, e);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static boolean isOrInheritsFrom(PublicAPI tools, ClipboardPage page, String className)
	{
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				// The first call links the site through linkFunction, passing the function name,
				// its method type, a library name and a signature string. site checks the linked
				// target against isOrInheritsFromType().
				linked = 
					CallSiteLinkage.keep(0,
					CallSiteLinkage.site(linkFunctionHandle(), MethodHandles.lookup(),
						"isOrInheritsFrom", isOrInheritsFromType(), "pega_rules_utilities", 
						"isOrInheritsFrom--(PublicAPI,ClipboardPage,String)"), null);
			}
			catch (LinkageError e)
			{
				linked = CallSiteLinkage.keep(0, null, e);
			}
		}
		try
		{
			MethodHandle runnable = ((CallSite)linked.get()).getTarget();
			// invokeExact needs the exact (PublicAPI, ClipboardPage, String)boolean shape, hence
			// the boolean cast; the caller passes null for tools.
			return (boolean)runnable.invokeExact(tools, page, className); 
		}
		catch (Throwable e)
		{
			throw CallSiteLinkage.pass(e);
		}
	}
	private static MethodType isOrInheritsFromType()
	{
		return MethodType.methodType(boolean.class, new Class<?>[] {PublicAPI.class, ClipboardPage.class, String.class});
	}
}
