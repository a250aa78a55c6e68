/*
 * Loads data pages for a thread, decides whether an existing data page instance can be reused, and
 * checks for pages loaded in the background. runLoadActivity picks the first data source whose
 * when rule holds, or a simulated set of sources, and builds the parameter page for the rule. It
 * places the new page on the thread under a temporary name while the source activity, or each
 * aggregate source, runs. It then restores the thread, records source details, runs the post-load
 * activity and key filtering, and creates or refreshes the instance. isDeclarePageFresh and
 * checkFreshNessAgainstDefinition judge reuse by definition key, forced-expire time,
 * refresh-per-interaction, timeout, a when rule and the implicit parameter. getAsyncDPIIfExists
 * and isDeclarePageReady consult the asynchronous services manager, while runRule runs every
 * activity and when rule, swapping in the definition's ruleset and role lists for node scope.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.clipboard.ClipboardObject;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPropertyAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardSettings;
import com.lanritec.belvarex.data.external.clipboard.StacklessUnsupportedOperationException;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.external.async.NotificationHandler;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageConstantsAPI;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDefinition;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDirectory;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageDirectoryInternal;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstanceContainer;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.exec.external.timers.CpuTimer;
import com.lanritec.belvarex.exec.internal.async.AsyncDeclarePageService;
import com.lanritec.belvarex.exec.internal.async.AsyncDeclarePageServiceResultData;
import com.lanritec.belvarex.monitor.external.pal.IPAL;
import com.lanritec.belvarex.monitor.external.pal.PALCount;
import com.lanritec.belvarex.monitor.external.pal.PALDuration;
import com.lanritec.belvarex.monitor.external.pal.PALStatisticFinder;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.SecurityAlertCode;
import com.lanritec.belvarex.priv.factory.ObjectArrayFactory;
import com.lanritec.belvarex.priv.factory.StringBufferFactory;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.priv.util.StackTrace;
import com.lanritec.belvarex.priv.web.ProcessingValve;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.clipboard.InvalidParameterException;
import com.lanritec.belvarex.pub.clipboard.PRDeclarePageInvalidAccessException;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRStackFrame;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.PageDirectory;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.dictionary.ClassInfo;
import com.lanritec.belvarex.pub.dictionary.Dictionary;
import com.lanritec.belvarex.pub.runtime.IndeterminateConditionalException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.clipboard.feature.UnsupportedClipboardOperationException;
import com.lanritec.platform.clipboard.feature.UnsupportedFeatureException;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton with no per-call fields: apart from the static loggers, every method works on the
 * thread, requestor, definition and pages passed in, so one instance serves all threads.
 */
public class DeclarativePageDirectoryImpl implements DeclarativePageDirectoryInternal
{
	private static final String VERSION = ModuleVersion.register("$Id: DeclarativePageDirectoryImpl.java 207693 2016-08-11 23:17:59Z builduser $");
	public static final LogHelper oLog = new LogHelper(DeclarativePageDirectoryImpl.class);
	/**
	 * Separate logger for the lifecycle of asynchronously loaded data pages; its messages sit
	 * beside oLog's messages for the same events.
	 */
	private static final LogHelper oADPLifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");
	private static final ProcessingValve oPageLoadingValve = new ProcessingValve();

	/**
	 * Construction is closed off so that gInstance, handed out by getInstance, is the only
	 * instance.
	 */
	private DeclarativePageDirectoryImpl()
	{
	}
	
	private static final DeclarativePageDirectory gInstance = new DeclarativePageDirectoryImpl();
	public static final DeclarativePageDirectory getInstance()
	{
		return gInstance;
	}

	/**
	 * Builds one data page instance. The steps are guard checks, statistics and begin trace, the
	 * required-parameter check, choice of data source, page acquisition, temporary placement on
	 * the thread while the source runs, restoration, class and parameter fixes, then creating or
	 * refreshing the instance. Errors raised by the source are kept as the instance's load problem
	 * rather than thrown. Errors outside that inner block are rethrown after the catch block runs
	 * the same closing steps as the success path. Returns null when the thread disables loading or
	 * the definition is null.
	 */
	@Override
	public DeclarativePageInstance runLoadActivity(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, ParameterPage aParameterPage, String aDPNameInDirectory, String dpDisplayName, DeclarativePageDefinition aDPDef, DeclarativePageInstance dpi, boolean isTraceEnabled)
	{
		// The thread is checked first because every later step casts it or reads from it.
		if (aThread == null)
		{
			throw new InvalidParameterException("aThread", "PageDirectoryImpl", "getDeclarativePage()", "cannot be null");
		}

		// When the thread disables data page loading, null is returned before any counter, timer
		// or executable is touched, so no closing steps are owed.
		if (((IPRThread)aThread).getDisableDataPageLoading()) 
		{
			if (oLog.isDebugEnabled())
			{
				oLog.debug(String.format("Data page '%s' not loaded, as disable data page loading was set to true on thread '%s'.", aPageName, aThread.getName()));
			}
			return null;
		}
			
		final DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl)aDPDef;
		// The hash of the thread's ruleset list is taken before loading and handed, together with
		// the page, to generatePageInstance or refreshInstanceOnReload.
		String rsListHash = DeclarativePageDefinitionCacheImpl.getCache().getHash((IPRThread) aThread);
		if (oLog.isDebugEnabled())
		{
			oLog.debug(StringUtils.concat(0, "runLoadActivity(): ", rsListHash, " ", aPageName));
		}
		
		// A null definition returns null; the cast of null above succeeds, and getHash works from
		// the thread alone.
		if (aDPDef == null)
		{
			return null;
		}

		ClipboardPage declPage = null;
		IExecutable newExecutableCreated = null;
		// dataSourceNumber counts the sources the selection loop looks at, so after a match it is
		// the 1-based position of the chosen source. The aggregate fields stay false, null or
		// empty unless an AggregateSources source is chosen.
		int dataSourceNumber = 0;
		DataSourceContainer dataSourceOfDataPage = null;
		boolean isAggregateSource = false;
		List<Map<String, Object>> aggregateSourceList = null;
		List<DataSourceContainer> aggregateSourceContainerList = new ArrayList<DataSourceContainer>();

		// The load counter is incremented and the recursive load timer started here. Every path
		// past this point reaches a finally that calls stopTiming and logDataPageLoad, so any new
		// early return must keep that pairing.
		IPAL pal = (IPAL)aThread.getPAL();
		PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
		((PALCount)pal.getStatVal(psf.getDeclarativePageLoadCount())).increment();
		PALDuration loadTimer = (PALDuration)pal.getStatVal(psf.getDeclarativePageLoadTime());
		loadTimer.startRecursiveTiming();

		// A page counts as manually referenced only when auto-populate is on and its name starts
		// with Declare_Ref_. Such pages take their keys from the caller's parameter page below and
		// are left out of the readonly case in shouldUseNewGenPage.
		boolean isDeclareRefPage = ClipboardSettings.gEnableAutoPopulate && aPageName.startsWith("Declare_Ref_");
		
		try
		{
			final String topClass = getTopClass(dPDefImpl);
			PublicAPI tools = aThread.getPublicAPI();
			
			// With no public API on the thread an executable context is obtained so that rules can
			// run; it is popped in the closing steps of both the success path and the failure
			// path.
			if (tools == null)
			{
				newExecutableCreated = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
			}

			// Begin trace; the matching end trace is written in both closing blocks with
			// traceStart false.
			traceDataPage(isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, true);

			RuntimeException loadException = null;
			ParameterPage activityParamPage = null;
			// recordMissingRequiredParams returns null when every required parameter is present. A
			// non-null result names the missing parameters, skips all source work and leads to an
			// error page further down.
			String missingParamsRecorded = ((DeclarativePageUtilsImpl) ((IPRThread) aThread).getDeclarativePageUtils()).recordMissingRequiredParams(aPageName, aParameterPage, aDPDef);
			if (missingParamsRecorded == null)
			{
				String activityName = null;
				String dataSourceType = null;

				List<DataSourceContainer> dataSourceList = dPDefImpl.getMdataSourceList();		

				// When a simulations page exists on the thread, matching simulation entries
				// replace the definition's data sources; an empty altered list leaves the defined
				// sources in place.
				if(aThread.pageExists("PegaUnitSimulations"))
				{
					List<DataSourceContainer> dataSourceListAltered = getAlteredDataSourceContainer(aThread, aDPDef, dPDefImpl, tools);			
					if(!dataSourceListAltered.isEmpty())
					{
						dataSourceList = dataSourceListAltered;
					}
				}
				
				// Sources are tried in order and the first one whose when rule is absent or true
				// wins. Example: with three sources, a false when on the first and no when on the
				// second, dataSourceNumber ends at 2 and the second source is chosen. If none
				// match, dataSourceOfDataPage and activityName stay null, which leads to the
				// when-condition error below.
				for (Iterator iterator = dataSourceList.iterator(); iterator.hasNext();)
				{
					DataSourceContainer dataSourceContainer = (DataSourceContainer) iterator.next();
					dataSourceNumber++;
					StringMap whenRule = dataSourceContainer.getWhenRule();
					
					dataSourceType = dataSourceContainer.getDataSourceType();

					if (whenRule != null)
					{
						// The when rule gets a parameter page built from its own resolved
						// parameters, plus the caller's parameters when the source asks for them.
						// Its primary page is new and carries only the data page's class, so
						// class-relative references resolve.
						ParameterPage resolvedWhenParamPage = getResolvedParameterPage(aThread, dataSourceContainer.getWhenParameters(), aParameterPage, null);
						ParameterPage whenParamPage = buildParameterPageToRunTheRule(resolvedWhenParamPage, aParameterPage, dataSourceContainer.isPassCurrParamPageToWhenRule());
						ClipboardPage primaryPageForWhenRule = ClipboardPageFactory.acquire();
						
						String dataPageObjectClass = dPDefImpl.getClassName();
						if (!StringUtils.isBlank(dataPageObjectClass))
						{
							primaryPageForWhenRule.putString("pxObjClass", dataPageObjectClass);
						}
						
						// The when rule runs with the definition's loading ruleset and role lists,
						// which runRule applies only for node scope, and a missing when rule is
						// not ignored.
						if (!runRule(aThread, aScope, whenRule, primaryPageForWhenRule, whenParamPage, dPDefImpl.getLoadingRuleSetList(), dPDefImpl.getLoadingRoleList(), false))
						{
							continue; // loop till you get true data source condition
						}					
					}
					
					// An AggregateSources source defers to its nested sources; each nested source
					// that has a name becomes a map holding its type, activity name, parameter
					// page and container.
					if("AggregateSources".equals(dataSourceType))
					{
						isAggregateSource = true;
						aggregateSourceList = populateAggregateSourceList(dPDefImpl, aThread, dataSourceContainer, aParameterPage);						
					}
					else
					{
						// For any other type the source name is the activity to run; its parameter
						// page is resolved and then given type-specific keys by
						// setDataSourceCallerActivityParameters.
						activityName = dataSourceContainer.getDataSource();
						ParameterPage resolvedActivityParamPage = getResolvedParameterPage(aThread, dataSourceContainer.getActivityParameters(), aParameterPage, null);
						activityParamPage = buildParameterPageToRunTheRule(resolvedActivityParamPage, aParameterPage, dataSourceContainer.isPassCurrParamPageToDataSource());
						
						setDataSourceCallerActivityParameters(dPDefImpl, aParameterPage, resolvedActivityParamPage, activityParamPage, dataSourceContainer);
					}
					dataSourceOfDataPage = dataSourceContainer;
					break;// break as found first true data source condition
						
				}

				// shouldBeSynch holds only for node-scope list pages loaded through
				// pxCallRetrieveReportData.
				char mode = dPDefImpl.getPageStructure();
				final boolean isNodeLevelDataPage = aScope == DeclarativePageConstantsAPI.Scope.node;
				boolean shouldBeSynch = false;
				if(aScope == DeclarativePageConstantsAPI.Scope.node && mode == 'L' && activityName != null && "pxCallRetrieveReportData".equalsIgnoreCase(activityName)) {
					shouldBeSynch = true;
				}
				// Such a page is created synchronized, switched off for the load and switched on
				// again in the finally after removeTempPage.
				if(shouldBeSynch)
				{
					declPage = ClipboardPageFactory.acquireSynchronized();
					((ClipboardPageAPI)declPage).setSynchronized(false); // will be restored later
				}
				else if(isNodeLevelDataPage)
				{
					// Other node-scope pages get a page with synchronized back-references, while
					// all other scopes get a plain page.
					declPage = ClipboardPageFactory.acquireClipboardPageWithSynchronizedBackreferences();
				}	
				else
				{
					declPage = ClipboardPageFactory.acquire();
				}

				// The page gets the class from getTopClass and its real name before the source
				// runs; putTempPage renames it to the filtered name for the load.
				declPage.putString("pxObjClass", topClass);
				((ClipboardPageAPI)declPage).setName(aPageName);

				// No usable source gives a load problem instead of an exception. Either nothing
				// matched, leaving activityName null or empty, or the chosen aggregate source had
				// no nested source with a name.
				if((!isAggregateSource && (activityName == null || activityName.length() == 0)) || (isAggregateSource && aggregateSourceList.isEmpty()))
				{
					loadException = new PRRuntimeException("Unable to load declare page " + aPageName + ". None of the when condition evaluates to true");
				}
				else
				{
					// The activity is looked up by class and name. For aggregate sources
					// pyActivityName is filled in for each nested source inside the run loop.
					HashStringMap activityKeys = new HashStringMap();
					activityKeys.put("pyClassName", topClass);
					activityKeys.put("pxObjClass", "Rule-Obj-Activity");
					if(!isAggregateSource)
					{
						activityKeys.put("pyActivityName", activityName);
						// Queryable pages backed by a report definition pass pyIsQueryable and the
						// caller's pyImplicitParameter to the activity;
						// checkFreshnessOfQueryableDataPage later compares that implicit
						// parameter.
						if(aDPDef.isQueryable() && "ReportDefinition".equals(dataSourceType)) {
							setParamsForQueryablePage(activityParamPage, aParameterPage);
						}
						updateActivityParamPage(dPDefImpl, dataSourceType, aPageName, activityParamPage, aDPDef);
					}
					else
					{
						// Each aggregate parameter page gets the same standard entries as a single
						// source, using that nested source's own type, so ObjOpen nested sources
						// get no pyPageName.
						for(Map<String, Object> aggregateDataSource : aggregateSourceList)
						{
							ParameterPage aggregateActivityParamPage = (ParameterPage) aggregateDataSource.get("activityParamPage");
							dataSourceType = (String) aggregateDataSource.get("dataSourceType");
							updateActivityParamPage(dPDefImpl, dataSourceType, aPageName, aggregateActivityParamPage, aDPDef);
						}
					}

					// manually declared reference page: decode parameter page to get criteria
					if (isDeclareRefPage)
					{
						// A Declare_Ref_ page reads its keys from the current executable's
						// parameter page, under pzDeclareKeyParams. A missing context, parameter
						// page or key map each raise PRDeclarePageInvalidAccessException, which
						// the outer catch rethrows after the closing steps.
						PublicAPI api = aThread.getPublicAPI();
						if (api == null)
						{
							throw new PRDeclarePageInvalidAccessException("Cannot manually reference declarative page " + aPageName + "; no executable context found.");
						}
						ParameterPage pp = api.getParameterPage();
						if (pp == null)
						{
							throw new PRDeclarePageInvalidAccessException("Cannot manually reference declarative page " + aPageName + "; no parameter page found.");
						}
						// pxKeyPage takes the class of the referenced object; the other keys
						// become query conditions or key values depending on pzReferenceIsList.
						ClipboardPageAPI keyPage = (ClipboardPageAPI) declPage.getPage("pxKeyPage");
						StringMap keys = (StringMap) pp.getObject("pzDeclareKeyParams");
						if (keys == null)
						{
							throw new PRDeclarePageInvalidAccessException("Cannot manually reference declarative page " + aPageName + "; no key parameters found.");
						}
						keyPage.putString("pxObjClass", keys.getString("pxObjClass"));
						// For a list reference, pxObjClass is removed from the key map itself and
						// each remaining key appends a pyCondition row with the = operation.
						// Example: keys pxObjClass and Status=Open give one row with field Status,
						// value Open and operation =.
						if (pp.getAsBoolean("pzReferenceIsList"))
						{
							// this is a query
							keys.remove("pxObjClass"); // don't include on condition
							// need a list of keys
							Object[] keyArray = ObjectArrayFactory.acquire(keys.size());
							// The pooled array is sized from keys.size() and filled by toArray;
							// null slots are skipped, and the array is released back after the
							// loop.
							keys.keySet().toArray(keyArray);
							for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++)
							{
								String key = (String) keyArray[keyIdx];
								if (key == null)
									continue;
								String val = keys.getString(key);
								declPage.putString(".pyCondition(<append>).pyConditionFieldName", key);
								declPage.putString(".pyCondition(<last>).pyConditionValue1", val);
								declPage.putString(".pyCondition(<last>).pyConditionOperation", "=");
							}
							ObjectArrayFactory.release(keyArray);
						}
						else
						{
							// this is a retrieve-by-key
							boolean haveAKey = false;
							// need a list of keys
							Object[] keyArray = ObjectArrayFactory.acquire(keys.size());
							keys.keySet().toArray(keyArray);
							for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++)
							{
								String key = (String) keyArray[keyIdx];
								if (key == null)
									continue;
								String val = keys.getString(key);
								// For a retrieve-by-key reference each key and value is written
								// straight onto pxKeyPage.
								keyPage.putString(key, val);
								haveAKey = true;
							}
							ObjectArrayFactory.release(keyArray);
							// A retrieve-by-key reference with no non-null key cannot name a
							// record, so it fails.
							if (!haveAKey)
							{
								throw new PRDeclarePageInvalidAccessException("Cannot manually reference declarative page " + aPageName + "; keys not specified in parameter page");
							}
						}
					}

					List runningRSL = null;
					List runningRoleList = null;
					// Node-scope pages run under the definition's loading ruleset and role lists.
					// If either list is missing, the definition's initialization exception becomes
					// the load problem and no source runs. Other scopes pass nulls, which runRule
					// does not use outside node scope.
					if (aScope == DeclarativePageConstantsAPI.Scope.node)
					{
						runningRSL = dPDefImpl.getLoadingRuleSetList();
						runningRoleList = dPDefImpl.getLoadingRoleList();
						if (runningRSL == null || runningRoleList == null)
						{
							loadException = dPDefImpl.getInitializationException();
						}
					}
					if (loadException == null)
					{
						ClipboardPage existingPage = null;
						if (isTraceEnabled)
							trace(aThread, declPage, aDPDef, StringUtils.concat(0, "loading in ", DeclarativePageDefinitionImpl.getScopeName(aScope), " scope"), dpDisplayName, aParameterPage);

						// filterPageName gives the name the page uses on the thread during the
						// load.
						String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName);
						// Failures of the source are caught below and become loadException, so the
						// page and the instance are still built and carry the problem.
						try
						{
							// put temp page
							existingPage = putTempPage(aThread, aParameterPage, aDPDef, declPage, filteredPageName);
							
							// Node-scope loads run forward chaining on the thread before the
							// source activity.
							if (aScope == DeclarativePageConstantsAPI.Scope.node)
								aThread.getInfEngUtils().forwardChain(aThread.getPublicAPI());
							
							if(isAggregateSource)
							{
								// Nested sources run in order on the same data page. Each
								// container is recorded before it runs, so the list holds only the
								// sources tried, up to and including one that fails.
								for(Map<String, Object> aggregateDataSource : aggregateSourceList)
								{
									activityName = (String) aggregateDataSource.get("activityName");
									activityParamPage = (ParameterPage) aggregateDataSource.get("activityParamPage");								
									activityKeys.put("pyActivityName", activityName);
									
									aggregateSourceContainerList.add((DataSourceContainer)(aggregateDataSource.get("dataSourceOfDataPage")));
									runRule(aThread, aScope, activityKeys, declPage, activityParamPage, runningRSL, runningRoleList, false);
									
									// After each nested source, messages on the page or a
									// pyErrorPage stop the remaining sources. The text put in
									// pySourcePage.pyErrorMessage uses the 1-based count of
									// sources tried. Example: a failure in the third source gives
									// "The aggregate source number 3 failed with error - "
									// followed by pyStatusMessage or the page messages.
									ClipboardProperty errorProperty = declPage.getIfPresent("pyErrorPage");
									
									if(declPage.hasMessages() || errorProperty != null)
									{
										String errorInfo = "The aggregate source number "+ aggregateSourceContainerList.size() +" failed with error - "; 
										if(null != errorProperty)
										{
											errorInfo += errorProperty.getPageValue().getString("pyStatusMessage");
										}
										else if(declPage.hasMessages())
										{
											errorInfo += declPage.getMessagesAll();
										}
										
										declPage.getPage("pySourcePage").putString("pyErrorMessage", errorInfo);										
										break;										
									}
								}											
							}
							else
							{
								// A single source runs once, with declPage as its primary page, so
								// whatever it writes lands on the data page.
								runRule(aThread, aScope, activityKeys, declPage, activityParamPage, runningRSL, runningRoleList, false);
							}							
						}
						catch (Throwable e)
						{
							// Any Throwable from the source is logged for lightweight-page cases
							// and folded into a PRRuntimeException that is kept as loadException,
							// not thrown.
							logNewGenPagesErrorMessage(aDPDef, declPage, e, aThread.getRequestor());
							StringBuffer buff = StringBufferFactory.acquire();
							buff.append("Error loading ").append(aPageName);
							if (e.getMessage() != null && !e.getMessage().equals(""))
							{
								buff.append(" , Reason : ").append(e.getMessage());
							}
							else
							{
								// When the exception has no message, the error names the activity
								// keys and, for aggregate sources, the aggregate label taken from
								// the chosen source's parameters.
								buff.append(" using activity ").append(activityKeys);
								if (isAggregateSource)
									buff.append("in aggregate sources : " + dataSourceOfDataPage.getActivityParameters().getString("pyAggregatedDataSourcesLabel"));
							}
							loadException = new PRRuntimeException(StringBufferFactory.exchangeForString(buff));
							if (oLog.isDebugEnabled())
							{
								DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI)((IPRThread)aThread).getDeclarativePageUtils();
								oLog.debug(loadException.getMessage() + " Data Page Display Name :" + utils.getDataPageDisplayName(aDPDef, aParameterPage));
							}
						}
						finally
						{
							// removeTempPage returns the page now held under the filtered name,
							// which becomes declPage, and restores any displaced page. It must run
							// before the page is synchronized again and before source details are
							// written.
							declPage = removeTempPage(aThread, aPageName, existingPage, filteredPageName);
							if(shouldBeSynch) 
							{
								((ClipboardPageAPI)declPage).setSynchronized(true);
							}
							// Source details go onto pySourcePage here, and failures inside are
							// only logged. isDataPageSourcedFromRD relies on the pySourceType
							// written by this call, so the class check below must stay after it.
							setSourceInformationOnDataPage(aThread, declPage, dataSourceNumber, dataSourceOfDataPage, isAggregateSource, aggregateSourceContainerList);
						}
						if (oLog.isDebugEnabled())
						{
							oLog.debug("Declare Page Definition Class : " + topClass + "\tDeclare Page Class :" + declPage.getString("pxObjClass"));
						}

						// Node-scope list pages whose pxResults is virtual are rejected with an
						// exception unless they were loaded through pxCallRetrieveReportData. The
						// exception leaves the inner block, so the outer catch runs the closing
						// steps and rethrows it.
						if (aScope == DeclarativePageConstantsAPI.Scope.node && mode == 'L' && ((ClipboardPropertyAPI) declPage.getProperty("pxResults")).isVirtualProperty())
						{
							if(!"pxCallRetrieveReportData".equalsIgnoreCase(activityName)) 
							{
								DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI)((IPRThread)aThread).getDeclarativePageUtils();
								// if the list is virtual it can't be shared
								throw new PRRuntimeException(
									"Error loading " + 
									utils.getDataPageDisplayName(aDPDef, aParameterPage) +
									" using activity " + 
									activityKeys + 
									": Node-scope pages cannot contain read-only list results; for Declare Pages, modify List View or Obj-Browse to disable Read Only checkbox."
									);
							}
							
							// For the allowed case, the datapages/disableVLForNodeDPWhen dynamic
							// setting may name a when rule on @baseclass; when the setting is
							// blank the virtual list stays.
							String whenRuleName = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "datapages/disableVLForNodeDPWhen");							
							
							if(!StringUtils.isBlank(whenRuleName))
							{
								StringMap whenKeys = new HashStringMap();
								whenKeys.putString("pxObjClass", "Rule-Obj-When");
								whenKeys.putString("pyClassName", "@baseclass");
								whenKeys.putString("pyBlockName", whenRuleName);
								
								ParameterPage paramPage = new ParameterPage();
								paramPage.putString("dpName", aDPDef.getPageName());
								
								// The when rule runs in thread scope with only dpName as a
								// parameter and no primary page, and a missing rule counts as
								// false. When it is true, synchronization is turned off and
								// pxResults is replaced by a copy of itself.
								if(runRule(aThread, DeclarativePageConstantsAPI.Scope.thread, whenKeys, null, paramPage, null, null, true))
								{									
									ClipboardProperty pxResults = ((ClipboardPageAPI)declPage).getProperty("pxResults");
									
									((ClipboardPageAPI)declPage).setSynchronized(false);
									declPage.remove("pxResults");
									
									pxResults = ((ClipboardPropertyAPI) pxResults).copy();
									declPage.put(pxResults);
								}																
							}
						}
					}
				}
			}
			else
			{
				// With required parameters missing no source runs; a plain page that carries only
				// the top class holds the error that names the missing parameters.
				if (declPage == null)
				{
					declPage = ClipboardPageFactory.acquire();
				}
				declPage.putString("pxObjClass", topClass);
				loadException = new PRRuntimeException("Unable to load data page " + aPageName + ". Required parameters : " + missingParamsRecorded + " cannot be blank");
			}

			// Parameterized pages are renamed to their name in the directory and get
			// pxDPParameters, even when the load failed.
			if (aDPDef.hasParameters())
			{
				((ClipboardPageAPI) declPage).setName(aDPNameInDirectory, true);
				setpxDPParameters(aParameterPage, aDPDef, declPage);
			}
			
			// A list page whose definition class is not Code-Pega-List keeps the source's
			// pyObjClass in pyObjClassOriginal and takes the definition class. This is skipped
			// after a load problem, or when a report definition source already set a non-empty
			// pyObjClass.
			if (loadException == null && 'L' == dPDefImpl.getPageStructure() && !("Code-Pega-List".equalsIgnoreCase(dPDefImpl.getClassName())) && !avoidSettingClassWhenSourceIsRDAndClassIsPresent(declPage) )
			{
				declPage.putString("pyObjClassOriginal", declPage.getString("pyObjClass"));
				declPage.putString("pyObjClass", dPDefImpl.getClassName());
			}

			// An existing instance is refreshed in place only when the load succeeded. Otherwise a
			// new instance is generated from the page, the ruleset hash and loadException, with
			// the current time as its load time, so a failed reload returns a new instance
			// carrying the problem.
			if (dpi != null && loadException == null)
			{
				((DeclarativePageInstanceImpl)dpi).refreshInstanceOnReload(declPage, rsListHash, false, false, aThread);
			}
			else
			{
				dpi = dPDefImpl.generatePageInstance(aDPDef.getKey(), declPage, rsListHash, loadException, System.currentTimeMillis());
			}

			// If a page of the same name already sits directly on the thread, the step status gets
			// a DeclarePage-OverridesExisting entry and a trace line, and loading goes on.
			if (((IPRThread) aThread).directPageExists(aPageName, aParameterPage, false))
			{
				if (aThread.getStepStatus() != null)
				{
					aThread.getStepStatus().add(20, "DeclarePage-OverridesExisting", aPageName);
				}
				if (isTraceEnabled && aThread.getPublicAPI() != null)
				{
					trace(aThread, declPage, aDPDef, aThread.getPublicAPI().getRuleMessage(StringUtils.concat(0, "DeclarePage-OverridesExisting\t", aPageName)), dpDisplayName, aParameterPage);
				}
			}
		}
		catch (Throwable e)
		{
			// Failure path: the same closing steps as the success path run before the Throwable is
			// rethrown. declPage can still be null here when the failure came before a page was
			// acquired, and then the page steps are skipped.
			try 
			{
				// avoidReduxWithVirtualLists is true when the flat clipboard provider is off,
				// which rules out the readonly case in shouldUseNewGenPage.
				boolean avoidReduxWithVirtualLists = !ClipboardSettings.gUseFlatProvider;
				if (declPage != null)
				{
					DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
					// pzLoadTime is the instance's load time when an instance exists, otherwise
					// the current time, formatted as a long date and time in the default locale.
					long dpLoadTime = (dpi != null) ? dpi.getLoadDateTime() : System.currentTimeMillis();
					declPage.putString("pzLoadTime", df.format(new Date(dpLoadTime)));
	
					// The post-load activity and key filtering run on the finished page after the
					// thread has been restored, so the post activity sees the loaded data.
					runPostActivity(aThread, aScope, aDPDef, declPage, aParameterPage, aPageName);
					processFilterKeys(dPDefImpl, declPage);		
				}
				
				// The datapage/newgenpages setting feeds shouldUseNewGenPage; when that method
				// picks the new page kind, the instance is refreshed again with the new-gen flag
				// set.
				final String avoidNewGenPages = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "datapage/newgenpages");
				if (dpi != null && shouldUseNewGenPage(aDPDef, isDeclareRefPage, avoidReduxWithVirtualLists, avoidNewGenPages))
				{
					((DeclarativePageInstanceImpl)dpi).refreshInstanceOnReload(declPage, rsListHash, true, aDPDef.useNoFeaturePages(), aThread);
				}
				// Load statistics are recorded on the definition for the instance, whether the
				// load failed or not.
				if (dpi != null)
				{
					((DeclarativePageDefinitionImpl)aDPDef).recordStats(dpi);
				}
		        traceDataPage (isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, false);
				if (newExecutableCreated != null)
				{
					newExecutableCreated.pop();
				}		            
			}
			finally {
				// The timer stops and the load is logged even if a closing step throws.
				loadTimer.stopTiming();
				logDataPageLoad(aPageName);
			}
		
			// The caught Throwable is rethrown as it is; an exception thrown by the closing steps
			// would leave this method in its place.
			throw e;
		}
		// Success path: it mirrors the catch block, so both paths leave the page, instance, trace
		// and executable in the same state.
		try
		{
			boolean avoidReduxWithVirtualLists = !ClipboardSettings.gUseFlatProvider;
			if (declPage != null)
			{
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
				long dpLoadTime = (dpi != null) ? dpi.getLoadDateTime() : System.currentTimeMillis();
				declPage.putString("pzLoadTime", df.format(new Date(dpLoadTime)));

				runPostActivity(aThread, aScope, aDPDef, declPage, aParameterPage, aPageName);
				processFilterKeys(dPDefImpl, declPage);		
			}
			
			final String avoidNewGenPages = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", "datapage/newgenpages");
			if (dpi != null && shouldUseNewGenPage(aDPDef, isDeclareRefPage,avoidReduxWithVirtualLists, avoidNewGenPages))
			{
				((DeclarativePageInstanceImpl)dpi).refreshInstanceOnReload(declPage, rsListHash, true, aDPDef.useNoFeaturePages(), aThread);
			}
			if (dpi != null)
			{
				((DeclarativePageDefinitionImpl)aDPDef).recordStats(dpi);
			}
	        traceDataPage (isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, false);
		
			if (newExecutableCreated != null)
			{
				newExecutableCreated.pop();
			}		            
		}
		finally
		{
			loadTimer.stopTiming();
			logDataPageLoad(aPageName);           
		}

		// Returns the refreshed or newly generated instance; a failed load still returns an
		// instance whose load problem is set.
		return dpi;
	}
	
	// determines if new page structure should be used
	private boolean shouldUseNewGenPage(DeclarativePageDefinition aDPDef, boolean isDeclareRefPage, boolean avoidReduxWithVirtualLists, String avoidNewGenPages) {
		// Old-gen definitions never use the new structure. Otherwise it is used when the
		// definition asks for no-feature pages, or for a readonly page when the setting is not
		// exactly "false", the flat provider is on, key retrieval is off and the page is not a
		// Declare_Ref_ page. Example: a readonly page with a blank setting and the flat provider
		// on gives true; set the setting to "false" and the result is true only with
		// useNoFeaturePages.
		return !aDPDef.useOldGenClipboardPages() && (aDPDef.useNoFeaturePages() || (!"false".equals(avoidNewGenPages) && (aDPDef.getType() == DeclarativePageConstantsAPI.Type.readonly) && !avoidReduxWithVirtualLists && !aDPDef.isRetrievePageByKeyEnabled() && !isDeclareRefPage));
	}
	
	
    /**
     * Writes pySourcePage details for the chosen source and, for aggregates, one entry for each
     * nested source tried. Any exception is logged, so a bad source record does not fail the load.
     */
    private void setSourceInformationOnDataPage(PRThread aThread, ClipboardPage dataPage, int dataSourceNumber, DataSourceContainer dataSourceOfDataPage, boolean isAggregateSource, List<DataSourceContainer> aggregateSourceContainerList)
    {
        try
        {
            ClipboardPage dataSourcePage = dataPage.getPage("pySourcePage");
            String className = dataPage.getClassName();
            populateSourceInformation(aThread, className, dataSourceOfDataPage, dataSourcePage, dataSourceNumber);
            if(isAggregateSource)
            {
                populateSourceInformation(aThread, className, aggregateSourceContainerList, dataSourcePage);                
            }
        }
        catch(Exception e)
        {
            oLog.error("Error occurred while setting source information on data page " + dataPage.getName(), e);
        }
    }

    /*
     * This method returns the simulated data sources if any simulation details defined for the given data page
     */
	private List<DataSourceContainer> getAlteredDataSourceContainer(PRThread aThread, DeclarativePageDefinition aDPDef, DeclarativePageDefinitionImpl dPDefImpl, PublicAPI tools)
	{
		// Scans every pySimulation entry. Each entry that names this data page, has rule type
		// Rule-Declare-Pages and gives a method adds sources to the same list, so several matching
		// entries add up. An empty result means no simulation applies.
		ClipboardProperty simulationDetails = aThread.getPage("PegaUnitSimulations").getProperty("pySimulation");
		Iterator simulationDetailsList = simulationDetails.iterator(); 
		List<DataSourceContainer> dataSourceListAltered = new ArrayList<DataSourceContainer>();
		
		while(simulationDetailsList.hasNext())
		{
			ClipboardProperty simulatedRuleDetail = (ClipboardProperty)simulationDetailsList.next();
			String ruleType = simulatedRuleDetail.getPageValue().getStringIfPresent("pyMockingSupportedRuleTypes");
			String ruleName =simulatedRuleDetail.getPageValue().getStringIfPresent("pyRuleName");
			String simulationMethod = simulatedRuleDetail.getPageValue().getStringIfPresent("pySimulationMethod");

			if(ruleType!=null && ruleName!=null && simulationMethod!=null )
			{
				if(aDPDef.getPageName().equalsIgnoreCase(ruleName) && "Rule-Declare-Pages".equalsIgnoreCase(ruleType))
				{
					dataSourceListAltered = alterAsPerSimulationType(aDPDef, dPDefImpl, tools, dataSourceListAltered, simulationMethod);
				}
			}
		}
		return dataSourceListAltered;
	}
	
	/*
	 * This method returns altered data sources definition for a data page depending on the simulation method mentioned in test case
	 */
	private List<DataSourceContainer> alterAsPerSimulationType(DeclarativePageDefinition aDPDef, DeclarativePageDefinitionImpl dPDefImpl, PublicAPI tools, List<DataSourceContainer> dataSourceListAltered, String simulationMethod)
	{
		// AsDefinedInTheRule rebuilds the sources from the stored rule; SelectRule and DefineData
		// add one source that runs the simulated-rule activity; any other method adds nothing.
		if("AsDefinedInTheRule".equalsIgnoreCase(simulationMethod))
		{
			dataSourceListAltered = alterDataSourceAsDefinedInRule(dPDefImpl, tools, dataSourceListAltered);
		}
		else if ("SelectRule".equalsIgnoreCase(simulationMethod) || "DefineData".equalsIgnoreCase(simulationMethod))
		{
			dataSourceListAltered = alterDataSourceWidGivenRuleOrData(aDPDef, dPDefImpl, dataSourceListAltered);
		}
		return dataSourceListAltered;
	}
	
	/*
	 * This method returns the altered data sources with given rule or data mentioned in the test case
	 */
	private List<DataSourceContainer> alterDataSourceWidGivenRuleOrData(DeclarativePageDefinition aDPDef, DeclarativePageDefinitionImpl dPDefImpl, List<DataSourceContainer> dataSourceListAltered)
	{
		StringMap whenRule=new HashStringMap();
		// The added source always applies: its when rule is Always on Code-Pega-List for list
		// pages and on the page class otherwise.
		String classnameOfObj = dPDefImpl.getPageStructure() == 'L' ? "Code-Pega-List":dPDefImpl.getClassName() ;
		whenRule.put("pxObjClass", "Rule-Obj-When");
		whenRule.put("pyClassName", classnameOfObj);
		whenRule.put("pyBlockName", "Always");
		StringMap activityParamsForReusableAct = new HashStringMap();
		activityParamsForReusableAct.put("PegaUnitServiceToBeSimulated",  aDPDef.getPageName());
		activityParamsForReusableAct.put("PegaUnitClassOfServiceToBeSimulated", classnameOfObj);
		// The source runs pzExecuteSimulatedRule with the page name and class to simulate, with no
		// when parameters and with the caller's parameters passed through.
		DataSourceContainer dc=new DataSourceContainer(whenRule, null, false, "LoadActivity", "pzExecuteSimulatedRule", activityParamsForReusableAct,true);	
		dataSourceListAltered.add(dc);
		return dataSourceListAltered;
	}
	
	/**
	 * Helper function for populating pre-defined datasouces having simulation details 
	 * @param dPDefImpl : Data page definition
	 * @param tools
	 * @param dataSourceListAltered
	 * @return dataSourceListAltered
	 */
	private List<DataSourceContainer> alterDataSourceAsDefinedInRule(DeclarativePageDefinitionImpl dPDefImpl, PublicAPI tools, List<DataSourceContainer> dataSourceListAltered)
	{
		ClipboardPage ruleDataRef = null;
		ClipboardProperty dataSourceProps = null;
		ClipboardProperty dataSourceProp = null;
	
		StringMap defwhenRule = null;
		StringMap defwhenParameters = null;
		boolean defpassCurrParamPageToWhenRule = false;

		try
		{
			// The stored definition is opened by its key. A DatabaseException returns the list
			// unchanged, and the caller keeps the defined sources when that list is empty.
			ruleDataRef = tools.getDatabase().open(dPDefImpl.getKey(),false);
		}
		catch(DatabaseException de)
		{
			return dataSourceListAltered;
		}
		
		dataSourceProps = ruleDataRef.getProperty("pyDataSourceList");
		for (Iterator<ClipboardProperty> dataPropIT = dataSourceProps.iterator(); dataPropIT.hasNext();)
		{
			dataSourceProp = dataPropIT.next();
			ClipboardPage currPageVal=dataSourceProp.getPageValue();
			// An entry that is not marked simulated but has a simulation filled into
			// pyDisabledSource has its content replaced by the pyDisabledSource page before it is
			// read.
			boolean simulated = currPageVal.getBoolean("pyIsSimulated");
			boolean isSimulationDefined =checkForSimulationInfo(currPageVal);
			if(!simulated && isSimulationDefined)
			{
				currPageVal.replace(currPageVal.getProperty("pyDisabledSource").getPageValue());
			}
			// With more than one source, each entry needs its own when rule built from
			// pySourceWhen and pyClassName, and an entry missing either one is skipped. A single
			// source keeps a null when rule, so it is used without a condition.
			if (dataSourceProps.size() > 1)
			{
				defwhenRule=new HashStringMap();
				defwhenParameters= new HashStringMap();
				defwhenRule.putString("pxObjClass", "Rule-Obj-When");
				String pyySourceWhen = currPageVal.getStringIfPresent("pySourceWhen");
				String pyyClassName = currPageVal.getStringIfPresent("pyClassName");
				if(DeclarativePageDefinitionImpl.isNullOrEmpty(pyySourceWhen) || DeclarativePageDefinitionImpl.isNullOrEmpty(pyyClassName))
				{
					if (oLog.isInfoEnabled()) {oLog.info("Dirty definition : pySourceWhen Or pyClassName tag is missing/empty .This data source will be ignored");};
					continue;
				}
				defwhenRule.put("pyBlockName", pyySourceWhen);
				defwhenRule.put("pyClassName", pyyClassName);
				ClipboardProperty whenParameterList = currPageVal.getIfPresent("pyWhenParamList");	
				// Only when parameters with both a name and a value are kept; incomplete ones are
				// logged at info level and dropped.
				if(whenParameterList!=null && !whenParameterList.isEmpty())
				{
					for (Iterator paramItr = whenParameterList.iterator(); paramItr.hasNext();)
					{
						ClipboardProperty params = (ClipboardProperty) paramItr.next();
						String paramName = params.getPageValue().getStringIfPresent("pyName");
						String paramValue = params.getPageValue().getStringIfPresent("pyValue");
						if(!DeclarativePageDefinitionImpl.isNullOrEmpty(paramName) && !DeclarativePageDefinitionImpl.isNullOrEmpty(paramValue) )
						{
							defwhenParameters.put(paramName, paramValue);
						}
						else
						{
							if (oLog.isInfoEnabled()) {oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");};
						}		
					}
				}
				// The flag stays false unless pyPassCurrentParamPageForWhen parses as true,
				// ignoring case.
				defpassCurrParamPageToWhenRule= Boolean.parseBoolean(currPageVal.getStringIfPresent("pyPassCurrentParamPageForWhen"));	
			}
			// populateDataSourceContainer returns null for an entry that has no type or no source
			// name, and such entries are left out.
			DataSourceContainer dc = populateDataSourceContainer(currPageVal, defwhenRule, defwhenParameters, defpassCurrParamPageToWhenRule);
			if (dc != null)
			{
				dataSourceListAltered.add(dc);
			}
		}
		return dataSourceListAltered;
	}
	/**
	 * This method checks the simulation of data source
	 * @param currPageVal
	 * @return boolean
	 */
	private boolean checkForSimulationInfo(ClipboardPage currPageVal)
	{
		boolean isSimulationPresent=false;
		// Reads the pyDisabledSource page and reports whether the field for its source type is
		// non-empty. LoadActivity checks pyLoadActivity, ObjOpen checks pyLookupName,
		// ReportDefinition checks pyLoadReportDefinition and DataTransform checks pyDTName; any
		// other type gives false.
		String dataSource=currPageVal.getProperty("pyDisabledSource").getPageValue().getString("pyDeclarePagesDataSource");
		String activityToSimulate = currPageVal.getProperty("pyDisabledSource").getPageValue().getString("pyLoadActivity");
		String dataTransformToSimulate = currPageVal.getProperty("pyDisabledSource").getPageValue().getString("pyDTName");
		String reportDefinitionToSimulate = currPageVal.getProperty("pyDisabledSource").getPageValue().getString("pyLoadReportDefinition");
		String lookUpToSimulate = currPageVal.getProperty("pyDisabledSource").getPageValue().getString("pyLookupName");
		switch(dataSource)
		{
			case "LoadActivity":
				if (!"".equals(activityToSimulate)) {	isSimulationPresent = true;	}
				break;
			case "ObjOpen":
				if (!"".equals(lookUpToSimulate)) {	isSimulationPresent = true;	}
				break;
			case "ReportDefinition":
				if (!"".equals(reportDefinitionToSimulate)) {	isSimulationPresent = true;	}
				break;
			case "DataTransform":																
				if (!"".equals(dataTransformToSimulate)) {	isSimulationPresent = true;	}
				break;
			default:
				break;
		}
		return isSimulationPresent;
	}

	/**
	 * This will create new Data Source Container to be used at run time
	 * @param field
	 * @param whenRule
	 * @param whenParameters
	 * @param passCurrParamPageToWhenRule
	 * @return DataSourceContainer
	 */
	private DataSourceContainer populateDataSourceContainer(ClipboardPage field, StringMap whenRule, StringMap whenParameters, boolean passCurrParamPageToWhenRule)
	{
		// Both the source type and the source name are required; otherwise null is returned.
		String dataSourceType = field.getStringIfPresent("pyDeclarePagesDataSource");
		String dataSource = field.getStringIfPresent("pyLoadActivity");		
		if(DeclarativePageDefinitionImpl.isNullOrEmpty(dataSourceType) || DeclarativePageDefinitionImpl.isNullOrEmpty(dataSource))
		{
			if (oLog.isInfoEnabled()) {oLog.info("Dirty definition : pyDeclarePagesDataSource Or pyLoadActivity tag is missing/empty .This data source will be ignored");};
			return null;
		}
		
		boolean passCurrParamPageToDataSource = false;		
		StringMap parameterMap = new HashStringMap();
		
		// LoadActivity sources take their parameters only from the pyActivityParams list of names
		// and values.
		if (dataSourceType.equals("LoadActivity"))
		{
			ClipboardProperty activityParameterList = field.getIfPresent("pyActivityParams");
			if (activityParameterList != null && !activityParameterList.isEmpty())
			{
				for (Iterator paramItr = activityParameterList.iterator(); paramItr.hasNext();)
				{
					ClipboardProperty params = (ClipboardProperty) paramItr.next();
					String paramName = params.getPageValue().getStringIfPresent("pyName");
					String paramValue = params.getPageValue().getStringIfPresent("pyValue");
					if(!DeclarativePageDefinitionImpl.isNullOrEmpty(paramName) && !DeclarativePageDefinitionImpl.isNullOrEmpty(paramValue))
					{
						parameterMap.put(paramName, paramValue);
					}
					else
					{
						if (oLog.isInfoEnabled()) {oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");};
					}
				}
			}
		}
		else
		{
			// Other types first take every property of pyLoadActivityParameters, by name and
			// string value, then the pyActivityParams list, whose entries override any with the
			// same name.
			ClipboardProperty params = field.getIfPresent("pyLoadActivityParameters");
			if (params != null && !params.isEmpty())
			{
				for (Iterator fieldIter = params.iterator(); fieldIter.hasNext();)
				{
					ClipboardProperty paramField = (ClipboardProperty) fieldIter.next();
					String paramValue = paramField.toString();
					
					parameterMap.put(paramField.getName(), paramValue);
				}
			}
			ClipboardProperty activityParameterList = field.getIfPresent("pyActivityParams");
			if (activityParameterList != null && !activityParameterList.isEmpty())
			{
				for (Iterator paramItr = activityParameterList.iterator(); paramItr.hasNext();)
				{
					params = (ClipboardProperty) paramItr.next();
					String paramName = params.getPageValue().getStringIfPresent("pyName");
					String paramValue = params.getPageValue().getStringIfPresent("pyValue");
					if(!DeclarativePageDefinitionImpl.isNullOrEmpty(paramName) && !DeclarativePageDefinitionImpl.isNullOrEmpty(paramValue))
					{
						parameterMap.put(paramName, paramValue);
					}
					else
					{
						if (oLog.isInfoEnabled()) {oLog.info("Dirty Parameters : pyName Or pyValue tag is missing/empty .This parameter will be ignored");};
					}
				}
			}
		}
		
		// The caller's parameter page is passed to the source when any of the activity,
		// request-transform or response-transform flags is true.
		passCurrParamPageToDataSource = Boolean.parseBoolean(field.getStringIfPresent("pyPassCurrentParamPageForActivity")) 
										|| Boolean.parseBoolean(field.getStringIfPresent("pyPassCurrentParamPageForReqDT")) 
										|| Boolean.parseBoolean(field.getStringIfPresent("pyPassCurrentParamPageForRespDT"));
		// For RoboticAutomation the two RA flags decide instead, replacing the earlier result.
		if("RoboticAutomation".equals(dataSourceType)) {
			passCurrParamPageToDataSource =  Boolean.parseBoolean(field.getStringIfPresent("pyPassCurrentParamPageForRAReqDT")) 
										|| Boolean.parseBoolean(field.getStringIfPresent("pyPassCurrentParamPageForRARespDT")) ;
		}
		return new DataSourceContainer(whenRule, whenParameters, passCurrParamPageToWhenRule, dataSourceType, dataSource, parameterMap, passCurrParamPageToDataSource);
	}

    /**
     * Logs each finished load at debug level; at trace level it attaches a new Throwable so the
     * log shows the calling stack.
     */
    private void logDataPageLoad(String dataPageName) {
        if (oLog.isDebugEnabled())
        {
            String logMessage = String.format("Data page - '%s' is loaded.", dataPageName);
            if (oLog.isTraceEnabled())
            {
                oLog.trace(logMessage, new Throwable());
            }
            else
            {
                oLog.debug(logMessage);
            }
        }
    }

    /**
     * This method creates aggregate source list which will hold source information of each aggregate source
     * @param dPDefImpl
     * @param aThread
     * @param dataSourceContainer
     * @param aParameterPage
     * @return List<Map<String, Object>>
     */
    private List<Map<String, Object>> populateAggregateSourceList(DeclarativePageDefinitionImpl dPDefImpl, PRThread aThread, DataSourceContainer dataSourceContainer, ParameterPage aParameterPage)
    {
        // Builds one map per nested source under the keys dataSourceType, activityName,
        // activityParamPage and dataSourceOfDataPage, which runLoadActivity reads back. Sources
        // with no name are skipped, and a list with every source skipped is empty, which makes the
        // load fail with the no-source error.
        List<Map<String, Object>> aggregateSourceList = new ArrayList<Map<String, Object>>();
        Map<String, Object> aggregateSourceMap = null;
        String dataSourceType = null; 
        String activityName = null;
        ParameterPage resolvedActivityParamPage = null;
        ParameterPage activityParamPage = null; 
        List<DataSourceContainer> aggregateDataSourceList = dataSourceContainer.getAggregateSourceList();
        for(DataSourceContainer aggregateDataSourceContainer : aggregateDataSourceList)
        {
            aggregateSourceMap = new HashMap<String, Object>();
            dataSourceType = aggregateDataSourceContainer.getDataSourceType();
            activityName = aggregateDataSourceContainer.getDataSource();
            if(activityName == null || activityName.length() == 0)
            {
                continue;
            }
            
            // Nested sources resolve and combine their parameters exactly as a single source does,
            // including the type-specific caller keys.
            resolvedActivityParamPage = getResolvedParameterPage(aThread, aggregateDataSourceContainer.getActivityParameters(), aParameterPage, null);
            activityParamPage = buildParameterPageToRunTheRule(resolvedActivityParamPage, aParameterPage, aggregateDataSourceContainer.isPassCurrParamPageToDataSource());
            
            setDataSourceCallerActivityParameters(dPDefImpl, aParameterPage, resolvedActivityParamPage, activityParamPage, aggregateDataSourceContainer);
            
            aggregateSourceMap.put("dataSourceType", dataSourceType);
            aggregateSourceMap.put("activityName", activityName);
            aggregateSourceMap.put("activityParamPage", activityParamPage);
            aggregateSourceMap.put("dataSourceOfDataPage", aggregateDataSourceContainer);
            aggregateSourceList.add(aggregateSourceMap);            
        }
        return aggregateSourceList;
    }

    private void updateActivityParamPage(DeclarativePageDefinitionImpl dPDefImpl, String dataSourceType, String aPageName, ParameterPage activityParamPage, DeclarativePageDefinition aDPDef)
    {
        // pyClassName is filled with the definition class only when the source did not supply one,
        // so explicit values survive.
        if(activityParamPage.getString("pyClassName") == null)
        {
            activityParamPage.putString("pyClassName", dPDefImpl.getClassName());
        }
        // ObjOpen sources get no pyPageName; every other type gets the data page name.
        if (!"ObjOpen".equals(dataSourceType))
        {
            activityParamPage.putString("pyPageName", aPageName);
        }
        // Structure 'S' maps to page and any other structure to list; the definition key and
        // ruleset name are added in every case.
        activityParamPage.putString("pyPageStructure", dPDefImpl.getPageStructure() == 'S' ? "page" : "list");
        activityParamPage.putString("pyDefinitionKey", aDPDef.getKey());
        activityParamPage.putString("pyRuleSet", dPDefImpl.getRuleset().getName());            
    }

    /**
     * Traces the start or end of a data page load and returns the traced message.
     * 
     * @param isTraceEnabled
     * @param aThread
     * @param aDPDef
     * @param dpDisplayName
     * @param aParameterPage
     * @param traceStart
     * @return the traced message, or an empty string when tracing is disabled
     */
    @VisibleForTesting
    String traceDataPage (boolean isTraceEnabled, PRThread aThread, DeclarativePageDefinition aDPDef, String dpDisplayName, ParameterPage aParameterPage, boolean traceStart) {
        // Picks the label by whether the requestor creates lightweight pages, traces it without a
        // page and returns it, or returns an empty string when tracing is off. Example: traceStart
        // true without lightweight pages gives "Data Page Load Begin".
        String msg = "";
        if(isTraceEnabled) {
            if (aThread.getRequestor().shouldCreateReduxPage()) {
                msg = traceStart ? "Lightweight data page creation was set to true" : "Lightweight data page was created";  
            } else {
                msg = traceStart ? "Data Page Load Begin" : "Data Page Load End";
            }
            trace(aThread, null, aDPDef, msg, dpDisplayName, aParameterPage);
        }
        return msg;
    }
	
	private boolean avoidSettingClassWhenSourceIsRDAndClassIsPresent(ClipboardPage aDeclPage) 
	{	
		// True when a report definition source supplied the page and pyObjClass is non-empty;
		// runLoadActivity then skips the class swap.
		return isDataPageSourcedFromRD(aDeclPage)	&& !("".equals(aDeclPage.getString("pyObjClass")));
	}
	
	private boolean isDataPageSourcedFromRD(ClipboardPage aDeclPage)
	{
	    // Reads .pySourcePage.pySourceType, which populateSourceInformation sets to "Report
	    // Definition" for ReportDefinition sources.
	    ClipboardProperty sourceType=aDeclPage.getIfPresent(String.format(".%s.%s", "pySourcePage", "pySourceType"));
		return sourceType != null && "Report Definition".equals(sourceType.getStringValue());
	}
	
    /**
     * Places the page on the thread under the filtered name for the length of a load and returns
     * any page that already had that name; the caller must pass that return value to
     * removeTempPage.
     */
    @Override
    public ClipboardPage putTempPage(PRThread aThread, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, ClipboardPage declPage, String filteredPageName)
    {
        // set the temp page name
        ((ClipboardPageAPI) declPage).setName(filteredPageName);
        ((ClipboardPageAPI) declPage).setParent(null);
        ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, false);
        // if page with temp name exists out of scope, temp put it, until the end of load
        ClipboardPage existingPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
        // pxDPParameters are set before the page goes onto the thread. The name change, the
        // cleared declarative-name mark, the load flag and the putPage are all undone by
        // removeTempPage.
        if (aDPDef.hasParameters())
        {
             //attach pxDPParameters for parametrized pages
            setpxDPParameters(aParameterPage, aDPDef, declPage);
        }
        ((ClipboardPageAPI) declPage).setInDeclarativeLoad(true);
        ((IPRThread) aThread).putPage(filteredPageName, declPage);
        // May be null when no page had the filtered name.
        return existingPage;
    }

    /**
     * Undoes putTempPage. The page is read back from the thread rather than taken from the caller,
     * so if the load put a different page under that name, that page is returned. It is renamed to
     * aPageName, removed from the thread directory and detached, and the clear of the load flag
     * follows.
     */
    @Override
    public ClipboardPage removeTempPage(PRThread aThread, String aPageName, ClipboardPage existingPage, String filteredPageName)
    {
        // restoring existing page and removing the temporary page
        ClipboardPage declPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
        ((ClipboardPageAPI) declPage).setName(aPageName);
        ((IPRThread)aThread).removeDataPageFromThreadDirOnly(filteredPageName);
        ((ClipboardPageAPI) declPage).setParent(null);
        // The name is marked declarative again only when nothing was displaced; otherwise the
        // original page goes back under that name once the temporary one has been removed.
        if (existingPage == null)
        {
                ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, true);
        }
        ((ClipboardPageAPI) declPage).setInDeclarativeLoad(false);
        if (existingPage != null)
        {
                // reput the original pages with the same name
                ((IPRThread) aThread).putPage(filteredPageName, existingPage);
        }
        return declPage;
    }
	
	/**
	 * This method will update source information if applicable on data page.
	 */
	private void populateSourceInformation(PRThread aThread, String aClassName, DataSourceContainer aDataSourceContainer, ClipboardPage aDataSourcePage, int aDataSourceNumber)
	{
		// A null container, meaning no source matched, writes nothing. Each type maps to a label,
		// an identifier and a class. Example: a ReportDefinition source with pyReportName MyRpt
		// and pyReportClass Data-X gives type Report Definition, identifier MyRpt and class
		// Data-X. Connector and unknown types keep their type text.
		if(aDataSourceContainer != null)
		{
			StringMap parameterMap = aDataSourceContainer.getActivityParameters();
			String dataSourceNumber = String.valueOf(aDataSourceNumber);
			String dataSourceType = aDataSourceContainer.getDataSourceType();
			String dataSourceIdentifier = null;
			String dataSourceClass = null;
			String connectorType = null;
			if("LoadActivity".equals(dataSourceType))
			{
				dataSourceType = "Activity";
				dataSourceIdentifier = aDataSourceContainer.getDataSource();
				dataSourceClass = aClassName;
			}
			else if("DataTransform".equals(dataSourceType))
			{
				dataSourceType = "Data Transform";
				dataSourceIdentifier = (String) parameterMap.get("pyModelName");
				dataSourceClass = aClassName;
			}
			else if("ReportDefinition".equals(dataSourceType))
			{
				dataSourceType = "Report Definition";
				dataSourceIdentifier = (String) parameterMap.get("pyReportName");
				dataSourceClass = (String) parameterMap.get("pyReportClass");
			}
			else if("ObjOpen".equals(dataSourceType))
			{
				// Lookup sources take their identifier from the pyLabel of the lookup class in the
				// dictionary; without a thread, a dictionary or a class entry it stays null.
				dataSourceType = "Lookup";
				dataSourceClass = (String) parameterMap.get("pyLookupClassName");
				Dictionary dictionary = (aThread != null) ? aThread.getDictionary() : null;
				ClassInfo classInfo = null;
				if (dictionary != null) 
				{
					classInfo = dictionary.getClassInfo(dataSourceClass);
				}
				if (classInfo != null) 
				{
					dataSourceIdentifier = classInfo.fromDefinition("pyLabel");
				}
			}
			else if("Connector".equals(dataSourceType))
			{
				dataSourceIdentifier = (String) parameterMap.get("pyConnectorName");
				dataSourceClass = (String) parameterMap.get("pyConnectorClassName");
				String connectorList = (String) parameterMap.get("pyConnectorList");
				// The connector type is the text after the first 13 characters of pyConnectorList,
				// taken only when that value is longer than 13 characters; otherwise it stays
				// null.
				if(!StringUtils.isBlank(connectorList) && connectorList.length() > 13) 
				{
				    connectorType = connectorList.substring(13, connectorList.length());
				}
			}
			else if("RoboticAutomation".equals(dataSourceType))
			{
				dataSourceType = "Robotic Automation";
				dataSourceIdentifier = (String)parameterMap.get("pyRACaseType");
			}
			else if("AggregateSources".equals(dataSourceType))
			{
			    dataSourceType = "Aggregate Sources";
			    dataSourceClass = aClassName;
			    dataSourceIdentifier = aDataSourceContainer.getActivityParameters().getString("pyAggregatedDataSourcesLabel");
			}
			
			// All five fields are written on every call that has a container, so details from an
			// earlier load on the same page are overwritten.
			aDataSourcePage.putString("pySourceNumber", dataSourceNumber);
			aDataSourcePage.putString("pySourceType", dataSourceType);
			aDataSourcePage.putString("pySourceIdentifier", dataSourceIdentifier);
			aDataSourcePage.putString("pySourceClass", dataSourceClass);
			aDataSourcePage.putString("pyConnectorType", connectorType);
		}
	}
	
   /*
     * This helper method populates the aDataSourcePage with source information of aggregated sources
     */
    private void populateSourceInformation(PRThread aThread, String aClassName, List<DataSourceContainer> aDataSourceList, ClipboardPage aDataSourcePage)
    {
        // Appends one Embed-DataSource page per nested source tried to pyAggregatedSources,
        // numbered from 1 in list order. Example: two sources tried give entries numbered 1 and 2.
        ClipboardProperty listProp = aDataSourcePage.getProperty("pyAggregatedSources");
        int dataSourceNumber = 1;
        PublicAPI tools = aThread.getPublicAPI();
        for(DataSourceContainer dataSourceContainer : aDataSourceList)
        {
            ClipboardPage tempPage = tools.createPage("Embed-DataSource", null);
            populateSourceInformation(aThread, aClassName, dataSourceContainer, tempPage, dataSourceNumber++);
            listProp.add(tempPage);
        }
    }

	/**
	 * 'S' pages use the definition class; 'L' pages use it only for old definitions and use
	 * Code-Pega-List otherwise; a null definition or any other structure gives null.
	 */
	private String getTopClass(DeclarativePageDefinitionImpl dPDefImpl)
	{
		String topClass = null;
		// top class
		if(dPDefImpl != null)
		{
			char mode = dPDefImpl.getPageStructure();
			if (mode == 'S')
			{
				topClass = dPDefImpl.getClassName();
			}
			else if (mode == 'L')
			{
				if (dPDefImpl.isOldDefinition())
				{
					topClass = dPDefImpl.getClassName();
				}
				else
				{
					topClass = "Code-Pega-List";
				}
			}
		}
		return topClass;
	}

	/**
	 * Writes every defined parameter onto pxDPParameters as a string.
	 * getClipboardPropertyCompatibleParameterValue supplies a placeholder when the value is
	 * missing or is not a string, boolean or integer.
	 */
	private void setpxDPParameters(ParameterPage aParameterPage, DeclarativePageDefinition aDPDef, ClipboardPage declPage)
	{
		ClipboardPageAPI pxDPParams = (ClipboardPageAPI) declPage.getProperty("pxDPParameters").getPageValue();
		String paramValue = null;
		List dpDefParams = aDPDef.getParameters();
		for (Object objParam : dpDefParams)
		{
			paramValue = getClipboardPropertyCompatibleParameterValue((String) objParam, aParameterPage); // can't set null or object to the clipboard
			pxDPParams.putStringOverride((String) objParam, paramValue, false, false, false, true, true);
		}
	}

	private void processFilterKeys(DeclarativePageDefinitionImpl dPDefImpl, ClipboardPage declPage)
	{

		// Key filtering applies only to list pages that have key retrieval enabled, a readonly
		// type and a pxResults property. Errors go to both logs and become a page message instead
		// of failing the load.
		if ('L' == dPDefImpl.getPageStructure() && dPDefImpl.isRetrievePageByKeyEnabled())
		{
			ClipboardProperty pxResultsProp = declPage.getIfPresent("pxResults");
			if (pxResultsProp != null && (dPDefImpl.getType() == DeclarativePageConstantsAPI.Type.readonly))
			{
				try
				{
					((ClipboardPropertyAPI) pxResultsProp).setListKeys(dPDefImpl.getKeysToFilterList(), dPDefImpl.isDefAsAllowDuplicates());
				}
				catch (Exception e)
				{
					oLog.error("Error occurred while processing filter keys for data page " + declPage.getName(), e);
					oADPLifecycleLog.error("Error occurred while processing filter keys for data page " + declPage.getName(), e);
					declPage.addMessage("Error occurred while processing filter keys for data page, Reason : " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs the definition's post-load activity on the finished page, unless a matching simulation
	 * asks to skip it or the activity name is empty. As in the load, the page sits on the thread
	 * under the filtered name while the activity runs and is restored afterwards, and any error
	 * becomes a page message.
	 */
	public void runPostActivity(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, DeclarativePageDefinition aDPDef, ClipboardPage declPage, ParameterPage aParameterPage, String aPageName)
	{
		DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl) aDPDef;
		
		// skip post load activity when a PegaUnit simulation asks for it
		if(skipPostLoadActivityForPegaUnit(aThread, aDPDef))
		{
			return;
		}
		
		String postActivityName = dPDefImpl.getPostActivityName();

		if (!"".equals(postActivityName))
		{
			char mode = dPDefImpl.getPageStructure();
			String topClass = null;

			// The activity class follows the page: the page's own class for 'S' and Code-Pega-List
			// for 'L'.
			if (mode == 'S')
			{
				topClass = declPage.getClassName();
			}
			else if (mode == 'L')
			{
				topClass = "Code-Pega-List";
			}

			List runningRSL = null;
			List runningRoleList = null;

			if (aScope == DeclarativePageConstantsAPI.Scope.node)
			{
				runningRSL = dPDefImpl.getLoadingRuleSetList();
				runningRoleList = dPDefImpl.getLoadingRoleList();
			}

			HashStringMap activityKeys = new HashStringMap();
			activityKeys.put("pyClassName", topClass);
			activityKeys.put("pyActivityName", postActivityName);
			activityKeys.put("pxObjClass", "Rule-Obj-Activity");

			// Only this call passes the data page to getResolvedParameterPage, so post-activity
			// parameters may refer to .Prop or primary.Prop on the loaded page.
			ParameterPage resolvedPostActivityParamPage = getResolvedParameterPage(aThread, dPDefImpl.getPostActivityParameters(), aParameterPage, declPage);
			ParameterPage postActivityParamPage = buildParameterPageToRunTheRule(resolvedPostActivityParamPage, aParameterPage, dPDefImpl.isPassCurrParamPageToPostActivity());

			if (oLog.isDebugEnabled())
			{
				oLog.error(String.format("Ruinng post activity '%s' for data page '%s'",postActivityName, aDPDef.getPageName()));
			}
			if (oADPLifecycleLog.isDebugEnabled())
			{
				oADPLifecycleLog.error(String.format("Ruinng post activity '%s' for data page '%s'",postActivityName, aDPDef.getPageName()));
			}			

			// originalName is the page's current name, which for parameterized pages is the
			// directory name set in runLoadActivity; it is put back in the finally.
			String originalName = declPage.getName();
			String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName);
			// if page with temp name exists out of scope, temp put it, until the end of load
			ClipboardPage existingPage = null;
			// The steps follow putTempPage, except that pxDPParameters are not set here.
			try
			{
				((ClipboardPageAPI) declPage).setName(filteredPageName);
				((ClipboardPageAPI) declPage).setParent(null);
				((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, false);
				existingPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
				((ClipboardPageAPI) declPage).setInDeclarativeLoad(true);
				((IPRThread) aThread).putPage(filteredPageName, declPage);
				runRule(aThread, aScope, activityKeys, declPage, postActivityParamPage, runningRSL, runningRoleList, false);
			}
			catch (Throwable e)
			{
				// Failures are logged to both logs and added as a page message, so a failing post
				// activity does not fail the load.
				oLog.error("Error occurred while running the post activity for data page " + aPageName, e);
				oADPLifecycleLog.error("Error occurred while running the post activity for data page " + aPageName, e);
				logNewGenPagesErrorMessage(aDPDef, declPage, e, aThread.getRequestor());
				declPage.addMessage("Error occurred while running the post activity for data page, Reason : " + e.getMessage());
			}
			finally
			{
				// The page is read back from the thread and renamed with the second argument true,
				// as in the parameterized rename in runLoadActivity; the restore order matches
				// removeTempPage.
				declPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
				((ClipboardPageAPI) declPage).setName(originalName, true); 
				((IPRThread)aThread).removeDataPageFromThreadDirOnly(filteredPageName);
				((ClipboardPageAPI) declPage).setParent(null);
				if (existingPage == null)
				{
					((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, true);
				}
				((ClipboardPageAPI) declPage).setInDeclarativeLoad(false);
				if (existingPage != null)
				{
					// reput the original pages with the same name
					((IPRThread) aThread).putPage(filteredPageName, existingPage);
				}
			}
		}
	}
		
	/**
	 * True only when a simulation entry for this page, with rule type Rule-Declare-Pages and a
	 * method, has pySkipPostLoad set.
	 */
	private boolean skipPostLoadActivityForPegaUnit(PRThread aThread, DeclarativePageDefinition aDPDef) 
	{
		if(aThread.pageExists("PegaUnitSimulations"))
		{
			ClipboardProperty simulationDetails = aThread.getPage("PegaUnitSimulations").getProperty("pySimulation");
			Iterator simulationDetailsList = simulationDetails.iterator(); 
			
			while(simulationDetailsList.hasNext())
			{
				ClipboardProperty simulatedRuleDetail = (ClipboardProperty)simulationDetailsList.next();
				String ruleType = simulatedRuleDetail.getPageValue().getStringIfPresent("pyMockingSupportedRuleTypes");
				String ruleName =simulatedRuleDetail.getPageValue().getStringIfPresent("pyRuleName");
				String simulationMethod = simulatedRuleDetail.getPageValue().getStringIfPresent("pySimulationMethod");	
				boolean skipPostLoadActivity=simulatedRuleDetail.getPageValue().getBoolean("pySkipPostLoad");
													
				if(ruleType!=null && ruleName!=null && simulationMethod!=null )
				{
					if(aDPDef.getPageName().equalsIgnoreCase(ruleName) && "Rule-Declare-Pages".equalsIgnoreCase(ruleType) && skipPostLoadActivity)
					{	
						return true;
					}                    
				}
			}
		}
		return false;
	}

	/**
	 * Utility method to log error message for New Gen pages implementation.
	 * 
	 * @param aDPDef
	 * @param aDeclPage
	 * @param aLoadException
	 * @param aRequestor
	 */
	@VisibleForTesting
	void logNewGenPagesErrorMessage(DeclarativePageDefinition aDPDef, ClipboardPage aDeclPage, Throwable aLoadException, PRRequestor aRequestor) {
		// Logs only when an exception was given, the requestor creates lightweight pages and the
		// exception is one of the three unsupported-operation types. The text differs by whether
		// this data page itself enables lightweight editing.
		if(aLoadException == null)
		{
			return;
		}

		if(!aRequestor.shouldCreateReduxPage()) {
			return;
		}

		final boolean isNewGenFlagSetByCurrentDataPage = aDPDef.isNewGenEditablePage();
		final boolean isReduxException = aLoadException instanceof UnsupportedClipboardOperationException || aLoadException instanceof StacklessUnsupportedOperationException || 
										 aLoadException instanceof UnsupportedFeatureException; 

		if ( isReduxException ) {
			String logError;
			if(isNewGenFlagSetByCurrentDataPage) {
				logError = "Because Lightweight clipboard mode is enabled, the data page '%s' load is having issues. Check the exception below for more information and disable Lightweight clipboard mode, if necessary";
			} else {
				logError = "Because Lightweight clipboard mode is enabled, the data page '%s' load is having issues. Check the exception below for more information and disable Lightweight clipboard mode on the calling rule, if necessary" +
						   "Use the Tracer to determine the calling rule.";
			}
			oLog.error(String.format(logError, aDeclPage.getName()));
			oLog.error(StackTrace.getStackTrace(aLoadException));
		}
	}

	private void stickItToClipboard(DeclarativePageDefinition aDPDef, ClipboardPage page, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, boolean keepOneCopy, DeclarativePageInstanceContainer aDPIContainer)
	{
		if (keepOneCopy)
		{
			flushAllLoadOnlyDPInstances(aThread, aDPDef, aScope, page.getName(), aDPIContainer);
		}
		if (aScope == DeclarativePageConstantsAPI.Scope.thread)
		{
			((IPRThread) aThread).putPage(page.getName(), page);
			((ClipboardPageAPI) page).setParent((ClipboardObject) aThread);
		}
		else if (aScope == DeclarativePageConstantsAPI.Scope.threadfamily)
		{
			((IPRRequestor)aThread.getRequestor()).putPage(page.getName(), page, true);
			((ClipboardPageAPI) page).setParent((ClipboardObject) aThread.getRequestor());
		}
		else if (aScope == DeclarativePageConstantsAPI.Scope.requestor)
		{
			((IPRRequestor)aThread.getRequestor()).putPage(page.getName(), page, false);
			((ClipboardPageAPI) page).setParent((ClipboardObject) aThread.getRequestor());
		}
	}

	private void flushAllLoadOnlyDPInstances(PRThread aThread, DeclarativePageDefinition aDPDef, DeclarativePageConstantsAPI.Scope aScope, String aDPINameInDirToSkip, DeclarativePageInstanceContainer aDPIContainer)
	{
		PageDirectory aParentDirectory = aThread.getRequestor();
		if (aParentDirectory != null && aDPIContainer != null)
		{
			List<String> dpiNamesInDirectory = aDPIContainer.flushAllLoadOnlyDPINames(aDPDef, aDPINameInDirToSkip);
			if (dpiNamesInDirectory != null && !dpiNamesInDirectory.isEmpty())
			{
				for(String dpiNameInDir : dpiNamesInDirectory)
				{
					aParentDirectory.removePage(dpiNameInDir);
				}
			}
		}
	}

	/**
	 * Combines the resolved parameters with, optionally, the caller's parameters; the caller's
	 * entries are put last and so win on equal names. Example: resolved A=1 and caller A=2, B=3
	 * with the flag set give A=2 and B=3.
	 */
	private ParameterPage buildParameterPageToRunTheRule(ParameterPage resolvedParameterMap, ParameterPage aParameterPage, boolean passCurrParamPage)
	{
		ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
		paramPage.putAll(resolvedParameterMap);

		if (passCurrParamPage)
		{
			paramPage.putAll(aParameterPage);
		}

		return paramPage;
	}

	/**
	 * Resolves each configured value to a string by the first form that matches, in this order: a
	 * param reference; a dot-relative or primary reference on the data page, only when one is
	 * given; a quoted literal; a page.property reference to a page found through the public API;
	 * else a plain literal. Null results are left out of the page.
	 */
	private ParameterPage getResolvedParameterPage(PRThread aThread, StringMap parameterMap, ParameterPage aParameterPage, ClipboardPage dataPage)
	{
		ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();

		if (parameterMap != null)
		{
			Set keySet = parameterMap.keySet();

			for (Iterator<String> keyItr = keySet.iterator(); keyItr.hasNext();)
			{
				String paramName = keyItr.next();
				String paramValue = parameterMap.getString(paramName);
				String paramResolvedValue = null;

				if (paramValue.toLowerCase().startsWith("param."))
				{
					// The "param." prefix is matched without regard to case and its six characters
					// are dropped. Example: Param.CustomerID reads CustomerID from the caller's
					// page; with no caller page the value is the empty string.
					if (aParameterPage != null)
					{
						paramResolvedValue = aParameterPage.getString(paramValue.substring(6));
					}
					else
					{
						paramResolvedValue = "";
					}
				}
				else if (paramValue.startsWith(".") && dataPage != null)
				{
					// indexOf finds the leading dot, so the whole value is used as the property
					// reference on the data page.
					int firstOccurence = paramValue.indexOf(".");
					String propertyName = paramValue.substring(firstOccurence, paramValue.length());
					paramResolvedValue = dataPage.getStringIfPresent(propertyName);
				}
				else if (paramValue.toLowerCase().startsWith("primary.") && dataPage != null)
				{
					// Example: Primary.Name has its first dot at index 7, giving .Name, read from
					// the data page.
					int firstOccurence = paramValue.indexOf(".");
					String propertyName = paramValue.substring(firstOccurence, paramValue.length());
					paramResolvedValue = dataPage.getStringIfPresent(propertyName);
				}
				else if (paramValue.length() > 0 && paramValue.charAt(0) == '\"' && paramValue.charAt(paramValue.length() - 1) == '\"')
				{
					// A value with a double quote at both ends is unquoted; for example, "abc" in
					// quotes becomes abc.
					paramResolvedValue = StringUtils.unquote(paramValue);
				}
				else if (paramValue.contains("."))
				{
					// Example: OrderPage.Total looks up OrderPage through the public API and reads
					// .Total; if the page is not found the parameter is left out.
					int firstOccurence = paramValue.indexOf(".");
					String pageName = paramValue.substring(0, firstOccurence);
					String propertyName = paramValue.substring(firstOccurence, paramValue.length());
					PublicAPI tools = aThread.getPublicAPI();
					ClipboardPage page = tools.findPage(pageName, true);
					
					if (page != null)
					{
						paramResolvedValue = page.getStringIfPresent(propertyName);
					}
				}
				else
				{
					// Anything else is taken as a literal value.
					paramResolvedValue = paramValue;
				}
				
				if (paramResolvedValue != null)
				{
					paramPage.put(paramName, paramResolvedValue);
				}
			}
		}

		return paramPage;
	}

	/**
	 * Copies type-specific source keys from the resolved parameters (third argument) into the page
	 * the rule will run with (fourth argument). The data page's own parameters (second argument)
	 * are read only for a connector's endpoint URL. Blank resolved values do not overwrite here,
	 * except for REST connectors.
	 */
	private void setDataSourceCallerActivityParameters(DeclarativePageDefinitionImpl dPDefImpl, ParameterPage dpParamPage, StringMap parameterMap, ParameterPage aParameterPage, DataSourceContainer dataSourceContainer)
	{
		String dataSourceType = dataSourceContainer.getDataSourceType();
		
		if ("ReportDefinition".equals(dataSourceType))
		{
			List<String> keyList = new ArrayList<String>(4);
			keyList.add("pyReportName");
			keyList.add("pyReportClass");
			keyList.add("pyPageName");
			keyList.add("pyResDataTransform");
			overwriteDataSourceKeys(parameterMap, aParameterPage, keyList, false);
			// Report definition sources are told to drop the report definition page when the
			// setting turns that off, and in every case to set only paging fields.
			if (!shouldAddReportDefinitionToDatapage()) {
				aParameterPage.put("pyRemoveRDPage", Boolean.TRUE.toString());
			}
			aParameterPage.put("pySetOnlyPagingFields", Boolean.TRUE.toString());
		}
		else if ("DataTransform".equals(dataSourceType))
		{
			List<String> keyList = new ArrayList<String>(2);
			keyList.add("pxObjClass");
			keyList.add("pyModelName");
			overwriteDataSourceKeys(parameterMap, aParameterPage, keyList, false);
		}
		else if ("ObjOpen".equals(dataSourceType))
		{
			List<String> keyList = new ArrayList<String>(7);
			keyList.add("pyResDataTransform");
			keyList.add("pxObjClass");
			keyList.add("pyExecuteOnDataPage");
			keyList.add("pyLookupClassName");
			keyList.add("pyPassCurrentParamPageForRespDT");
			keyList.add("pySavedInPegaVersion");
			keyList.add("pyRunDataTransformOnError");
			overwriteDataSourceKeys(parameterMap, aParameterPage, keyList, false);
		}
		else if ("Connector".equals(dataSourceType))
		{
			// Connectors get REST-specific keys when they pass the caller's parameters. The data
			// page's pyEndPointURL parameter is used when it is defined, non-blank, and the
			// source's own value is blank.
			List<String> dpDefParamList = dPDefImpl.getParameters();
			if(dataSourceContainer.isPassCurrParamPageToDataSource())
			{
				overwriteDataSourceKeysForRestConnector(parameterMap, aParameterPage);	
			}
			if(dpDefParamList.contains("pyEndPointURL") && StringUtils.isNotBlank(dpParamPage.getString("pyEndPointURL")) && StringUtils.isBlank(dataSourceContainer.getActivityParameters().getString("pyEndPointURL"))){
				aParameterPage.put("pyEndPointURL", dpParamPage.getString("pyEndPointURL"));
			}
		}
	}

	private void overwriteDataSourceKeysForRestConnector(StringMap parameterMap, ParameterPage aParameterPage)
	{
		// Only REST connectors, matched without regard to case, are handled, and blank values may
		// overwrite here. A missing pyEndPointURL is first added as empty to the resolved map, so
		// the target's endpoint is set to empty.
		if("Rule-Connect-REST".equalsIgnoreCase(parameterMap.getString("pyConnectorList"))) 
		{
			List<String> keyList = new ArrayList<String>();
			keyList.add("pyConnectorList");
			keyList.add("pyConnectorName");
			keyList.add("pyConnectorClassName");			
			keyList.add("pyReqDataTransform"); 
			keyList.add("pyResDataTransform");
			keyList.add("pyPassCurrentParamPageForRespDT");
			keyList.add("pyPassCurrentParamPageForReqDT");
			keyList.add("pyEndPointURL");
			if(!parameterMap.containsKey("pyEndPointURL")) {
				parameterMap.putString("pyEndPointURL", "");
			}
			keyList.add("pyRESTMethod");
			keyList.add("pyExecuteOnDataPage");
			keyList.add("pyDefinitionKey");
			keyList.add("pyClassName");
			keyList.add("pyRuleSet");
			keyList.add("pySavedInPegaVersion");
			keyList.add("pyPageName");
			keyList.add("pyPageStructure");
			keyList.add("DataSource");
			overwriteDataSourceKeys(parameterMap, aParameterPage, keyList , true);
		}
	}

	/**
	 * Reads datapages/addReportDefinitionToDatapage; a blank value gives true, and any other value
	 * is parsed, so only "true" in any case gives true. Example: yes gives false.
	 */
	private static boolean shouldAddReportDefinitionToDatapage()
	{
		final String dssName = "datapages/addReportDefinitionToDatapage";
		boolean addReportDefinitionToDatapage = true;

		final String addReportDefinitionToDatapageFromDSS = PREngineProvider.getExec().getSystemSettings().getDynamic("Pega-Engine", dssName);
		if (!StringUtils.isBlank(addReportDefinitionToDatapageFromDSS))
		{
			try
			{
				addReportDefinitionToDatapage = Boolean.parseBoolean(addReportDefinitionToDatapageFromDSS);
			}
			catch (Exception e)
			{
				addReportDefinitionToDatapage = true;
				oLog.warnForced(String.format("Invalid value '%s' provided for setting '%s'.", addReportDefinitionToDatapageFromDSS, dssName));
			}
		}

		return addReportDefinitionToDatapage;
	}

	/**
	 * Copies each listed key found in the source when its value differs from the target's and is
	 * non-empty, or when blanks are allowed. Example: a source pyModelName of "" with blanks
	 * disallowed leaves the target as it is; Map1 against a target value of Map0 overwrites it.
	 */
	private void overwriteDataSourceKeys(StringMap aSourceParameters, ParameterPage aTargetParameters, List<String> aDataSourceKeyList, boolean allowOverWriteWithBlankValues)
	{
		for (String key : aDataSourceKeyList)
		{
			if (aSourceParameters.containsKey(key))
			{
				String newValue = (String) aSourceParameters.get(key);
				Object prevValue = aTargetParameters.get(key);
				if ((allowOverWriteWithBlankValues || !newValue.isEmpty()) && !newValue.equals(prevValue)) {
					if (oLog.isDebugEnabled() && prevValue != null)
					{
						oLog.debug("Overwriting value of '" + key + "' from '" + prevValue + "' to '" + newValue + "'");
					}
					aTargetParameters.put(key, newValue);
				}
			}
		}
	}

	/**
	 * Maps a parameter to a string fit for a clipboard property. Non-empty strings, booleans and
	 * integers become text; null, empty strings and every other type become "(null/empty)".
	 * Example: Integer 5 gives "5", while Long 5 gives "(null/empty)".
	 */
	private String getClipboardPropertyCompatibleParameterValue(String key, ParameterPage aParameterPage)
	{
		String value = "(null/empty)";
		Object objValue = null;
		if (aParameterPage != null && key != null)
		{
			objValue = aParameterPage.get(key);
			if (objValue != null)
			{
				if (objValue instanceof String && !((String) objValue).isEmpty())
				{
					value = (String) objValue;
				}
				else if (objValue instanceof Boolean)
				{
					value = ((Boolean) objValue).toString();
				}
				else if (objValue instanceof Integer)
				{
					value = ((Integer) objValue).toString();
				}
			}
		}
		return value;
	}

	/**
	 * Puts an existing instance page on the thread under its name while a freshness when rule
	 * runs. The page is detached from its parent, and that parent is returned so that
	 * simulateThreadPageEnd can reattach it.
	 */
	private final ClipboardObject simulateThreadPageStart(PRThread aThread, String aPageName, ClipboardPage aPage)
	{
		ClipboardObject oldParent = ((ClipboardPageAPI) aPage).getParent();
		if (oldParent != null)
		{
			((ClipboardPageAPI) aPage).setParent(null);
		}
		((IPRThread) aThread).setIsDeclarativePageName(aPageName, false);
		((ClipboardPageAPI) aPage).setInDeclarativeLoad(true);
		((IPRThread) aThread).putPage(aPageName, aPage);
		return oldParent;
	}

	/**
	 * Removes the page from the thread, reattaches the saved parent, clears the load flag and
	 * marks the name declarative again; it must be paired with simulateThreadPageStart in a
	 * finally.
	 */
	private final void simulateThreadPageEnd(PRThread aThread, String aPageName, ClipboardPage aPage, ClipboardObject aOldParent)
	{
		((IPRThread) aThread).removePage(aPage);
		((ClipboardPageAPI) aPage).setParent(aOldParent);
		((ClipboardPageAPI) aPage).setInDeclarativeLoad(false);
		((IPRThread) aThread).setIsDeclarativePageName(aPageName, true);
	}

	/**
	 * Runs the activity or when rule identified by the keys; for node scope the loading ruleset and role
	 * lists are used while the rule runs and the originals are restored afterwards.
	 */
	private boolean runRule(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, StringMap aRuleKeys, ClipboardPage aPrimaryPage, ParameterPage aParamPage, List aRunningRuleSetList, List aRunningRoleList, boolean ignoreRuleNotFoundForWhen) 
	{
	    // Activities return true after running, when rules return their result, and any other rule
	    // class returns false. For node scope the authorization's ruleset and role lists are
	    // swapped before the run and restored in the finally.
	    if (oLog.isDebugEnabled()) 
	    {
	        oLog.debug("run: " + aRuleKeys.toString());
	    }

	    if (aThread == null)
	    {
	        // A null thread is rejected before any list is swapped.
	        throw new NullPointerException("aThread is null");
	    }
		
	    List origRSL = null;
        List origUnLocalizedRSL = null;
	    List origRoleList = null;
	    IAuthorization auth = null;
	    
	    if (aScope == DeclarativePageConstantsAPI.Scope.node) 
	    {
	        auth = (IAuthorization)aThread.getAuthorization();
	        // The current lists are captured as localized strings for logging and as unlocalized
	        // strings for restoring; the role list is copied into a new ArrayList.
	        origRSL = auth.getRuleSets().toListOfStrings();
	        origUnLocalizedRSL = auth.getRuleSets().toListOfUnlocalizedStrings();
	        origRoleList = new ArrayList(auth.getRoles());
	        // temporarily switch the ruleset and role lists
	        if (oLog.isDebugEnabled()) 
	        {
	            oLog.debug("setupContext: temporarily setting ruleset list to: " + aRunningRuleSetList + " and role list to: " + aRunningRoleList);
	        }

	        // The lists passed in replace the current ones for the length of the rule, and access
	        // policies are checked for the class being loaded.
	        auth.alterRuleSetList(4, aRunningRuleSetList, false);
	        auth.alterRoleList(4, aRunningRoleList);
	        checkForAccessControlPolicies(aThread, auth, aRuleKeys, aParamPage);
	    }

	    IExecutable executable = null;
	    try	    
	    {
	    	// Each call takes an executable instance and pops it in the finally.
	    	executable = PREngineProvider.getSession().getExecutableInstance((IPRThread)aThread);
	    	if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-Activity"))
	    	{
        executable.doActivity(aRuleKeys, aPrimaryPage, aParamPage);
        return true;
	    	}
	    	if(aRuleKeys.getString("pxObjClass").equals("Rule-Obj-When"))
	    	{
	        // When rules get a stack frame carrying the parameter page and the primary page; the
	        // frame is popped in the inner finally, before the executable is popped.
	        PRStackFrame frame = executable.pushStackFrame(aParamPage, aPrimaryPage, true, false, PRStackFrame.Type.DEFAULT, "when");
	        try 
	        {
	          return executable.evaluateWhen(aRuleKeys);
	        }
	        catch(IndeterminateConditionalException e) 
	        {
	          // An indeterminate when gives false only when the caller asks for that, as the
	          // virtual-list setting check does; otherwise it propagates.
	          if(ignoreRuleNotFoundForWhen) {
	            return false;
	          } else {
	            throw e;
	          }
	        }
	        finally 
	        {
	          executable.popStackFrame(frame, false);
	        }
	    	}
      return false;
	    }
	    catch(com.lanritec.belvarex.pub.PRRuntimeException pre)
	    {
	      throw pre;
	    }
	    finally 
	    {
	        if(executable!=null) {
	    		executable.pop();
	    	}
	    	if(aScope == DeclarativePageConstantsAPI.Scope.node)
	    	{
	    		if(oLog.isDebugEnabled())
	        {
	    			oLog.debug("setupContext: restoring ruleset list to: " + origRSL + " and role list to: " + origRoleList);
	    		}
        // The lists are restored from the unlocalized copy captured before the swap.
        auth.alterRuleSetList(4, origUnLocalizedRSL);
	    		auth.alterRoleList(4, origRoleList);
	    	}
	    }
	}
		
    /**
     * Same as the full form with no trace status.
     */
    void trace (PRThread aThread, ClipboardPage aPage, DeclarativePageDefinition aDef, String aLabel, String dpDisplayName, ParameterPage parameterPage)
    {
    	trace (aThread, aPage, aDef, aLabel, null, dpDisplayName, parameterPage);
    } 
	
    /**
     * Logs a Data Pages tracer event with the definition key, display name and ruleset name and
     * version; it does nothing when the thread has no public API.
     */
    void trace (PRThread aThread, ClipboardPage aPage, DeclarativePageDefinition aDef, String aLabel, String aStatus, String dpDisplayName, ParameterPage parameterPage)
    {
		DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl)aDef;
        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        
        if ( pega != null )
        {
            pega.logTraceEvent("Data Pages", "Data Pages", aStatus, new RuleTraceInfo(aDef.getKey(), dpDisplayName, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null),
                               dpDisplayName, aLabel, false, aPage, true, parameterPage, null);
        }
    }
    
    /**
     * Returns true if the given instance is current.
     * @param aThread 
     * @param aScope 
     * @param aPageName 
     */
    @Override
    public boolean isDeclarePageFresh(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, boolean allowReload, DeclarativePageDefinition aDef, boolean aFromAutoPopulate,
            ParameterPage aParameterPage)
    {

        // Decides whether an existing instance can be reused. Returns true at once when the thread
        // disables loading or reloading, and returns false when no instance is passed or the
        // definition check discards it.
        IPRThread threadImpl = (IPRThread) aThread;
        if (threadImpl.getDisableDataPageLoading() || threadImpl.getDisableDataPageReLoading() )
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Freshness evaluation of datapage : " + aPageName + "; datapage loading is disabled on this thread : " + aThread.getName());
            }
            return true;
        }
        
        // The passed definition is used only when its scope matches; otherwise the cached
        // definition for the page name is looked up. That lookup may give null, and
        // checkFreshNessAgainstDefinition then discards the instance.
        DeclarativePageDefinitionImpl def = (aDef != null && (aDef.getScope() == aScope)) ? (DeclarativePageDefinitionImpl) aDef : DeclarativePageDefinitionCacheImpl.getCache().getDefinitionIfPresent(aThread, (IPRRequestor) aThread.getRequestor(), aPageName);
        String dpDisplayName = null;
        
        DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread)aThread).getDeclarativePageUtils();
        boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages", def);
        boolean isAutoPopulateTraceEnabled = utils.isTraceEnabled(aThread, "AutoPopulate Properties", def);
        
        if (aOriginalDPI != null && def != null && isTraceEnabled) 
        {
            dpDisplayName = utils.getDataPageDisplayName(def, utils.getDPIParameterPage(aOriginalDPI.getPage()));
        }

        if (aOriginalDPI != null && isTraceEnabled)
        {
            trace(aThread, aOriginalDPI.getPage(), def, "Data page instance found", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
        }

        // With reloading allowed, an instance that is stale against its definition is removed from
        // the thread and treated as missing.
        if (aOriginalDPI != null && allowReload)
        {
            aOriginalDPI = checkFreshNessAgainstDefinition(aOriginalDPI, aThread, aScope, aPageName, def, dpDisplayName, isTraceEnabled);
        }

        boolean isFresh = (aOriginalDPI != null) ? true : false;

        if (aOriginalDPI != null)
        {
            // A page name already found fresh in this thread returns true with no further checks.
            // Otherwise refresh-once-per-interaction pages count as stale here, while other pages
            // go through the timeout, when and queryable checks.
            ClipboardPage page = aOriginalDPI.getPage();

            // optimize: page has already been found fresh
            if (threadImpl.haveAlreadyEvaluatedFreshness(aPageName))
            {

                if (isTraceEnabled && (!aFromAutoPopulate || (aFromAutoPopulate && isAutoPopulateTraceEnabled)))
                {
                    trace(aThread, page, def, "fresh (already evaluated)", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
                return true;
            }

            // if the refresh-once-per-interaction option is set, the page is not fresh in a new interaction
            if (def.isRefreshOncePerInteraction())
            { 
                if (isTraceEnabled)
                {
                    trace(aThread, page, def, "Not fresh in this new interaction" , "stale", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
                aOriginalDPI = null;
                isFresh = false;
            }
            else
            {
                // check timeout
                boolean usesTimeout = def.useTimeout();
                if (usesTimeout)
                {
                    // The page stays fresh while now minus load time minus timeout is negative.
                    // Example: loaded at 1,000,000 ms with a timeout of 300,000 and now at
                    // 1,200,000 gives -100,000, traced as within timeout by 100s; at 1,400,000 it
                    // gives 100,000, traced as expired by 100s.
                    long timeout = def.getTimeout();
                    long timeoutDiff = System.currentTimeMillis() - aOriginalDPI.getLoadDateTime() - timeout;
                    if (timeoutDiff < 0)
                    { 
                        // not timed out yet
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("no timeout");
                        }
                        
                        if (isTraceEnabled)
                        {
                            trace(aThread, page, def, StringUtils.concat(0, "within timeout by ", Long.toString((-timeoutDiff) / 1000), "s"), "fresh" , dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                        }
                        isFresh = true;
                    }
                    else 
                    {
                        // timed out
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("timed out by " + timeoutDiff + " ms");
                        }
                        if (isTraceEnabled)
                        {
                            trace(aThread, page, def, StringUtils.concat(0, "expired by ", Long.toString(timeoutDiff / 1000), "s"), "stale", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                        }
                        isFresh = false;
                    }
                }
                // if page is still considered fresh at this point
                if (isFresh)
                {
                    // check when conditions
                    if (def.useWhen())
                    {
                        // The definition's when rule runs against the instance page, which is
                        // placed on the thread under aPageName for the call and removed in the
                        // finally.
                        StringMap whenKeys = new HashStringMap();
                        whenKeys.putString("pxObjClass", "Rule-Obj-When");
                        whenKeys.putString("pyClassName", def.getClassName());
                        whenKeys.putString("pyBlockName", def.getWhen());

                        if (isTraceEnabled)
                        {
                            trace(aThread, page, def, "evaluating When", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                        }

                        ClipboardObject oldParent = null;
                        try
                        {
                            oldParent = simulateThreadPageStart(aThread, aPageName, page);
                            if (runRule(aThread, aScope, whenKeys, page, null, null, null, false))
                            {
                                if (isTraceEnabled)
                                {
                                    trace(aThread, page, def, "When returned true", "fresh" , dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                                }
                                isFresh = true;
                            }
                            else
                            {
                                if (isTraceEnabled)
                                {
                                    trace(aThread, page, def, "When returned false", "stale" , dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                                }
                                isFresh = false;
                            }
                        }
                        finally
                        {
                            simulateThreadPageEnd(aThread, aPageName, page, oldParent);
                        }
                    }
                    
                    // check if current page is queryable, and implicit parameters do not match.
                    if (isFresh && def.isQueryable() && utils.isDataPageInstanceQueryable(aOriginalDPI.getPage()))
                    {
                        // A queryable instance stays fresh only when its stored
                        // pyImplicitParameter matches the caller's, or when either one is blank.
                        isFresh = checkFreshnessOfQueryableDataPage(aParameterPage, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                    }                    
                }

                // When reloading is not allowed, an existing instance is reported fresh even if
                // the checks found it stale.
                isFresh = isFresh || !allowReload;
                
                if (isTraceEnabled)
                {
                    String message = "";
                    if (isFresh)
                    {
                        message = "Data page instance is fresh";
                    }
                    else
                    {
                        message = "Data page instance is not fresh";
                    }
                    trace(aThread, page, def, message, dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
            }
        }

        return isFresh;
    }
	
    /**
     * Returns true if the given instance is current.
     * @param aThread 
     * @param aScope 
     * @param aPageName 
     */
    @Override
    public boolean isDeclarePageFresh(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, boolean allowReload, DeclarativePageDefinition aDef, boolean aFromAutoPopulate)
    {
    	// Without a parameter page, the queryable check sees a blank caller parameter and passes.
    	return isDeclarePageFresh(aOriginalDPI, aThread, aScope, aPageName, allowReload, aDef, aFromAutoPopulate, null);
    }
    
    @Override
    public DeclarativePageInstance checkFreshnessAgainstDefinition(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, DeclarativePageDefinition def)
    {
    	// Same check without tracing.
    	return checkFreshNessAgainstDefinition(aOriginalDPI, aThread, aScope, aPageName, def, null, false);
    }
    
    private DeclarativePageInstance checkFreshNessAgainstDefinition(DeclarativePageInstance aOriginalDPI, PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName, DeclarativePageDefinition def, String dpDisplayName, boolean isTraceEnabled)
    {
        // A null definition discards the instance without removing its page. When the instance's
        // key matches the definition, it survives unless it was loaded before the definition's
        // forced-expire time; a different key means another definition now applies. Discarded
        // instances have their page removed from the thread, and null is returned.
        if (def != null)
        {
            DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread)aThread).getDeclarativePageUtils();
            // the instance was loaded from this definition
            if (aOriginalDPI.getRDPKey() != null && aOriginalDPI.getRDPKey().equals(def.getKey()))
            {
                // compare timestamps; if the definition is newer, remove the page
                long instanceLoadTime = aOriginalDPI.getLoadDateTime();
                long defLoadTime = ((DeclarativePageDefinitionImpl) def).getForcedExpireDateTime();
                // Example: an instance loaded at 5,000 ms against a forced-expire time of 6,000 ms
                // is older, so its page is removed.
                if (instanceLoadTime < defLoadTime)
                {
                    // definition is newer than instance
                    if (oLog.isInfoEnabled())
                    {
                        String logMessage = "Forced expire of page: " + aOriginalDPI.getName() + " in scope " + DeclarativePageDefinitionImpl.getScopeName(aScope) + " for definition " + ((DeclarativePageDefinitionImpl) def).getCacheKey() + "; instance load time = "
                                                          + new Date(instanceLoadTime) + ", definition load time = " + new Date(defLoadTime);
                        if (oLog.isTraceEnabled())
                        {
                            oLog.trace(logMessage, new Throwable());
                        }
                        else
                        {
                            oLog.info(logMessage);
                        }
                    }

                    if (isTraceEnabled)
                    {
                        trace(aThread, aOriginalDPI.getPage(), def, "Data page older than definition", "stale", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                    }
                    aThread.removeDeclarativePage(aOriginalDPI.getPage().getName());
                    aOriginalDPI = null;
                }
            }
            else
            {
                // a different definition was resolved since this page was loaded, therefore remove it
                if (oLog.isInfoEnabled())
                {
                    String logMessage = "Forced expire of page: " + aOriginalDPI.getName() + " in scope " + DeclarativePageDefinitionImpl.getScopeName(aScope) + " for definition " + ((DeclarativePageDefinitionImpl) def).getCacheKey()
                            + " because a different definition was found";
                    if (oLog.isTraceEnabled())
                    {
                        oLog.trace(logMessage, new Throwable());
                    }
                    else
                    {
                        oLog.info(logMessage);
                    }
                }
                if (isTraceEnabled)
                {
                    trace(aThread, aOriginalDPI.getPage(), def, "New definition for data page", "stale", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
                aThread.removeDeclarativePage(aOriginalDPI.getPage().getName());
                aOriginalDPI = null;
            }
        }
        else
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Definition missing from cache for: " + aOriginalDPI.getDiagId());
            }
            aOriginalDPI = null;
        }
        return aOriginalDPI;
    }
    
    @Override
    public DeclarativePageInstance getAsyncDPIIfExists(IPRThread aThread, DeclarativePageDefinition def, String aPageName, ParameterPage aParameterPage, String dpDisplayName, boolean traceEnabledForAsync, boolean aFromAutoPopulate) 
    {
        // Looks up an instance loaded in the background. Returns null when there is no async
        // manager, no definition, no input data or no entry. It also returns null when the queued
        // load has not started, the wait was interrupted, the entry vanished, the load is still
        // running after the wait, or the result is not fresh.
        IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
        if(asm == null) return null;
        
        if(def == null) return null;

        // The input data built from the page name, parameters and definition key supplies the
        // cache key used for every lookup below.
        AsyncServiceInputData adpData = ADPInputData.buildUsing(aPageName, aParameterPage, def.getKey(), true, aThread);
        if(adpData == null) return null;

        DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl)def;
        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        
        StringMap sm = null;
        StringMap op = null;
        
        DeclarativePageInstance dpi = null;
        
        String cachekey = adpData.getCacheKey();
        boolean isoLogInfoEnabled = oLog.isInfoEnabled();
        boolean isADPLifeCycleLogDebugEnabled = oADPLifecycleLog.isDebugEnabled();
        
        if(isADPLifeCycleLogDebugEnabled) 
        {
            oADPLifecycleLog.debug("findPage(): Polling async cache for  status on data page " +cachekey+ ".");
        }

        // registerWithoutWait returns the state for this key without blocking; a null state skips
        // all branches and null is returned.
        AsyncDeclarePageService.ADPExecutionStateData dpData = (AsyncDeclarePageService.ADPExecutionStateData) asm.registerWithoutWait(adpData);
        if(dpData != null) 
        {
            if(isADPLifeCycleLogDebugEnabled)
            {
                oADPLifecycleLog.debug("findPage(): Found async cache entry for data page " +cachekey+ ".");
            }            
            IPAL  pal = (IPAL) aThread.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();
            // A finished result is used straight away: the counters for pages got without waiting
            // and for async loads used go up, and the page is detached from its previous parent.
            if(dpData.getExecutionResultData() != null) 
            {
                if(isADPLifeCycleLogDebugEnabled) 
                {
                    oADPLifecycleLog.debug("findPage(): data page " +cachekey+ " was cooked. Will evaluate if we can use it.");
                }
                ((PALCount) pal.getStatVal(psf.getADPPagesGotWithoutWaitCount())).increment();
                ((PALCount) pal.getStatVal(psf.getADPLoadsUsedCount())).increment();
                AsyncDeclarePageServiceResultData executionResultData = (AsyncDeclarePageServiceResultData) dpData.getExecutionResultData();
                dpi = executionResultData.getDPI();
                if(dpi == null) return null;
                if(dpi.getPage() != null)
                {
                    ((ClipboardPageAPI)dpi.getPage()).setParent(null);
                }
                
                if(traceEnabledForAsync) 
                {
                    op = new HashStringMap();
                    op.put("ADPLoadPageName", aPageName);
                    op.put("BGTracerKey", dpDisplayName);
                    sm = new HashStringMap();
                    sm.put("Declare Page Name", aPageName);
                    sm.put("Loaded Type", "Asynchronous");
                    sm.put("Wait time on background thread", "0 ms");
                    if(aParameterPage != null && !aParameterPage.isEmpty())
                    {
                        sm.putAll(aParameterPage);
                    }
                }
                // An instance with a load problem is still returned; the problem is only logged
                // and traced.
                if(dpi.hasLoadProblem()) 
                {
                    if(isoLogInfoEnabled) 
                    {
                        oLog.info("Got it async loaded. Didn't wait at all. But it has load problems. DP : " + aPageName);
                    }
                    if(isADPLifeCycleLogDebugEnabled) 
                    {
                        oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +cachekey+ " has load problem.");
                    }
                    if(traceEnabledForAsync) 
                    { 
                        sm.put("Error", dpi.getLoadProblem().getMessage());
                        pega.logTraceEvent("ADP Load", "Load Asynchronously", "BAD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null),
                                dpDisplayName, "Got ready Page from GlobalCache with load problems", false, null, sm, op);
                    }
                }
                else 
                {
                    if(isoLogInfoEnabled) 
                    {
                        oLog.info("Got it async loaded. Didn't wait at all. DP : " + dpDisplayName);
                    }
                    if(isADPLifeCycleLogDebugEnabled) 
                    {
                        oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +cachekey+ " did not have any load problems.");
                    }
                    if(traceEnabledForAsync) 
                    { 
                        pega.logTraceEvent("ADP Load", "Loaded Asynchronously", "GOOD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null),
                                dpDisplayName, "Page ready in GlobalCache", false, null, sm, op);
                    }
                }
                logAsyncAlerts(adpData, dpData);
            }
            else if(dpData.getAWaitObjectIfExecuting() != null)
            {
                // A running load is waited on under the handler's lock. The status is checked
                // again inside the lock, so a load that finished in between is not waited for.
                long waitTime = 0L;
                NotificationHandler waitObjectIfExecuting = dpData.getAWaitObjectIfExecuting();
                synchronized(waitObjectIfExecuting) 
                {
                    if(dpData.getCurrentStatus() == ExecutionState.EXECUTION_STATUS.EXECUTING) 
                    {
                        PALDuration waitTimer = (PALDuration) pal.getStatVal(psf.getADPWaitTime());
                        if(waitTimer != null)
                        {
                            waitTimer.startRecursiveTiming();
                        }
                        try 
                        {
                            long time = System.nanoTime();
                            if(isADPLifeCycleLogDebugEnabled) 
                            {
                                oADPLifecycleLog.debug("findPage(): data page " +cachekey+ " is still being \"cooked\". Will wait until it is ready.");
                            }
                            // D_LongPoll waits without a limit; every other page waits at most
                            // 60,000 ms.
                            if("D_LongPoll".equals(aPageName))
                            {
                                waitObjectIfExecuting.wait();
                            }
                            else
                            {
                                waitObjectIfExecuting.wait(60000L);
                            }
                            // waitTime is in nanoseconds, and messages divide it by 1,000,000 for
                            // milliseconds. Example: 2,500,000,000 ns shows as 2500 ms.
                            waitTime = System.nanoTime() - time;
                        } 
                        catch(InterruptedException e) 
                        {
                            if(isoLogInfoEnabled) 
                            {
                                oLog.info("Was waiting on declare page. Interrupted and hence returning null. Should we throw exception ?");
                            }
                            if(isADPLifeCycleLogDebugEnabled) 
                            {
                                oADPLifecycleLog.info("findPage(): Was waiting on data page" +cachekey+ ". Interrupted and hence returning null.");
                            }
                            // An interrupt returns null at once.
                            return null;
                        }
                        finally 
                        {
                            if(waitTimer != null)
                            {
                                waitTimer.stopTiming();
                            }
                        }
                    }
                }
                // The state is fetched again after the wait. Null means the entry was removed and
                // a result means the load finished; anything else means it is still running, which
                // raises an alert and leaves dpi null.
                dpData = (AsyncDeclarePageService.ADPExecutionStateData) asm.registerWithoutWait(adpData);
                if(dpData == null) 
                {
                    dpi = null;
                    String message = "Waited " + (waitTime/1000000) + " ms for the page " + adpData.getCacheKey() + " to load asynchronously, but the page is now removed. Proceeding to load synchronoulsy. ";
                    if(isoLogInfoEnabled) 
                    {
                        oLog.info(message);
                    }
                    if(oADPLifecycleLog.isInfoEnabled())
                    {
                        oADPLifecycleLog.info("findPage(): " + message);
                    }
                    if(traceEnabledForAsync) 
                    {
                        op = new HashStringMap();
                        op.put("ADPLoadPageName", aPageName);
                        op.put("BGTracerKey", dpDisplayName);
                        sm = new HashStringMap();
                        sm.put("Declare Page Name", aPageName);
                        sm.put("Loaded Type", "Asynchronous");
                        sm.put("Wait time on background thread", (waitTime/1000000) + " ms");
                        if(aParameterPage != null && !aParameterPage.isEmpty())
                        {
                            sm.putAll(aParameterPage);
                        }
                        pega.logTraceEvent("ADP Load", "Load Asynchronously", "BAD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), 
                                           dpDisplayName, message, false, null, sm, op);
                    }
                } 
                else if(dpData.getExecutionResultData() != null) 
                {
                    // Handled as in the finished case, but only the async-loads-used counter goes
                    // up.
                    dpi = ((AsyncDeclarePageServiceResultData) dpData.getExecutionResultData()).getDPI();
                    if(dpi == null) return null;
                    if(dpi.getPage() != null)
                    {
                        ((ClipboardPageAPI)dpi.getPage()).setParent(null);
                    }
                    if(traceEnabledForAsync) 
                    {
                        op = new HashStringMap();
                        op.put("ADPLoadPageName", aPageName);
                        op.put("BGTracerKey", dpDisplayName);
                        sm = new HashStringMap();
                        sm.put("Declare Page Name", aPageName);
                        sm.put("Loaded Type", "Asynchronous");
                        sm.put("Wait time on background thread", (waitTime/1000000) + " ms");
                        if(aParameterPage != null && !aParameterPage.isEmpty())
                        {
                            sm.putAll(aParameterPage);
                        }
                    }
                    
                    if(dpi.hasLoadProblem())
                    {
                        if(isoLogInfoEnabled) 
                        {
                            oLog.info("Got it async, but had to wait : " + (waitTime/1000000) + "ms. And it has load problems. DP : " + dpDisplayName);
                        }
                        if(isADPLifeCycleLogDebugEnabled)
                        {
                            oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +cachekey+ " has load problem.");
                        }

                        if(traceEnabledForAsync) 
                        { 
                            sm.put("Error", dpi.getLoadProblem().getMessage());
                            pega.logTraceEvent("ADP Load", "Load Asynchronously", "BAD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), 
                                    dpDisplayName, "Waited on background thread", false, null, sm, op);
                        }
                    } 
                    else 
                    {
                        if(isoLogInfoEnabled) 
                        {
                            oLog.info("Got it async, but had to wait : " + (waitTime/1000000) + "ms. DP : " + dpDisplayName);
                        }
                        if(traceEnabledForAsync) 
                        { 
                            pega.logTraceEvent("ADP Load", "Loaded Asynchronously", "GOOD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), 
                                               dpDisplayName, "Waited on background thread", false, null, sm, op);
                        }
                        if(isADPLifeCycleLogDebugEnabled)
                        {
                            oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +cachekey+ ".");
                        }
                    }
                    ((PALCount) pal.getStatVal(psf.getADPLoadsUsedCount())).increment();
                    logAsyncAlerts(adpData, dpData);
                } 
                else 
                {
                    oLog.alert("PEGA0052",
                               "Waited " + String.format("%,d", Long.valueOf(waitTime/1000000)) + " ms for " + adpData.getDetailsForAlert() + 
                               " to load asynchronously, it has still not loaded. Proceeding to load synchronously. ", 0L, 60L, null);
                    if(isoLogInfoEnabled) 
                    {
                        oLog.info("Waited " + (waitTime/1000000) + " msecs for the page" + adpData.getCacheKey() + " to load asynchronously, it has still not loaded. Proceeding to load synchronoulsy. ");
                    }
                    if(oADPLifecycleLog.isInfoEnabled())
                    {
                        oADPLifecycleLog.info("findPage(): Waited " + (waitTime/1000000) + " msecs for the page" + adpData.getCacheKey() + " to load asynchronously, it has still not loaded. Proceeding to load synchronoulsy. ");
                    }
                    if(traceEnabledForAsync) 
                    {
                        op = new HashStringMap();
                        op.put("ADPLoadPageName", aPageName);
                        op.put("BGTracerKey", dpDisplayName);
                        sm = new HashStringMap();
                        sm.put("Declare Page Name", aPageName);
                        sm.put("Loaded Type", "Asynchronous");
                        sm.put("Wait time on background thread", (waitTime/1000000) + " ms");
                        if(aParameterPage != null && !aParameterPage.isEmpty())
                        {
                            sm.putAll(aParameterPage);
                        }
                        pega.logTraceEvent("ADP Load", "Load Asynchronously", "BAD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), dpDisplayName, 
                                           "Waited on background thread for 60 sec but did not get the page. Loadig synchronously", false, null, sm, op);
                    }
                }
            } 
            else 
            {
                // With neither a result nor a wait object the queued load has not started; an
                // alert records the page-copy time, and null is returned.
                oLog.alert("PEGA0046", "Queue entry not yet started (or a small chance it failed), Proceeding to load " + adpData.getDetailsForAlert() + " in user thread", 
                           (long)((PALDuration) pal.getStatVal(psf.getADPPageCopyTime())).getTimes().getWallSeconds(), 0L, null, dpData.getLUPalStats(),
                           dpData.getTraceLists(), false, false);
                if(traceEnabledForAsync) 
                {
                    op = new HashStringMap();
                    op.put("ADPLoadPageName", aPageName);
                    op.put("BGTracerKey", dpDisplayName);
                    sm = new HashStringMap();
                    sm.put("Declare Page Name", aPageName);
                    sm.put("Loaded Type", "Synchronous");
                    if(aParameterPage != null && !aParameterPage.isEmpty())
                    {
                        sm.putAll(aParameterPage);
                    }
                    pega.logTraceEvent("ADP Load", "Loaded Synchronously", "GOOD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), 
                                       dpDisplayName, "Queue had not started or the page was not queued. Loading Synchronously.", false, ClipboardPageFactory.acquire(), false, sm, op);
                }
            }
        }
        
        if(dpi != null)
        {
            // Refresh-once-per-interaction definitions accept the async instance without a check.
            // Others must pass isDeclarePageFresh with reloading allowed, which may remove a page
            // of that name from the thread; a stale result gives null.
            boolean isPageFresh = (((DeclarativePageDefinitionImpl) def).isRefreshOncePerInteraction()
                    || isDeclarePageFresh(dpi, aThread, def.getScope(), dpi.getName(), true, def, aFromAutoPopulate));
            if(!isPageFresh)
            {
                if(traceEnabledForAsync) 
                {
                    sm.put("Error", "Async Declare page is not fresh");
                    pega.logTraceEvent("ADP Load", "Load Asynchronously", "BAD", new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null), 
                            dpDisplayName, "Asynchronously loaded but not fresh", false, null, sm, op);
                }
                dpi = null;
            }
        }
        
        return dpi;        
    }

    private void logAsyncAlerts(AsyncServiceInputData aADPInputData, AsyncDeclarePageService.ADPExecutionStateData adpData) 
    {
        // Reads timings from the current thread's PAL and from the background run. Wall-clock
        // seconds are cut to whole seconds, so alerts fire only when the background run took at
        // least one second.
        PRThread prtRef = ThreadContainer.get();
        
        IPAL  pal = (IPAL) prtRef.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();            
        CpuTimer contextPagesCopyTime = ((PALDuration) pal.getStatVal(psf.getADPPageCopyTime())).getTimes();
        CpuTimer bgThreadLoadTime = adpData.getLastServiceRunTime();
        CpuTimer findPageWaitTime = ((PALDuration) pal.getStatVal(psf.getADPWaitTime())).getTimes();

        long contextPagesCopyTimeVal = (long)contextPagesCopyTime.getWallSeconds();
        long bgThreadLoadTimeVal = 0L;
        if(bgThreadLoadTime != null) 
        {
            bgThreadLoadTimeVal = (long) bgThreadLoadTime.getWallSeconds();
        }            
        if(bgThreadLoadTimeVal > 0L) 
        {
            long findPageWaitTimeVal = 0L;
            if(findPageWaitTime != null) 
            {
                findPageWaitTimeVal = (long) findPageWaitTime.getWallSeconds();
            }
            List<List> traceLists = adpData.getTraceLists();
            List<HashMap<String, Number>> palStats = adpData.getLUPalStats();
            // Example: a background load of 2 s, a page copy of 3 s and a wait of 1 s: 2 < 3
            // raises the copy-time alert, and 2 < 3 + 1 with a non-zero wait raises the combined
            // alert.
            if(bgThreadLoadTimeVal < contextPagesCopyTimeVal) 
            {
                oLog.alert("PEGA0047",
                           "Page copy time " + contextPagesCopyTimeVal + " s is more than Data Source execution time " + bgThreadLoadTimeVal + " s for " +
                           aADPInputData.getDetailsForAlert(), contextPagesCopyTimeVal, bgThreadLoadTimeVal, null, palStats, traceLists, false, false);
            }
            if(findPageWaitTimeVal > 0L && bgThreadLoadTimeVal < contextPagesCopyTimeVal + findPageWaitTimeVal) 
            {
                oLog.alert("PEGA0048",
                           "Page copy time and waiting time " + (contextPagesCopyTimeVal + findPageWaitTimeVal) + " s is more than Data Source execution time " + bgThreadLoadTimeVal + " s for " +
                           aADPInputData.getDetailsForAlert(), contextPagesCopyTimeVal + findPageWaitTimeVal, bgThreadLoadTimeVal, null, palStats, traceLists, false, false);
            }                 
        }
    }
    
    @Override
    public boolean isDeclarePageReady(DeclarativePageDefinition aDPDef, DeclarativePageInstanceContainer aDirectory, ParameterPage aParameterPage, boolean aOnlyIfAsyncPage)
    {
        // Reports whether a fresh instance exists in the directory or, failing that, in the async
        // result cache, using the current thread. Without a thread, requestor, definition or
        // directory it returns false. The checks allow reloading, so a stale page may be removed
        // from the thread along the way.
        PRThread thread = ThreadContainer.get();
        PRRequestor requestor = null;
        if(thread != null)
        {
            requestor = thread.getRequestor();
        }
        
        boolean isDPInstanceFresh = false;
        
        if (requestor != null && aDPDef != null && aDirectory != null)
        {
            DeclarativePageInstance dpi = aDirectory.getDPI(aDPDef, aDPDef.getPageName(), aParameterPage);
            isDPInstanceFresh = isDPInstanceFreshInCache(aDPDef, thread, dpi);
            if (!isDPInstanceFresh)
            {
                dpi = getDPInstanceFromAsyncCache(aDPDef, aParameterPage);

                isDPInstanceFresh = isDPInstanceFreshInCache(aDPDef, thread, dpi);
            }
        }
        
        return isDPInstanceFresh;
    }

	private boolean isDPInstanceFreshInCache(DeclarativePageDefinition aDPDef, PRThread thread, DeclarativePageInstance dpi)
	{
        boolean isDPInstanceFresh = false;
		if (dpi != null)
        {
            // A null instance is not fresh; otherwise the full freshness check runs with reloading
            // allowed and not from auto-populate.
            isDPInstanceFresh = isDeclarePageFresh(dpi, thread, aDPDef.getScope(), dpi.getName(), true, aDPDef, false );
        }
		return isDPInstanceFresh;
	}

	private DeclarativePageInstance getDPInstanceFromAsyncCache(DeclarativePageDefinition aDPDef, ParameterPage aParameterPage)
	{
		DeclarativePageInstance dpi = null;
        IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
        if (asm != null)
        {
            // Reads the async result without registering, unlike getAsyncDPIIfExists, so this
            // check never waits.
            AsyncServiceInputData adpData = ADPInputData.buildUsing(aDPDef.getPageName(), aParameterPage, false);
            AsyncDeclarePageServiceResultData resultData = (AsyncDeclarePageServiceResultData) asm.getServiceExecutionResult(adpData);
            if (resultData != null && resultData.getDPI() != null)
            {
                dpi = resultData.getDPI();
            }
        }
		return dpi;
	}
    
	@Override
	public boolean isDataPageName(String aDataPageName)
	{
		// Data page names start with D_ or Declare_, and null gives false. Example: D_Customer is
		// a data page name, Customer is not.
		if(null != aDataPageName && (aDataPageName.startsWith("D_") || aDataPageName.startsWith("Declare_")))
		{
			return true;
		}
		
		return false;
	}

	private void checkForAccessControlPolicies(PRThread aThread, IAuthorization auth, StringMap aRuleKeys, ParameterPage aParamPage)
	{
		try 
		{
			// Only activity keys are checked, with ABAC enabled and a pyClassName parameter
			// present. A Read policy on that class raises a security alert naming pyPageName. Any
			// exception is logged and the rule still runs.
			String strRuleTypeClass = aRuleKeys.getString("pxObjClass");
			String strObjectTypeClass = aParamPage == null ? null : aParamPage.getString("pyClassName");
			if ("Rule-Obj-Activity".equals(strRuleTypeClass) && auth.getABACSecurityPolicyEngine().isABACEnabled() && strObjectTypeClass!=null)
			{
				boolean policyExistsForClass = auth.getABACSecurityPolicyEngine().doesPolicyExistForClassAndAction(aThread.getPublicAPI(), "Read", strObjectTypeClass);
				if (policyExistsForClass)
				{          
					oLog.alertSecurity(SecurityAlertCode.SECU0014,aParamPage.getString("pyPageName"));
				}
			}
		}
		catch (Exception ex) {
      oLog.error("Exception thrown while checking policies for node level data page " + (aParamPage == null ? null : aParamPage.getString("pyPageName")) + ":" + ex.getMessage());
		}
	}
	
	protected boolean checkFreshnessOfQueryableDataPage(ParameterPage currentParamPage, ParameterPage dpiParameterPage) 
	{
	    // A blank value on either side counts as a match. Example: caller A against an instance
	    // with A or blank gives true; caller A against instance B gives false.
	    String currentImplicitParam = "";
	    String dpiImplicitParam = "";
	    if(currentParamPage != null) {
	        currentImplicitParam = currentParamPage.getString("pyImplicitParameter");
	    }
	    if(dpiParameterPage != null) {
	        dpiImplicitParam = dpiParameterPage.getString("pyImplicitParameter");
	    }
	    return (StringUtils.isBlank(currentImplicitParam) || StringUtils.isBlank(dpiImplicitParam) || currentImplicitParam.equals(dpiImplicitParam));
	}

	protected void setParamsForQueryablePage(ParameterPage activityParamPage, ParameterPage aParameterPage) {
    // pyIsQueryable is stored as a Boolean object, and pyImplicitParameter is copied from the
    // caller so that checkFreshnessOfQueryableDataPage can compare it later.
    activityParamPage.put("pyIsQueryable", Boolean.TRUE);
    activityParamPage.putString("pyImplicitParameter", aParameterPage.getString("pyImplicitParameter"));  	    
	}
}
