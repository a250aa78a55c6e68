/*
 * Loads data page instances, decides whether existing instances can be reused, and picks up
 * instances prepared by background loads. runLoadActivity takes the first data source whose when
 * rule passes or that has none, and builds its parameter page. It installs the new page in the
 * thread's page directory under a filtered name while runRule executes the source, then restores
 * the directory, stamps load details, runs the post activity and composes or refreshes the
 * instance. isDeclarePageFresh weighs definition identity, per-interaction refresh, timeout and a
 * when rule. getAsyncDPIIfExists polls or waits on the async services manager. For node scope,
 * runRule swaps in the authorization ruleset and role lists and restores them afterwards.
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
import java.util.Set;

/**
 * <p>
 * The singleton implementation of the DeclarativePageDirectory.
 *</p>
 *<p> This is a private class.</p>
 */
public class DeclarativePageDirectoryImpl implements DeclarativePageDirectoryInternal
{
    public static final String COPYRIGHT = "Copyright (c) 2003  Pegasystems Inc.";
    /**
     * Registers this file's id string with ModuleVersion when the class is initialized, and keeps
     * the returned value as a public constant.
     */
    public static final String VERSION = ModuleVersion
            .register("$Id: DeclarativePageDirectoryImpl.java 0 2019-10-10 14:59:01Z - $");

    /**
     * Shared logger for load, freshness and async messages; most debug and info output is guarded
     * by a level check, so the message text is only built when that level is on.
     */
    public static final LogHelper oLog = new LogHelper(DeclarativePageDirectoryImpl.class);
    /**
     * Separate logger under its own trace category. It is written alongside oLog for filter-key
     * failures, post activity runs and the steps of the async lookup in getAsyncDPIIfExists, so
     * that lifecycle can be followed on its own.
     */
    private static final LogHelper oADPLifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

    private static final ProcessingValve oPageLoadingValve = new ProcessingValve();

    // nothing to do
    private DeclarativePageDirectoryImpl()
    {
    }

    /**
     * Created eagerly during class initialization; with the constructor private, this is the only
     * instance the class creates, and since the class has no instance fields all callers share it
     * without per-call state.
     */
    private static final DeclarativePageDirectory gInstance = new DeclarativePageDirectoryImpl();

    public static final DeclarativePageDirectory getInstance()
    {
        return gInstance;
    }

    /**
     * Runs the data source of a data page definition and returns the loaded data page instance.
     *
     * @param aThread
     * @param aScope
     * @param aPageName
     * @param aParameterPage
     * @param aDPNameInDirectory
     * @param dpDisplayName
     * @param aDPDef
     * @throws PRDeclarePageInvalidAccessException
     * @return the instance
     */
    public DeclarativePageInstance runLoadActivity(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope,
            String aPageName, ParameterPage aParameterPage, String aDPNameInDirectory, String dpDisplayName,
            DeclarativePageDefinition aDPDef, DeclarativePageInstance dpi, boolean isTraceEnabled)
    {
        // Checked before anything else so that a null thread fails before the load counter is
        // incremented or the load timer is started; every later step reads the thread's PAL, page
        // directory or public API.
        if (aThread == null)
        {
            throw new InvalidParameterException("aThread", "PageDirectoryImpl", "getDeclarativePage()",
                    "cannot be null");
        }

        // When loading is disabled on this thread the method returns null instead of an instance;
        // this happens before any statistics or tracing, so a skipped load is neither counted nor
        // traced.
        if (((IPRThread) aThread).getDisableDataPageLoading())
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug(String
                        .format("Data page '%s' not loaded, as disable data page loading was set to true on thread '%s'.",
                                aPageName, aThread.getName()));
            }
            return null;
        }

        DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl) aDPDef;

        // The definition cache's hash for this thread is handed to generatePageInstance or
        // refreshInstanceOnReload together with the loaded page, so the instance carries the value
        // that was current when the load ran.
        String rsListHash = DeclarativePageDefinitionCacheImpl.getCache().getHash((IPRThread) aThread);
        if (oLog.isDebugEnabled())
        {
            oLog.debug(StringUtils.concat(0, "runLoadActivity(): ", rsListHash, " ", aPageName));
        }

        // A null definition returns null here, still before the counter and timer below are
        // touched, so only loads that have a definition are measured.
        if (aDPDef == null)
        {
            return null;
        }

        // declPage stays null until a page is acquired in the load block or in the
        // missing-parameter branch; post-processing skips load-time and source stamping while it
        // is null.
        ClipboardPage declPage = null;
        IExecutable newExecutableCreated = null;
        // dataSourceNumber ends as the 1-based position of the last source visited, which is the
        // chosen one when the loop breaks. dataSourceOfDataPage stays null if no source is chosen,
        // and populateSourceInformation then writes nothing.
        int dataSourceNumber = 0;
        DataSourceContainer dataSourceOfDataPage = null;

        IPAL pal = (IPAL) aThread.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

        ((PALCount) pal.getStatVal(psf.getDeclarativePageLoadCount())).increment();

        // The recursive timing started here must be stopped on every exit after this point; both
        // the failure path and the normal path stop it in a finally block, and logDataPageLoad
        // runs next to it.
        PALDuration loadTimer = (PALDuration) pal.getStatVal(psf.getDeclarativePageLoadTime());
        loadTimer.startRecursiveTiming();

        // True only when the auto-populate setting is on and the name begins with the Declare_Ref_
        // prefix; such loads take their keys from the executable's parameter page and are excluded
        // from the lightweight refresh later.
        boolean isDeclareRefPage =
                ClipboardSettings.gEnableAutoPopulate && aPageName.startsWith("Declare_Ref_");

        try
        {

            // getTopClass gives the definition class for single pages and old-style list
            // definitions, the fixed list class name for newer list definitions, and null for any
            // other structure code.
            String topClass = getTopClass(dPDefImpl);

            PublicAPI tools = aThread.getPublicAPI();
            // Without a public API on the thread, an executable is obtained from the session and
            // remembered, so that both the normal and the failure path pop it once loading
            // finishes.
            if (tools == null)
            {
                newExecutableCreated = PREngineProvider.getSession().getExecutableInstance((IPRThread) aThread);
            }

            //Trace data page loading start
            traceDataPage(isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, true);

            // Load failures are collected here rather than thrown, so a page is still produced and
            // generatePageInstance receives the exception to record on the new instance.
            RuntimeException loadException = null;
            ParameterPage activityParamPage = null;
            boolean shouldBeSynch;

            // Returns null when every required parameter is present; otherwise the returned text
            // names the missing ones, and the else branch further down builds a failed instance
            // without running any source or when rule.
            String missingParamsRecorded = ((DeclarativePageUtilsImpl) ((IPRThread) aThread).getDeclarativePageUtils())
                    .recordMissingRequiredParams(aPageName, aParameterPage, aDPDef);
            if (missingParamsRecorded == null)
            {

                // Sources are tried in definition order and the first match wins: a source with no
                // when rule is taken at once, and one with a when rule only if it evaluates true.
                // With three sources where the first when is false and the second has none,
                // dataSourceNumber ends at 2 and the third is never examined.
                List<DataSourceContainer> dataSourceList = dPDefImpl.getMdataSourceList();
                String activityName = null;
                String dataSourceType = null;
                for (Iterator iterator = dataSourceList.iterator(); iterator.hasNext();)
                {
                    DataSourceContainer dataSourceContainer = (DataSourceContainer) iterator.next();
                    dataSourceNumber++;
                    // Run the WHEN rule first, if there is one.
                    // Use it if the WHEN passes.
                    StringMap whenRule = dataSourceContainer.getWhenRule();
                    dataSourceType = dataSourceContainer.getDataSourceType();

                    // if DS 'when' is empty, run first available act DS, otherwise run 1st DS where WHEN is true
                    if (whenRule == null)
                    {
                        activityName = dataSourceContainer.getDataSource();
                        // Built with a null data page, so the data-page branches of
                        // populateParameterPage are bypassed; the caller's whole parameter page is
                        // merged in only when the source is configured to pass it.
                        activityParamPage = populateParameterPage(aThread,
                                dataSourceContainer.getActivityParameters(), aParameterPage, null,
                                dataSourceContainer.isPassCurrParamPageToDataSource());
                        // Copies source-specific configured keys over the defaults on the new
                        // parameter page, so values set in the data page configuration win for
                        // report definition, data transform and lookup sources.
                        setDataSourceCallerActvityParameters(dataSourceContainer.getActivityParameters(),
                                activityParamPage, dataSourceType);
                        dataSourceOfDataPage = dataSourceContainer;
                        break;
                    }
                    else
                    {
                        // The when rule gets its own parameter page, mapped from the when
                        // parameters and merged with the caller's page only when the source asks
                        // for that.
                        ParameterPage whenParamPage = populateParameterPage(aThread,
                                dataSourceContainer.getWhenParameters(), aParameterPage, null,
                                dataSourceContainer.isPassCurrParamPageToWhenRule());
                        // The when rule runs against this throwaway page rather than the page
                        // being loaded, which does not exist yet; when the definition class is
                        // blank the page gets no class at all.
                        ClipboardPage primaryPageForWhenRule = ClipboardPageFactory.acquire();
                        // Give the when rule's primary page the class of the data page.
                        String dataPageObjectClass = dPDefImpl.getClassName();
                        if (!StringUtils.isBlank(dataPageObjectClass))
                        {
                            primaryPageForWhenRule.putString("pxObjClass", dataPageObjectClass);
                        }
                        // runRule applies the loading ruleset and role lists only for node scope;
                        // with ignoreRuleNotFoundForWhen false, an indeterminate when result
                        // propagates and aborts the load through the outer catch.
                        if (runRule(aThread, aScope, whenRule, primaryPageForWhenRule, whenParamPage,
                                dPDefImpl.getLoadingRuleSetList(), dPDefImpl.getLoadingRoleList(), false))
                        {
                            activityName = dataSourceContainer.getDataSource();
                            activityParamPage = populateParameterPage(aThread,
                                    dataSourceContainer.getActivityParameters(), aParameterPage, null,
                                    dataSourceContainer.isPassCurrParamPageToDataSource());
                            setDataSourceCallerActvityParameters(dataSourceContainer.getActivityParameters(),
                                    activityParamPage, dataSourceType);
                            dataSourceOfDataPage = dataSourceContainer;
                            break;
                        }
                    }
                }

                // Labelled block so the no-source case can break out with a recorded exception and
                // still fall through to naming, parameter stamping and instance composition below.
                loadPage:
                {
                    // find structure of Declare Page Instance
                    char mode = dPDefImpl.getPageStructure();

                    // A synchronized page is chosen only for node-scope list pages loaded by
                    // pxCallRetrieveReportData, compared ignoring case; other node-scope pages get
                    // synchronized back-references, and every other scope a plain page.
                    shouldBeSynch = false;

                    boolean isNodeLevelDataPage = aScope == DeclarativePageConstantsAPI.Scope.node;

                    // Node-scope list pages loaded through pxCallRetrieveReportData use a synchronized page.
                    if (aScope == DeclarativePageConstantsAPI.Scope.node && mode == 'L'
                            && activityName != null
                            && "pxCallRetrieveReportData".equalsIgnoreCase(activityName))
                    {
                        shouldBeSynch = true;
                    }

                    if (shouldBeSynch)
                    {
                        // Synchronization is switched off while the source fills the page and
                        // switched back on in the finally block right after removeTempPage.
                        declPage = ClipboardPageFactory.acquireSynchronized();
                        ((ClipboardPageAPI) declPage).setSynchronized(false);
                    }
                    else if (isNodeLevelDataPage)
                    {
                        declPage = ClipboardPageFactory.acquireClipboardPageWithSynchronizedBackreferences();
                    }
                    else
                    {
                        declPage = ClipboardPageFactory.acquire();
                    }

                    // Class and name are set before the page is installed in the thread, so the
                    // source activity works on a page of the top class.
                    declPage.putString("pxObjClass", topClass);
                    ((ClipboardPageAPI) declPage).setName(aPageName);

                    //when no ds's configured and when false
                    if (!aDPDef.isDataSet() && (activityName == null || activityName.length() == 0))
                    {
                        loadException = new PRRuntimeException("Unable to load declare page " + aPageName
                                + ". None of the when condition evaluates to true");
                        break loadPage;
                    }

                    // Keys that identify the source activity by name in the top class; the same
                    // map is printed in the error message when a failure carries no message text.
                    HashStringMap activityKeys = new HashStringMap();
                    activityKeys.put("pyClassName", topClass);
                    activityKeys.put("pyActivityName", activityName);
                    activityKeys.put("pxObjClass", "Rule-Obj-Activity");

                    // set parameter page properties
                    if (activityParamPage.getString("pyClassName") == null)
                    {
                        activityParamPage.putString("pyClassName", dPDefImpl.getClassName());
                    }
                    // Lookup sources do not receive pyPageName; every other source type gets the
                    // data page name.
                    if (!("ObjOpen".equals(dataSourceType)))
                    {
                        activityParamPage.putString("pyPageName", aPageName);
                    }
                    // Query sources also copy the query inputs and info from the caller's
                    // parameter page and record pySourceType, which runRule reads to hand the load
                    // to QueryDataSourceRunner instead of running an activity.
                    if ("Query".equals(dataSourceType))
                    {
                        activityParamPage.putString("pyQueryInputs",
                                aParameterPage.getString("pyQueryInputs"));
                        activityParamPage.putString("pyQueryInfo",
                                aParameterPage.getString("pyQueryInfo"));
                        activityParamPage.putString("pySourceType", dataSourceType);
                        activityParamPage.putString("pyClassName", aDPDef.getClassName());

                    }
                    // Any structure code other than 'S' is reported as list.
                    activityParamPage.putString("pyPageStructure",
                            dPDefImpl.getPageStructure() == 'S' ? "page" : "list");

                    activityParamPage.putString("pyDefinitionKey", aDPDef.getKey());
                    activityParamPage.putString("pyRuleSet",
                            dPDefImpl.getRuleset().getName());

                    // if this request came from declareref, we may be able to generate the cond.
                    if (isDeclareRefPage)
                    {
                        // fetch the parameter page from the executable
                        PublicAPI api = aThread.getPublicAPI();
                        // Each of the three missing prerequisites (public API, parameter page, key
                        // map) throws PRDeclarePageInvalidAccessException; the throw passes
                        // through the outer catch, which still runs post-processing and stops the
                        // timer before rethrowing.
                        if (api == null)
                        {
                            throw new PRDeclarePageInvalidAccessException(
                                    "Cannot manually reference declarative page " + aPageName
                                            + "; no executable context found.");
                        }
                        ParameterPage pp = api.getParameterPage();
                        if (pp == null)
                        {
                            throw new PRDeclarePageInvalidAccessException(
                                    "Cannot manually reference declarative page " + aPageName
                                            + "; no parameter page found.");
                        }

                        // extract the keys out and set up the keypage or condition
                        ClipboardPageAPI keyPage = (ClipboardPageAPI) declPage.getPage("pxKeyPage");
                        // The key map is read from the executable's parameter page, not from
                        // aParameterPage, and its pxObjClass entry sets the key page's class.
                        StringMap keys = (StringMap) pp.getObject("pzDeclareKeyParams");
                        if (keys == null)
                        {
                            throw new PRDeclarePageInvalidAccessException(
                                    "Cannot manually reference declarative page " + aPageName
                                            + "; no key parameters found.");
                        }
                        keyPage.putString("pxObjClass", keys.getString("pxObjClass"));

                        // if the target page is a list, just add a filter field
                        if (pp.getAsBoolean("pzReferenceIsList"))
                        {
                            // For list targets the class entry is removed from the map itself, and
                            // each remaining key becomes one condition row: the append form opens
                            // a new row and the last form fills it. Keys {pxObjClass: X, Id: 7}
                            // give one row with field Id, value 7 and operator '='.
                            keys.remove("pxObjClass");
                            // The key names are copied into a pooled array and walked by index;
                            // null slots are skipped, and the array is returned to the pool after
                            // the loop.
                            Object[] keyArray = ObjectArrayFactory.acquire(keys.size());
                            keys.keySet().toArray(keyArray);
                            for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++)
                            {
                                String key = (String) keyArray[keyIdx];
                                if (key != null)
                                {
                                    String val = keys.getString(key);
                                    declPage.putString(".pyCondition(<append>).pyConditionFieldName", key);
                                    declPage.putString(".pyCondition(<last>).pyConditionValue1", val);
                                    declPage.putString(".pyCondition(<last>).pyConditionOperation", "=");
                                }
                            }
                            ObjectArrayFactory.release(keyArray);
                        }
                        // otherwise, we are fetching a page and we need to see if keys were there
                        else
                        {
                            // Page targets copy every key, including pxObjClass, onto the key page
                            // and fail only when no non-null key name was seen, so a map holding
                            // just pxObjClass passes.
                            boolean haveAKey = false;
                            Object[] keyArray = ObjectArrayFactory.acquire(keys.size());
                            keys.keySet().toArray(keyArray);
                            for (int keyIdx = 0; keyIdx < keyArray.length; keyIdx++)
                            {
                                String key = (String) keyArray[keyIdx];
                                if (key != null)
                                {
                                    String val = keys.getString(key);
                                    keyPage.putString(key, val);
                                    haveAKey = true;
                                }
                            }
                            ObjectArrayFactory.release(keyArray);
                            if (!haveAKey)
                            {
                                throw new PRDeclarePageInvalidAccessException(
                                        "Cannot manually reference declarative page " + aPageName
                                                + "; keys not specified in parameter page");
                            }
                        }
                    }

                    // Node-scope loads run with the definition's loading ruleset and role lists;
                    // if either is missing, the definition's initialization exception becomes the
                    // load failure, and when that exception is non-null the source is not run.
                    List runningRSL = null;
                    List runningRoleList = null;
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
                        {
                            trace(aThread, declPage, aDPDef,
                                    StringUtils.concat(0, "loading in ",
                                            DeclarativePageDefinitionImpl.getScopeName(aScope), " scope"),
                                    dpDisplayName, aParameterPage);
                        }

                        // The filtered name is the key under which the page sits in the thread's
                        // directory during the run; removeTempPage restores the unfiltered name
                        // afterwards.
                        String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName);
                        try
                        {
                            // putTempPage returns whatever page already held the filtered name,
                            // and removeTempPage puts it back, so a same-named thread page
                            // survives the load.
                            existingPage = putTempPage(aThread, aParameterPage, aDPDef, declPage, filteredPageName);

                            if (aScope == DeclarativePageConstantsAPI.Scope.node)
                            {
                                // forward chain on the top of the stack
                                aThread.getInfEngUtils().forwardChain(aThread.getPublicAPI());
                            }

                            // For an activity rule runRule returns true once the activity or query
                            // finishes, so the result is ignored; failures arrive as exceptions in
                            // the catch below.
                            runRule(aThread, aScope, activityKeys, declPage, activityParamPage, runningRSL,
                                    runningRoleList, false);
                        }
                        catch (Throwable ex)
                        {
                            // Any Throwable from the run becomes a recorded load failure instead
                            // of propagating. The message prefers the cause's text: a cause
                            // message 'timeout' gives 'Error loading D_X , Reason : timeout',
                            // while a null or empty message shows the activity keys instead.
                            logNewGenPagesErrorMessage(aDPDef, declPage, ex, aThread.getRequestor());
                            StringBuffer buff = StringBufferFactory.acquire();
                            buff.append("Error loading ").append(aPageName);
                            if (ex.getMessage() != null && !ex.getMessage().equals(""))
                            {
                                buff.append(" , Reason : ").append(ex.getMessage());
                            }
                            else
                            {
                                buff.append(" using activity ").append(activityKeys);
                            }
                            loadException = new PRRuntimeException(StringBufferFactory.exchangeForString(buff));
                            if (oLog.isDebugEnabled())
                            {
                                DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread) aThread)
                                        .getDeclarativePageUtils();
                                oLog.debug(loadException.getMessage() + " Data Page Display Name :"
                                        + utils.getDataPageDisplayName(aDPDef, aParameterPage));
                            }
                        }
                        finally
                        {
                            // removeTempPage hands back the page now held under the filtered name,
                            // which replaces declPage because the source may have put a different
                            // page there; the earlier occupant of that name is restored.
                            declPage = removeTempPage(aThread, aPageName, existingPage, filteredPageName);
                            if (shouldBeSynch)
                            {
                                ((ClipboardPageAPI) declPage).setSynchronized(true);
                            }
                        }

                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("Declare Page Definition Class : " + topClass + "\tDeclare Page Class :"
                                    + declPage.getString("pxObjClass"));
                        }
                        // A node-scope list page with virtual pxResults is rejected unless the
                        // source was pxCallRetrieveReportData; this exception is thrown rather
                        // than recorded, so the outer catch runs post-processing and rethrows it.
                        if (aScope == DeclarativePageConstantsAPI.Scope.node && mode == 'L'
                                && ((ClipboardPropertyAPI) declPage.getProperty("pxResults")).isVirtualProperty())
                        {
                            // read-only list results at node scope are only allowed through pxCallRetrieveReportData
                            if (!"pxCallRetrieveReportData".equalsIgnoreCase(activityName))
                            {
                                DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread) aThread)
                                        .getDeclarativePageUtils();
                                throw new PRRuntimeException("Error loading "
                                        + utils.getDataPageDisplayName(aDPDef, aParameterPage) + " using activity "
                                        + activityKeys
                                        + ": Node-scope pages cannot contain read-only list results; for Declare Pages, modify List View or Obj-Browse to disable Read Only checkbox.");
                            }
                            else
                            {
                                // DSS to decide whether virtualized results are allowed.
                                String whenRuleName = PREngineProvider.getExec().getSystemSettings().getDynamic(
                                        "Pega-Engine",
                                        "datapages/disableVLForNodeDPWhen");

                                if (!StringUtils.isBlank(whenRuleName))
                                {
                                    // The when rule is looked up in @baseclass, receives the
                                    // definition's page name as dpName, runs at thread scope so no
                                    // ruleset swap happens, has no primary page, and treats an
                                    // indeterminate result as false.
                                    StringMap whenKeys = new HashStringMap();
                                    whenKeys.putString("pxObjClass", "Rule-Obj-When");
                                    whenKeys.putString("pyClassName", "@baseclass");
                                    whenKeys.putString("pyBlockName", whenRuleName);
                                    ParameterPage paramPage = new ParameterPage();
                                    paramPage.putString("dpName", aDPDef.getPageName());
                                    //run the when rule at thread scope.
                                    if (runRule(aThread, DeclarativePageConstantsAPI.Scope.thread, whenKeys, null,
                                            paramPage, null, null, true))
                                    {
                                        //Evaluated the when rule to true. Now as a fall back, 0 out the vl, so that this will not create rs mismatch issue.
                                        ClipboardProperty pxResults = ((ClipboardPageAPI) declPage)
                                                .getProperty("pxResults");
                                        ((ClipboardPageAPI) declPage).setSynchronized(false);
                                        // The virtual pxResults is removed and replaced by a copy
                                        // of itself, with synchronization turned off first; the
                                        // page stays unsynchronized afterwards.
                                        declPage.remove("pxResults");
                                        pxResults = ((ClipboardPropertyAPI) pxResults).copy();
                                        declPage.put(pxResults);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // No page has been acquired on the missing-parameter path, so a plain page of the
                // top class is created to carry the failure.
                if (declPage == null)
                {
                    declPage = ClipboardPageFactory.acquire();
                }
                declPage.putString("pxObjClass", topClass);
                loadException = new PRRuntimeException("Unable to load data page " + aPageName
                        + ". Required parameters : " + missingParamsRecorded + " cannot be blank");
            }

            // Parameterized definitions rename the page to its directory name and stamp
            // pxDPParameters on every path, failed loads included.
            if (aDPDef.hasParameters())
            {
                ((ClipboardPageAPI) declPage).setName(aDPNameInDirectory, true);
                setpxDPParameters(aParameterPage, aDPDef, declPage);
            }

            //For list pages, keep the original class and set the class of the definition
            if (loadException == null && 'L' == dPDefImpl.getPageStructure()
                    && !"Code-Pega-List".equalsIgnoreCase(dPDefImpl.getClassName())
                    && !avoidSettingClassWhenSourceIsRDAndUseImplementationClassIsTrue(dataSourceOfDataPage,
                            declPage))
            {
                // Only successful list loads are reclassed: the page's pyObjClass is kept as
                // pyObjClassOriginal and replaced by the definition class, unless the definition
                // already uses the fixed list class or a report definition source asks for its
                // implementation class.
                declPage.putString("pyObjClassOriginal", declPage.getString("pyObjClass"));
                declPage.putString("pyObjClass", dPDefImpl.getClassName());
            }

            // An existing instance is refreshed in place only when the load succeeded; a failed
            // reload, or the absence of an instance, composes a new one that carries
            // loadException.
            if (dpi != null && loadException == null)
            {
                ((DeclarativePageInstanceImpl) dpi).refreshInstanceOnReload(declPage, rsListHash, false,
                        false, aThread);
            }
            else
            {
                // compose the instance
                dpi = dPDefImpl.generatePageInstance(aDPDef.getKey(), declPage, rsListHash, loadException);
            }

            //If there is a top level page with the same name (scratch, requestor), mark it in the status.
            if (((IPRThread) aThread).directPageExists(aPageName, aParameterPage, false))
            {
                // A same-named top-level page that is not a data page adds status code 20 with the
                // override message and, when tracing, a trace entry; the returned instance is not
                // affected.
                if (aThread.getStepStatus() != null)
                {
                    aThread.getStepStatus().add(20, "DeclarePage-OverridesExisting",
                            aPageName);
                }

                //Trace message
                if (isTraceEnabled && aThread.getPublicAPI() != null)
                {
                    trace(aThread, declPage, aDPDef, aThread.getPublicAPI().getRuleMessage(
                            StringUtils.concat(0, "DeclarePage-OverridesExisting\t", aPageName)), dpDisplayName,
                            aParameterPage);
                }
            }
        }
        catch (Throwable e)
        {
            // Failure path: the same post-processing as the normal path runs before the Throwable
            // is rethrown, and the inner finally stops the timer and logs the load even if
            // post-processing itself throws.
            try
            {
                //Post Activity
                boolean avoidReduxWithVirtualLists = !ClipboardSettings.gUseFlatProvider;
                if (declPage != null)
                {
                    // pzLoadTime uses the long date and time style of the default locale, taken
                    // from the instance's load time when an instance exists and from the current
                    // time otherwise.
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                    long dpLoadTime = dpi != null ? dpi.getLoadDateTime() : System.currentTimeMillis();
                    declPage.putString("pzLoadTime", df.format(new Date(dpLoadTime)));
                    populateSourceInformation(aThread, declPage, dataSourceOfDataPage, dataSourceNumber);
                    runPostActivity(aThread, aScope, aDPDef, declPage, aParameterPage, aPageName);
                    processFilterKeys(dPDefImpl, declPage);
                }

                // The lightweight refresh runs when old-generation pages are not required and
                // either the definition uses no-feature pages, or the setting is anything but
                // exactly 'false' and the page is read-only, the flat provider is on,
                // retrieve-by-key is off and the load is not a Declare_Ref_ page.
                String avoidNewGenPages = PREngineProvider.getExec().getSystemSettings().getDynamic(
                        "Pega-Engine",
                        "datapage/newgenpages");
                if (dpi != null && !aDPDef.useOldGenClipboardPages() && (aDPDef.useNoFeaturePages() || (!("false")
                        .equals(avoidNewGenPages) && aDPDef
                                .getType() == DeclarativePageConstantsAPI.Type.readonly && !avoidReduxWithVirtualLists
                        && !aDPDef.isRetrievePageByKeyEnabled() && !isDeclareRefPage)))
                {
                    ((DeclarativePageInstanceImpl) dpi).refreshInstanceOnReload(declPage, rsListHash, true,
                            aDPDef.useNoFeaturePages(), aThread);
                }

                //Trace end of datapage loading
                traceDataPage(isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, false);

                // Pops the executable that was created because the thread had no public API.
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

            // The original Throwable is rethrown unchanged once cleanup is done.
            throw e;

        }

        try
        {

            //Post Activity
            boolean avoidReduxWithVirtualLists = !ClipboardSettings.gUseFlatProvider;
            // Normal path: load time and source details are stamped, then the post activity runs,
            // then filter keys are applied, so the post activity sees the page before list keys
            // are set.
            if (declPage != null)
            {
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
                long dpLoadTime = dpi != null ? dpi.getLoadDateTime() : System.currentTimeMillis();
                declPage.putString("pzLoadTime", df.format(new Date(dpLoadTime)));
                populateSourceInformation(aThread, declPage, dataSourceOfDataPage, dataSourceNumber);
                runPostActivity(aThread, aScope, aDPDef, declPage, aParameterPage, aPageName);
                processFilterKeys(dPDefImpl, declPage);
            }

            // Same lightweight refresh condition as on the failure path.
            String avoidNewGenPages = PREngineProvider.getExec().getSystemSettings().getDynamic(
                    "Pega-Engine", "datapage/newgenpages");
            if (!aDPDef.useOldGenClipboardPages() && (aDPDef.useNoFeaturePages() || (!("false")
                    .equals(avoidNewGenPages) && aDPDef.getType() == DeclarativePageConstantsAPI.Type.readonly
                    && !avoidReduxWithVirtualLists && !aDPDef.isRetrievePageByKeyEnabled() && !isDeclareRefPage)))
            {
                ((DeclarativePageInstanceImpl) dpi).refreshInstanceOnReload(declPage, rsListHash, true,
                        aDPDef.useNoFeaturePages(), aThread);
            }

            //Trace end of datapage loading
            traceDataPage(isTraceEnabled, aThread, aDPDef, dpDisplayName, aParameterPage, false);

            //Pop the declptemp executable from the thread.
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

        // Returns the passed instance after an in-place refresh, or the newly composed one; the
        // early exits above return null instead.
        return dpi;
    }

    /**
     * At trace level the message is logged with a new Throwable so the call stack appears; at
     * debug level only the message is logged.
     */
    private void logDataPageLoad(String dataPageName)
    {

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
     * Returns the message it traced so tests can check it, or the empty string when tracing is
     * off. Requestors that create lightweight pages get the lightweight wording, and traceStart
     * selects the begin or end form.
     */
    @VisibleForTesting
    String traceDataPage(boolean isTraceEnabled, PRThread aThread, DeclarativePageDefinition aDPDef,
            String dpDisplayName, ParameterPage aParameterPage, boolean traceStart)
    {

        String msg = "";

        if (isTraceEnabled)
        {

            if (aThread.getRequestor().shouldCreateReduxPage())
            {
                msg = traceStart ? "Lightweight data page creation was set to true"
                        : "Lightweight data page was created";
            }
            else
            {
                msg = traceStart ? "Data Page Load Begin" : "Data Page Load End";
            }

            trace(aThread, null, aDPDef, msg, dpDisplayName, aParameterPage);

        }

        return msg;
    }

    /**
     * True only when the chosen source is a report definition, the loaded page asks for the
     * implementation class on either report path, and pyObjClass is not the empty string;
     * runLoadActivity then keeps the page's own class. The container must be non-null.
     */
    private boolean avoidSettingClassWhenSourceIsRDAndUseImplementationClassIsTrue(
            DataSourceContainer aDataSourceContainer, ClipboardPage aDeclPage)
    {
        return isDataPageSourcedFromRD(aDataSourceContainer) && isUseImplementationClassTrueForRD(aDeclPage)
                && !"".equals(aDeclPage.getString("pyObjClass"));
    }

    private boolean isDataPageSourcedFromRD(DataSourceContainer aDataSourceContainer)
    {
        return "ReportDefinition".equals(aDataSourceContainer.getDataSourceType());
    }

    /**
     * Either the UI or the content source path may carry the flag; each is read as a boolean only
     * after getIfPresent shows the property exists.
     */
    private boolean isUseImplementationClassTrueForRD(ClipboardPage aDeclPage)
    {
        String ref1 = ".pyReportDefinition.pyUI.pySource.pyUseImplementationClass";
        String ref2 = ".pyReportDefinition.pyContent.pySource.pyUseImplementationClass";

        return ((aDeclPage.getIfPresent(ref1) != null && aDeclPage.getBoolean(ref1))
                || (aDeclPage.getIfPresent(ref2) != null && aDeclPage.getBoolean(ref2)));

    }

    /**
     * Installs declPage in the thread directory under the filtered name for the length of a source
     * run. The page is renamed and detached, the name is marked non-declarative, and the page
     * already stored under that name is captured before putPage so it can be returned. Callers
     * must pair this with removeTempPage, passing that page back.
     */
    public ClipboardPage putTempPage(PRThread aThread, ParameterPage aParameterPage, DeclarativePageDefinition aDPDef,
            ClipboardPage declPage, String filteredPageName)
    {
        ((ClipboardPageAPI) declPage).setName(filteredPageName);
        ((ClipboardPageAPI) declPage).setParent(null);
        ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, false);
        ClipboardPage existingPage = ((IPRThread) aThread).getPageInThread(filteredPageName);

        if (aDPDef.hasParameters())
        {
            setpxDPParameters(aParameterPage, aDPDef, declPage);
        }

        ((ClipboardPageAPI) declPage).setInDeclarativeLoad(true);
        ((IPRThread) aThread).putPage(filteredPageName, declPage);

        return existingPage;
    }

    /**
     * Reverses putTempPage. It reads the page now under the filtered name, which may differ from
     * the one installed, restores the real name, removes it from the thread directory only and
     * detaches it. The name is marked declarative again only when nothing held it before;
     * otherwise the earlier page is put back.
     */
    public ClipboardPage removeTempPage(PRThread aThread, String aPageName, ClipboardPage existingPage,
            String filteredPageName)
    {
        ClipboardPage declPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
        ((ClipboardPageAPI) declPage).setName(aPageName);
        ((IPRThread) aThread).removeDataPageFromThreadDirOnly(filteredPageName);
        ((ClipboardPageAPI) declPage).setParent(null);
        if (existingPage == null)
        {
            ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, true);
        }

        ((ClipboardPageAPI) declPage).setInDeclarativeLoad(false);
        if (existingPage != null)
        {
            ((IPRThread) aThread).putPage(filteredPageName, existingPage);
        }
        return declPage;
    }

    /**
     * Records which source loaded the page on its pySourcePage: number, display type, identifier,
     * class and connector type. Nothing is written when the page or the chosen source is null.
     * Activity and data transform sources use the page's class; report definition and connector
     * sources read names from the source's activity parameters; other types keep their raw type
     * with null identifier and class.
     */
    private void populateSourceInformation(PRThread aThread, ClipboardPage aDeclPage,
            DataSourceContainer aDataSourceContainer, int aDataSourceNumber)
    {
        if (aDeclPage != null && aDataSourceContainer != null)
        {

            StringMap parameterMap = aDataSourceContainer.getActivityParameters();
            String dataSourceNumber = String.valueOf(aDataSourceNumber);
            String dataSourceType = aDataSourceContainer.getDataSourceType();
            String dataSourceIdentifier = null;
            String dataSourceClass = null;
            String connectorType = null;

            if ("LoadActivity".equals(dataSourceType))
            {
                dataSourceType = "Activity";
                dataSourceIdentifier = aDataSourceContainer.getDataSource();
                dataSourceClass = aDeclPage.getClassName();
            }
            else if ("DataTransform".equals(dataSourceType))
            {
                dataSourceType = "Data Transform";
                dataSourceIdentifier = (String) parameterMap.get("pyModelName");
                dataSourceClass = aDeclPage.getClassName();
            }
            else if ("ReportDefinition".equals(dataSourceType))
            {
                dataSourceType = "Report Definition";
                dataSourceIdentifier = (String) parameterMap.get("pyReportName");
                dataSourceClass = (String) parameterMap.get("pyReportClass");
            }
            else if ("ObjOpen".equals(dataSourceType))
            {
                // Lookup sources use the class label from the dictionary as identifier; it stays
                // null without a thread, dictionary or class info.
                dataSourceType = "Lookup";
                dataSourceClass = (String) parameterMap.get("pyLookupClassName");
                Dictionary dictionary = (aThread != null ? aThread.getDictionary() : null);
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
            else if ("Connector".equals(dataSourceType))
            {
                dataSourceIdentifier = (String) parameterMap.get("pyConnectorName");
                dataSourceClass = (String) parameterMap.get("pyConnectorClassName");
                String connectorList = (String) parameterMap.get("pyConnectorList");
                // The connector type is the text after the first 13 characters of the connector
                // list; a 20-character value yields its last 7 characters, and values of 13
                // characters or fewer leave the type null.
                if (!StringUtils.isBlank(connectorList) && connectorList.length() > 13)
                {
                    connectorType = connectorList.substring(13, connectorList.length());
                }
            }
            else if ("RoboticAutomation".equals(dataSourceType))
            {
                dataSourceType = "Robotic Automation";
                dataSourceIdentifier = (String) parameterMap.get("pyRACaseType");
            }

            ClipboardPage dataSourcePage = aDeclPage.getPage("pySourcePage");
            dataSourcePage.putString("pySourceNumber", dataSourceNumber);
            dataSourcePage.putString("pySourceType", dataSourceType);
            dataSourcePage.putString("pySourceIdentifier", dataSourceIdentifier);
            dataSourcePage.putString("pySourceClass", dataSourceClass);
            dataSourcePage.putString("pyConnectorType", connectorType);

        }
    }

    /**
     * Returns null for a null definition or for a structure code other than 'S' or 'L'.
     */
    private String getTopClass(DeclarativePageDefinitionImpl dPDefImpl)
    {
        String topClass = null;
        if (dPDefImpl != null)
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

    //set the paramters to pxDPParameters on data page.
    private void setpxDPParameters(ParameterPage aParameterPage, DeclarativePageDefinition aDPDef,
            ClipboardPage declPage)
    {
        // Each parameter declared by the definition is written as a string on pxDPParameters after
        // conversion by getClipboardPropertyCompatibleParameterValue, so a missing or unsupported
        // value appears as the '(null/empty)' placeholder instead of being left out.
        ClipboardPageAPI pxDPParams = (ClipboardPageAPI) declPage.getProperty("pxDPParameters")
                .getPageValue();
        String paramValue = null;
        List dpDefParams = aDPDef.getParameters();
        for (Object objParam : dpDefParams)
        {
            paramValue = getClipboardPropertyCompatibleParameterValue((String) objParam, aParameterPage);
            pxDPParams.putStringOverride((String) objParam, paramValue, false, false, false, true, true);
        }
    }

    // Sets the filter keys of the definition on the results of a read-only list page retrieved by key.
    private void processFilterKeys(DeclarativePageDefinitionImpl dPDefImpl, ClipboardPage declPage)
    {
        // Applies only to list definitions with retrieve-by-key enabled, and then only to
        // read-only pages that have pxResults; a failure is logged to both loggers and added as a
        // page message instead of failing the load.
        if ('L' == dPDefImpl.getPageStructure()
                && dPDefImpl.isRetrievePageByKeyEnabled())
        {
            ClipboardProperty pxResultsProp = declPage.getIfPresent("pxResults");
            if (pxResultsProp != null
                    && dPDefImpl.getType() == DeclarativePageConstantsAPI.Type.readonly)
            {
                try
                {
                    ((ClipboardPropertyAPI) pxResultsProp).setListKeys(dPDefImpl.getKeysToFilterList(),
                            dPDefImpl.isDefAsAllowDuplicates());
                }
                catch (Exception e)
                {
                    oLog.error(
                            "Error occurred while processing filter keys for data page " + declPage.getName(),
                            e);
                    oADPLifecycleLog.error(
                            "Error occurred while processing filter keys for data page " + declPage.getName(),
                            e);
                    declPage.addMessage(
                            "Error occurred while processing filter keys for data page, Reason : "
                                    + e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the definition's post activity against the loaded page and does nothing when its name
     * is the empty string. Single pages use the page's own class, list pages the fixed list class.
     * The page is installed under the filtered name as in putTempPage, and any failure is logged
     * and added as a page message rather than thrown.
     */
    public void runPostActivity(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope,
            DeclarativePageDefinition aDPDef, ClipboardPage declPage, ParameterPage aParameterPage, String aPageName)
    {
        DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl) aDPDef;

        String postActivityName = dPDefImpl.getPostActivityName();
        if (!"".equals(postActivityName))
        {
            char mode = dPDefImpl.getPageStructure();
            String topClass = null;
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

            // Passing declPage here lets the post activity's parameter mappings read properties of
            // the page just loaded.
            ParameterPage postActivityParamPage =
                    populateParameterPage(aThread, dPDefImpl.getPostActivityParameters(), aParameterPage, declPage,
                            dPDefImpl.isPassCurrParamPageToPostActivity());

            if (oLog.isDebugEnabled())
            {
                oLog.error(String.format("Ruinng post activity '%s' for data page '%s'", postActivityName,
                        aDPDef.getPageName()));
            }

            if (oADPLifecycleLog.isDebugEnabled())
            {
                oADPLifecycleLog.error(String.format("Ruinng post activity '%s' for data page '%s'",
                        postActivityName, aDPDef.getPageName()));
            }

            // The page's current name is saved and restored with the second setName argument set
            // to true, while the temporary directory entry uses the filtered name.
            String originalName = declPage.getName();
            String filteredPageName = DeclarativePageConstantsImpl.getInstance().filterPageName(aPageName);
            ClipboardPage existingPage = null;

            try
            {
                ((ClipboardPageAPI) declPage).setName(filteredPageName);
                ((ClipboardPageAPI) declPage).setParent(null);
                ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, false);
                existingPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
                ((ClipboardPageAPI) declPage).setInDeclarativeLoad(true);
                ((IPRThread) aThread).putPage(filteredPageName, declPage);

                runRule(aThread, aScope, activityKeys, declPage, postActivityParamPage, runningRSL, runningRoleList,
                        false);
            }
            catch (Throwable e)
            {
                oLog.error("Error occurred while running the post activity for data page " + aPageName, e);
                oADPLifecycleLog.error(
                        "Error occurred while running the post activity for data page " + aPageName, e);
                logNewGenPagesErrorMessage(aDPDef, declPage, e, aThread.getRequestor());
                declPage.addMessage(
                        "Error occurred while running the post activity for data page, Reason : "
                                + e.getMessage());
            }
            finally
            {
                // Cleanup mirrors removeTempPage: the page under the filtered name is renamed
                // back, dropped from the directory and detached, and the name's earlier occupant
                // restored; the name is marked declarative only when it had no occupant.
                declPage = ((IPRThread) aThread).getPageInThread(filteredPageName);
                ((ClipboardPageAPI) declPage).setName(originalName, true);
                ((IPRThread) aThread).removeDataPageFromThreadDirOnly(filteredPageName);
                ((ClipboardPageAPI) declPage).setParent(null);
                if (existingPage == null)
                {
                    ((IPRThread) aThread).setIsDeclarativePageName(filteredPageName, true);
                }
                ((ClipboardPageAPI) declPage).setInDeclarativeLoad(false);
                if (existingPage != null)
                {
                    ((IPRThread) aThread).putPage(filteredPageName, existingPage);
                }

            }
        }
    }

    /**
     * Logs an explanatory error only when an exception exists, the requestor creates lightweight
     * pages, and the exception is one of the three unsupported-operation types. The wording points
     * to the data page itself when its definition set the lightweight flag, otherwise to the
     * calling rule.
     */
    @VisibleForTesting
    void logNewGenPagesErrorMessage(DeclarativePageDefinition aDPDef, ClipboardPage aDeclPage,
            Throwable aLoadException, PRRequestor aRequestor)
    {

        boolean isNewGenFlagSetByCurrentDataPage, isReduxException;

        if (aLoadException == null)
        {
            return;
        }

        if (!aRequestor.shouldCreateReduxPage())
        {
            return;
        }

        isNewGenFlagSetByCurrentDataPage = aDPDef.isNewGenEditablePage();

        isReduxException = (aLoadException instanceof UnsupportedClipboardOperationException
                || aLoadException instanceof StacklessUnsupportedOperationException
                || aLoadException instanceof UnsupportedFeatureException);

        if (isReduxException)
        {
            String logError;

            if (isNewGenFlagSetByCurrentDataPage)
            {
                logError =
                        "Because Lightweight clipboard mode is enabled, the data page '%s' load is having issues. Check the exception below for more information and disable Lightweight clipboard mode, if necessary";

            }
            else
            {
                logError =
                        "Because Lightweight clipboard mode is enabled, the data page '%s' load is having issues. Check the exception below for more information and disable Lightweight clipboard mode on the calling rule, if necessary" +
                                "Use the Tracer to determine the calling rule.";

            }

            oLog.error(String.format(logError, aDeclPage.getName()));
            oLog.error(StackTrace.getStackTrace(aLoadException));

        }

    }

    private void stickItToClipboard(DeclarativePageDefinition aDPDef, ClipboardPage page, PRThread aThread,
            DeclarativePageConstantsAPI.Scope aScope, boolean keepOneCopy,
            DeclarativePageInstanceContainer aDPIContainer)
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
            ((IPRRequestor) aThread.getRequestor()).putPage(page.getName(), page, true);

            ((ClipboardPageAPI) page).setParent((ClipboardObject) aThread.getRequestor());
        }
        // requestor scope
        else if (aScope == DeclarativePageConstantsAPI.Scope.requestor)
        {
            ((IPRRequestor) aThread.getRequestor()).putPage(page.getName(), page, false);
            ((ClipboardPageAPI) page).setParent((ClipboardObject) aThread.getRequestor());
        }

    }

    private void flushAllLoadOnlyDPInstances(PRThread aThread, DeclarativePageDefinition aDPDef,
            DeclarativePageConstantsAPI.Scope aScope, String aDPINameInDirToSkip,
            DeclarativePageInstanceContainer aDPIContainer)
    {

        PRRequestor requestor = aThread.getRequestor();

        if (requestor != null && aDPIContainer != null)
        {
            //Get the names of the Load Only DPIs for aDPDef, except the one to skip
            List<String> dpiNamesInDirectory = aDPIContainer.flushAllLoadOnlyDPINames(aDPDef, aDPINameInDirToSkip);

            if (dpiNamesInDirectory != null && !dpiNamesInDirectory.isEmpty())
            {
                for (String dpiNameInDir : dpiNamesInDirectory)
                {
                    ((PageDirectory) requestor).removePage(dpiNameInDir);
                }
            }
        }

        return;
    }

    /**
     * Populate paramter page using the StringMap. The parameter values are references such as
     * "Customer.Address.City", properties of the data page, quoted literals or plain values. If the
     * value has "param." at the beginning, look for such property/value pair from the parameter page.
     *
     * @param aThread
     * @param parameterMap
     * @param aParameterPage
     * @param dataPage
     * @param passCurrParamPage
     */
    private ParameterPage populateParameterPage(PRThread aThread, StringMap parameterMap,
            ParameterPage aParameterPage, ClipboardPage dataPage, boolean passCurrParamPage)
    {
        // Each mapped value is resolved by the first matching form: 'param.' prefix in any case,
        // leading dot, 'primary.' prefix, double-quoted literal, any other dotted reference, then
        // plain literal.
        ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();

        if (parameterMap != null)
        {

            Set keySet = parameterMap.keySet();
            Iterator<String> keyItr = keySet.iterator();
            while (keyItr.hasNext())
            {

                String paramName = (String) keyItr.next();
                String paramValue = parameterMap.getString(paramName);
                String paramResolvedValue = null;
                // 'param.CustomerId' reads CustomerId from the caller's parameter page after
                // dropping the six-character prefix; with no caller page it resolves to the empty
                // string rather than null, so the parameter is still set.
                if (paramValue.toLowerCase().startsWith("param."))
                {
                    // if param. used, pick up data from current parameter page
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
                    // Both the leading-dot and 'primary.' forms keep the text from the first dot,
                    // so '.Name' and 'primary.Name' both read '.Name' from the data page; an
                    // absent property yields null and the parameter is skipped.
                    int firstOccurence = paramValue.indexOf(".");
                    String propertyName = paramValue.substring(firstOccurence, paramValue.length());
                    paramResolvedValue = dataPage.getStringIfPresent(propertyName);

                }
                else if (paramValue.toLowerCase().startsWith("primary.") && dataPage != null)
                {
                    int firstOccurence = paramValue.indexOf(".");
                    String propertyName = paramValue.substring(firstOccurence, paramValue.length());
                    paramResolvedValue = dataPage.getStringIfPresent(propertyName);

                }
                else if (paramValue.length() > 0 && paramValue.charAt(0) == '\"'
                        && paramValue.charAt(paramValue.length() - 1) == '\"')
                {
                    // A value wrapped in double quotes is a literal and is unquoted, so "abc"
                    // becomes abc.
                    paramResolvedValue = StringUtils.unquote(paramValue);
                }
                else if (paramValue.contains("."))
                {
                    // Any other dotted value is a page reference: 'Customer.Address.City' finds
                    // page Customer through the public API and reads '.Address.City' from it; a
                    // missing page leaves the parameter unset.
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
                    paramResolvedValue = paramValue;
                }
                // Only non-null resolved values are stored, so an unresolved reference leaves the
                // parameter absent instead of empty.
                if (paramResolvedValue != null)
                {
                    paramPage.put(paramName, paramResolvedValue);
                }
            }
        }

        // The caller's whole page is merged last, so its entries replace mapped values of the same
        // name.
        if (passCurrParamPage && aParameterPage != null)
        {
            paramPage.putAll(aParameterPage);
        }

        return paramPage;
    }

    //if keys (pyReportName, pxObjClass, pyReportClass) are set via datapage config make sure OOB values are overwritten
    private void setDataSourceCallerActvityParameters(StringMap parameterMap, ParameterPage aParameterPage,
            String dataSourceType)
    {

        // Report definition sources copy four configured keys over defaults and always set
        // pySetOnlyPagingFields; pyRemoveRDPage is added when the setting says not to keep the
        // report definition page.
        if ("ReportDefinition".equals(dataSourceType))
        {
            List<String> keyList = new ArrayList<String>(4);
            keyList.add("pyReportName");
            keyList.add("pyReportClass");
            keyList.add("pyPageName");
            keyList.add("pyResDataTransform");
            overwriteDataSourceKeys(parameterMap, aParameterPage, keyList);

            // DSS 'addReportDefinitionToDatapage' decides whether the report definition page is kept
            if (!shouldAddReportDefinitionToDatapage())
            {
                aParameterPage.put("pyRemoveRDPage", Boolean.TRUE.toString());
            }
            aParameterPage.put("pySetOnlyPagingFields", Boolean.TRUE.toString());
        }
        else if ("DataTransform".equals(dataSourceType))
        {
            // Data transform sources copy the class and model name, and lookup sources the seven
            // keys listed below; any other source type is left untouched.
            List<String> keyList = new ArrayList<String>(2);
            keyList.add("pxObjClass");
            keyList.add("pyModelName");
            overwriteDataSourceKeys(parameterMap, aParameterPage, keyList);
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
            overwriteDataSourceKeys(parameterMap, aParameterPage, keyList);
        }

    }

    /**
     * Blank or missing settings give true; otherwise Boolean.parseBoolean decides, so 'TRUE' gives
     * true and any other text such as 'yes' gives false.
     */
    private static boolean shouldAddReportDefinitionToDatapage()
    {
        String dssName = "datapages/addReportDefinitionToDatapage";
        boolean addReportDefinitionToDatapage = true; // Since default value is true.
        String addReportDefinitionToDatapageFromDSS = PREngineProvider.getExec().getSystemSettings().getDynamic(
                "Pega-Engine", "datapages/addReportDefinitionToDatapage");
        if (!StringUtils.isBlank(addReportDefinitionToDatapageFromDSS))
        {
            try
            {
                addReportDefinitionToDatapage = Boolean.parseBoolean(addReportDefinitionToDatapageFromDSS);
            }
            catch (Exception e)
            {
                addReportDefinitionToDatapage = true; //defaulting to true
                oLog.warnForced(String.format("Invalid value '%s' provided for setting '%s'.",
                        addReportDefinitionToDatapageFromDSS,
                        "datapages/addReportDefinitionToDatapage"));
            }
        }
        //By default this should be returned as true.
        return addReportDefinitionToDatapage;
    }

    // if a value for a key of the ActivityParameters is not blank, then overwrite the existing value
    private void overwriteDataSourceKeys(StringMap aSourceParameters, ParameterPage aTargetParameters,
            List<String> aDataSourceKeyList)
    {
        // A configured value replaces the target only when the key is present in the source,
        // non-blank and different: configured 'RD1' over 'RD0' is written, while a blank
        // configured value keeps 'RD0'. The debug line appears only when a previous value existed.
        for (String key : aDataSourceKeyList)
        {
            String newValue = (String) aSourceParameters.get(key);
            Object prevValue = aTargetParameters.get(key);
            if (aSourceParameters.containsKey(key) && !StringUtils.isBlank(newValue)
                    && !newValue.equals(prevValue))
            {
                if (oLog.isDebugEnabled() && prevValue != null)
                {
                    oLog.debug("Overwriting value of '" + key + "' from '" + prevValue + "' to '" + newValue + "'");
                }
                aTargetParameters.put(key, newValue);
            }
        }
    }

    // get clipboard property compatible parameter value (String, Boolean, Integer)
    private String getClipboardPropertyCompatibleParameterValue(String key, ParameterPage aParameterPage)
    {
        // Unset, empty-string and unsupported values such as a Double all give the placeholder;
        // non-empty strings pass through, and Booleans and Integers use toString, so Integer 7
        // becomes '7'.
        String value = "(null/empty)";
        Object objValue = null;

        if (aParameterPage != null && key != null)
        {
            objValue = aParameterPage.get(key);

            if (objValue != null)
            {
                // actually we support right now String, Boolean and Integer
                if ((objValue instanceof String) && (!((String) objValue).isEmpty()))
                {
                    value = (String) objValue;
                }
                else if (objValue instanceof Boolean)
                {
                    // objValue is Boolean
                    value = ((Boolean) objValue).toString();
                }
                else if (objValue instanceof Integer)
                {
                    // objValue is Integer
                    value = ((Integer) objValue).toString();
                }
            }

        }
        return value;
    }

    //stick page referenced via 'this' temporarily until the DP has been run
    private final ClipboardObject simulateThreadPageStart(PRThread aThread, String aPageName, ClipboardPage aPage)
    {
        // The page's current parent is detached and returned so simulateThreadPageEnd can reattach
        // it; the page is then put on the thread under its data page name, flagged as loading,
        // with the name marked non-declarative. The end method removes it by object, reattaches
        // the parent and marks the name declarative again.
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

    //close out the temp 'this' initialization under a major hack
    private final void simulateThreadPageEnd(PRThread aThread, String aPageName, ClipboardPage aPage,
            ClipboardObject aOldParent)
    {
        ((IPRThread) aThread).removePage(aPage);

        ((ClipboardPageAPI) aPage).setParent(aOldParent);
        ((ClipboardPageAPI) aPage).setInDeclarativeLoad(false);

        ((IPRThread) aThread).setIsDeclarativePageName(aPageName, true);
    }

    /**
     * Runs an activity or evaluates a when rule on an executable from the session, returning true
     * after an activity, the when result for a when rule, and false for other rule classes. Node
     * scope swaps in the given ruleset and role lists and runs the access-control check first; the
     * finally block pops the executable and restores the lists even when the rule fails.
     */
    private boolean runRule(PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, StringMap aRuleKeys,
            ClipboardPage aPrimaryPage, ParameterPage aParamPage, List aRunningRuleSetList, List aRunningRoleList,
            boolean ignoreRuleNotFoundForWhen)
    {
        if (oLog.isDebugEnabled())
        {
            oLog.debug("run: " + aRuleKeys.toString());
        }

        if (aThread == null)
        {
            throw new NullPointerException("aThread is null");
        }

        // The unlocalized ruleset list is what gets restored; the localized copy only feeds the
        // debug messages.
        List origRSL = null;
        List origUnLocalizedRSL = null;
        List origRoleList = null;
        IAuthorization auth = null;

        if (aScope == DeclarativePageConstantsAPI.Scope.node)
        {

            auth = (IAuthorization) aThread.getAuthorization();

            // capture existing list
            origRSL = auth.getRuleSets().toListOfStrings();
            origUnLocalizedRSL = auth.getRuleSets().toListOfUnlocalizedStrings();

            // Roles are copied into a new list so the restore uses the values from before the
            // swap.
            origRoleList = new ArrayList(auth.getRoles());

            if (oLog.isDebugEnabled())
            {
                oLog.debug("setupContext: temporarily setting ruleset list to: " + aRunningRuleSetList
                        + " and role list to: " + aRunningRoleList);
            }

            // set list from data page definition ruleset list
            auth.alterRuleSetList(4, aRunningRuleSetList, false);

            // set role list from data page definition role list
            auth.alterRoleList(4, aRunningRoleList);

            //Access Control Security Policy Enforcement check
            checkForAccessControlPolicies(aThread, auth, aRuleKeys, aParamPage);

        }

        IExecutable executable = null;

        // run the rule on an executable associated with the thread
        try
        {

            executable = PREngineProvider.getSession().getExecutableInstance((IPRThread) aThread);
            // Query sources are recognized by pySourceType on the parameter page, so activity
            // calls need a non-null parameter page.
            if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-Activity"))
            {
                // Query data sources are run by the QueryDataSourceRunner
                if (!("Query".equals(aParamPage.getString("pySourceType"))))
                {
                    executable.doActivity(aRuleKeys, aPrimaryPage, aParamPage);
                }
                else
                {
                    QueryDataSourceRunner dsRunner = new QueryDataSourceRunner();
                    dsRunner.runQuery(aThread, aPrimaryPage, aParamPage);
                }

                return true;
            }
            else if (aRuleKeys.getString("pxObjClass").equals("Rule-Obj-When"))
            {
                // The when rule is evaluated inside its own stack frame carrying the parameter and
                // primary pages; that frame is popped in the inner finally before the executable
                // is popped in the outer one.
                PRStackFrame frame = executable.pushStackFrame(aParamPage, aPrimaryPage, true, false,
                        PRStackFrame.Type.DEFAULT, "when");
                try
                {
                    return executable.evaluateWhen(aRuleKeys);
                }
                catch (IndeterminateConditionalException e)
                {
                    // With ignoreRuleNotFoundForWhen set, an indeterminate result counts as false;
                    // otherwise it propagates to the caller.
                    if (ignoreRuleNotFoundForWhen)
                    {
                        return false;
                    }
                    throw e;
                }
                finally
                {
                    executable.popStackFrame(frame, false);
                }
            }
        }
        catch (PRRuntimeException pre)
        {
            // rethrow...
            throw pre;
        }
        finally
        {
            // Popping the executable and restoring the lists happen whether the rule returned,
            // threw PRRuntimeException or threw anything else.
            if (executable != null)
            {
                executable.pop();
            }

            // for node scope, restore the original lists
            if (aScope == DeclarativePageConstantsAPI.Scope.node)
            {
                if (oLog.isDebugEnabled())
                {
                    oLog.debug("setupContext: restoring ruleset list to: " + origRSL + " and role list to: "
                            + origRoleList);
                }

                // restore original ruleset list
                auth.alterRuleSetList(4, origUnLocalizedRSL);

                // restore original role list
                auth.alterRoleList(4, origRoleList);

            }

        } // finally

        // Reached only for rule classes other than activities and when rules.
        return false;
    }

    /**
     * Overload that traces with no status.
     */
    void trace(PRThread aThread, ClipboardPage aPage, DeclarativePageDefinition aDef, String aLabel,
            String dpDisplayName, ParameterPage parameterPage)
    {
        trace(aThread, aPage, aDef, aLabel, null, dpDisplayName, parameterPage);
    }

    /**
     * Logs a Data Pages tracer event describing the definition's key and ruleset; nothing is
     * traced when the thread has no public API.
     */
    void trace(PRThread aThread, ClipboardPage aPage, DeclarativePageDefinition aDef, String aLabel,
            String aStatus, String dpDisplayName, ParameterPage parameterPage)
    {
        DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl) aDef;

        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        if (pega != null)
        {
            //for both single and multiple data sources, traceTokens is empty.
            pega.logTraceEvent("Data Pages", "Data Pages",
                    aStatus, new RuleTraceInfo(aDef.getKey(), dpDisplayName,
                            dPDefImpl.getRuleset().getName(), dPDefImpl.getRuleset().getVersionString(), null),
                    dpDisplayName, aLabel, false, aPage, true, parameterPage, null);
        }
    }

    /**
     * Decides whether an existing instance can be reused. Disabled loading reports fresh. With
     * allowReload, the instance is first checked against the definition and dropped if older or
     * from another definition. An instance already evaluated this interaction is fresh;
     * once-per-interaction definitions are otherwise stale; otherwise timeout and a when rule
     * decide, and without allowReload a surviving instance is reported fresh.
     */
    public boolean isDeclarePageFresh(DeclarativePageInstance aOriginalDPI, PRThread aThread,
            DeclarativePageConstantsAPI.Scope aScope, String aPageName, boolean allowReload,
            DeclarativePageDefinition aDef, boolean aFromAutoPopulate)
    {
        // if we are in a major context where no more loading is allowed, declare it "fresh" to avoid exceptions
        if (((IPRThread) aThread).getDisableDataPageLoading())
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Freshness evaluation of datapage : " + aPageName
                        + "; datapage loading is disabled on this thread : " + aThread.getName());
            }
            return true;
        }

        // The passed definition is used only if it is non-null and has the requested scope;
        // otherwise it is looked up in the definition cache by page name, which may give null.
        DeclarativePageDefinitionImpl def = aDef == null || aDef.getScope() != aScope
                ? (DeclarativePageDefinitionImpl) DeclarativePageDefinitionCacheImpl.getCache()
                        .getDefinitionIfPresent(aThread, (IPRRequestor) aThread.getRequestor(), aPageName)
                : (DeclarativePageDefinitionImpl) aDef;
        String dpDisplayName = null;
        DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread) aThread).getDeclarativePageUtils();
        boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages", def);
        boolean isAutoPopulateTraceEnabled = utils.isTraceEnabled(aThread,
                "AutoPopulate Properties", def);

        //Trace all data page instances before any other trace message.
        if (aOriginalDPI != null && def != null)
        {
            // The display name is composed only when tracing, since it is used for nothing else.
            if (isTraceEnabled)
            {
                // compose label back out to trace message
                dpDisplayName = utils.getDataPageDisplayName(def,
                        utils.getDPIParameterPage(aOriginalDPI.getPage()));
            }
        }

        if (aOriginalDPI != null && isTraceEnabled)
        {
            trace(aThread, aOriginalDPI.getPage(), def, "Data page instance found", dpDisplayName,
                    utils.getDPIParameterPage(aOriginalDPI.getPage()));
        }

        // if needed, also check for forced expire of the page
        if (aOriginalDPI != null && allowReload)
        {
            // do the lightest possible check, looking for the existence and load time of the definition
            aOriginalDPI = checkFreshNessAgainstDefinition(aOriginalDPI, aThread, aScope, aPageName, def,
                    dpDisplayName, isTraceEnabled);
        }

        boolean isFresh = aOriginalDPI != null;

        if (aOriginalDPI != null)
        {
            ClipboardPage page = aOriginalDPI.getPage();
            // Once freshness has been evaluated for this name on the thread, the instance is fresh
            // without further checks; auto-populate calls trace this only when their own trace is
            // on.
            if (((IPRThread) aThread).haveAlreadyEvaluatedFreshness(aPageName))
            {

                // Don't trace autoPopulate events UNLESS the trace is actually turned on
                if (isTraceEnabled && (!aFromAutoPopulate || (aFromAutoPopulate && isAutoPopulateTraceEnabled)))
                {
                    trace(aThread, page, def, "fresh (already evaluated)", dpDisplayName,
                            utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
                return true;
            }

            // Reaching here means freshness was not yet evaluated for this name, so a
            // once-per-interaction definition treats the instance as stale.
            if (def.isRefreshOncePerInteraction())
            {
                // if we haven't gotten past the check above, we're in a new interaction
                if (isTraceEnabled)
                {
                    // compose label back out to trace message
                    trace(aThread, page, def, "Not fresh in this new interaction", "stale", dpDisplayName,
                            utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }

                // mark stale
                aOriginalDPI = null;
                isFresh = false;
            }
            else
            {
                // evaluate timeout
                if (def.useTimeout())
                {
                    // timeoutDiff is age minus timeout: with a 60000 ms timeout, an instance
                    // loaded 45000 ms ago gives -15000 and is fresh ('within timeout by 15s'), one
                    // loaded 90000 ms ago gives 30000 and is stale ('expired by 30s'). Without a
                    // timeout isFresh keeps its initial true.
                    long timeout = def.getTimeout();
                    long timeoutDiff = System.currentTimeMillis() - aOriginalDPI.getLoadDateTime() - timeout;
                    if (timeoutDiff < 0)
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("no timeout");
                        }
                        if (isTraceEnabled)
                        {
                            trace(aThread, page, def,
                                    StringUtils.concat(0, "within timeout by ",
                                            Long.toString((-timeoutDiff) / 1000), "s"),
                                    "fresh", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                        }
                        isFresh = true;
                    }
                    else
                    {
                        if (oLog.isDebugEnabled())
                        {
                            oLog.debug("timed out by " + timeoutDiff + " ms");
                        }
                        if (isTraceEnabled)
                        {
                            trace(aThread, page, def,
                                    StringUtils.concat(0, "expired by ", Long.toString(timeoutDiff / 1000), "s"),
                                    "stale", dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                        }
                        isFresh = false;
                    }
                }

                // evaluate when rule IF timeout is not already non-expired
                if (isFresh && def.useWhen())
                {
                    // The when rule is looked up in the definition's class and is skipped once the
                    // timeout has made the instance stale.
                    StringMap whenKeys = new HashStringMap();
                    whenKeys.putString("pxObjClass", "Rule-Obj-When");
                    whenKeys.putString("pyClassName", def.getClassName());
                    whenKeys.putString("pyBlockName", def.getWhen());

                    if (isTraceEnabled)
                    {
                        trace(aThread, page, def, "evaluating When", dpDisplayName,
                                utils.getDPIParameterPage(aOriginalDPI.getPage()));
                    }

                    // The page is put on the thread under its data page name so the when rule can
                    // reach it, and the finally block takes it off and reattaches its old parent
                    // even if the rule throws.
                    ClipboardObject oldParent = null;
                    try
                    {
                        // stick it to the clipboard
                        oldParent = simulateThreadPageStart(aThread, aPageName, page);

                        // evaluate
                        if (runRule(aThread, aScope, whenKeys, page, null, null, null, false))
                        {
                            if (isTraceEnabled)
                            {
                                trace(aThread, page, def, "When returned true", "fresh", dpDisplayName,
                                        utils.getDPIParameterPage(aOriginalDPI.getPage()));
                            }
                            isFresh = true;
                        }
                        else
                        {
                            if (isTraceEnabled)
                            {
                                trace(aThread, page, def, "When returned false", "stale", dpDisplayName,
                                        utils.getDPIParameterPage(aOriginalDPI.getPage()));
                            }
                            isFresh = false;
                        }
                    }
                    finally
                    {
                        // now pull it off and clean up
                        simulateThreadPageEnd(aThread, aPageName, page, oldParent);
                    }
                }

                // IF not already stale for other reasons, mark stale if do not allow reuse of what is in cache
                isFresh = isFresh || !allowReload;

                // The final verdict is traced whether it came from timeout, when rule or the
                // allowReload override.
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
                    trace(aThread, page, def, message, dpDisplayName,
                            utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }
            }

        }
        return isFresh;
    }

    /**
     * A thin wrapper to let other classes invoke the check against the definition.
     */
    public DeclarativePageInstance checkFreshnessAgainstDefinition(DeclarativePageInstance aOriginalDPI,
            PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName,
            DeclarativePageDefinition def)
    {
        // Delegates with tracing off and no display name.
        return checkFreshNessAgainstDefinition(aOriginalDPI, aThread, aScope, aPageName, def, null, false);
    }

    /**
     * Checks that the instance was loaded from the given definition and is not older than it; otherwise the
     * instance is removed and null is returned.
     */
    private DeclarativePageInstance checkFreshNessAgainstDefinition(DeclarativePageInstance aOriginalDPI,
            PRThread aThread, DeclarativePageConstantsAPI.Scope aScope, String aPageName,
            DeclarativePageDefinition def, String dpDisplayName, boolean isTraceEnabled)
    {
        // A null definition returns null after a debug message, without removing the instance.
        // With a matching definition key the instance is kept unless it was loaded before the
        // definition's forced expire time, for example load time 1000 against expire time 2000;
        // then, as for a key mismatch, its page is removed from the thread and null returned.
        if (def != null)
        {
            DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) ((IPRThread) aThread)
                    .getDeclarativePageUtils();
            // if the instance belongs to this definition, run the forced expire logic
            if (aOriginalDPI.getRDPKey() != null && aOriginalDPI.getRDPKey().equals(def.getKey()))
            {
                long instanceLoadTime = aOriginalDPI.getLoadDateTime();
                long defLoadTime = ((DeclarativePageDefinitionImpl) def).getForcedExpireDateTime();
                if (instanceLoadTime < defLoadTime)
                {
                    if (oLog.isInfoEnabled())
                    {
                        String logMessage = "Forced expire of page: " +
                                aOriginalDPI.getName() +
                                " in scope " +
                                DeclarativePageDefinitionImpl.getScopeName(aScope)
                                +
                                " for definition " +
                                ((DeclarativePageDefinitionImpl) def).getCacheKey() +
                                "; instance load time = " +
                                new Date(instanceLoadTime) +
                                ", definition load time = " +
                                new Date(defLoadTime);

                        // At trace level the message carries a new Throwable so the call stack
                        // appears in the log.
                        if (oLog.isTraceEnabled())
                        {
                            oLog.trace(logMessage, new Throwable());
                        }
                        else
                        {
                            oLog.info(logMessage);
                        }

                    }

                    // compose label and return contents of clipboard page
                    if (isTraceEnabled)
                    {
                        // compose label back out to trace message
                        trace(aThread, aOriginalDPI.getPage(), def,
                                "Data page older than definition", "stale", dpDisplayName,
                                utils.getDPIParameterPage(aOriginalDPI.getPage()));
                    }

                    // remove the page to avoid a reload of this definition in every step page
                    aThread.removeDeclarativePage(aOriginalDPI.getPage().getName());
                    return null;
                }
                else
                {
                    // above check clear, carry on
                    return aOriginalDPI;
                }
            }
            // if they were not, then this page needs to be rebuilt.
            else
            {
                if (oLog.isInfoEnabled())
                {
                    String logMessage = "Forced expire of page: " +
                            aOriginalDPI.getName() +
                            " in scope " +
                            DeclarativePageDefinitionImpl.getScopeName(aScope)
                            +
                            " for definition " +
                            ((DeclarativePageDefinitionImpl) def).getCacheKey()
                            +
                            " because a different definition was found";

                    if (oLog.isTraceEnabled())
                    {
                        oLog.trace(logMessage, new Throwable());
                    }
                    else
                    {
                        oLog.info(logMessage);
                    }

                }

                // compose label and return contents of clipboard page
                if (isTraceEnabled)
                {
                    // compose label back out to trace message
                    trace(aThread, aOriginalDPI.getPage(), def, "New definition for data page", "stale",
                            dpDisplayName, utils.getDPIParameterPage(aOriginalDPI.getPage()));
                }

                // remove the page to avoid a reload of this definition in every step page
                aThread.removeDeclarativePage(aOriginalDPI.getPage().getName());
            }
        }
        else
        {
            if (oLog.isDebugEnabled())
            {
                oLog.debug("Definition missing from cache for: " + aOriginalDPI.getDiagId());
            }
        }
        return null;
    }

    /**
     * Get a copy of async ADP page, from global cache.
     *
     * @param aPageName is the name of the data page.
     * @return the fresh data page instance loaded asynchronously, or null if the page does not exist, is not
     *         fresh or cannot be loaded
     * @param aParameterPage
     * @param dpDisplayName
     * @param traceEnabledForAsync
     *
     */
    public DeclarativePageInstance getAsyncDPIIfExists(IPRThread aThread,
            DeclarativePageDefinition def, String aPageName, ParameterPage aParameterPage, String dpDisplayName,
            boolean traceEnabledForAsync, boolean aFromAutoPopulate)
    {

        // Returns null without an async services manager, a definition or input data, and also
        // when nothing is registered for the page, when the background load has not finished, when
        // the wait is interrupted, or when the result is stale.
        IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
        if (asm == null)
        {
            return null;
        }

        if (def == null)
        {
            return null;
        }

        // The input data identifies the page by name, parameters and definition key; its cache key
        // names the entry in the global async cache.
        AsyncServiceInputData adpData =
                ADPInputData.buildUsing(aPageName, aParameterPage, def.getKey(), true, aThread);
        if (adpData == null)
        {
            return null;
        }

        DeclarativePageDefinitionImpl dPDefImpl = (DeclarativePageDefinitionImpl) def;

        PegaAPI pega = (PegaAPI) aThread.getPublicAPI();
        StringMap sm = null;
        StringMap op = null;
        DeclarativePageInstance dpi = null;

        // Check global cache first.
        String cachekey = adpData.getCacheKey();

        boolean isoLogInfoEnabled = oLog.isInfoEnabled();
        boolean isADPLifeCycleLogDebugEnabled = oADPLifecycleLog.isDebugEnabled();

        if (isADPLifeCycleLogDebugEnabled)
        {
            oADPLifecycleLog.debug("findPage(): Polling async cache for  status on data page " +
                    cachekey + ".");
        }

        // registerWithoutWait returns the entry's execution state without blocking, or null when
        // there is none.
        AsyncDeclarePageService.ADPExecutionStateData dpData =
                (AsyncDeclarePageService.ADPExecutionStateData) asm.registerWithoutWait(adpData);

        if (dpData != null)
        {
            if (isADPLifeCycleLogDebugEnabled)
            {
                oADPLifecycleLog.debug("findPage(): Found async cache entry for data page " + cachekey + ".");
            }

            IPAL pal = (IPAL) aThread.getPAL();
            PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

            //in case of already loaded....
            if (dpData.getExecutionResultData() != null)
            {

                if (isADPLifeCycleLogDebugEnabled)
                {
                    oADPLifecycleLog.debug("findPage(): data page " + cachekey +
                            " was cooked. Will evaluate if we can use it.");
                }

                ((PALCount) pal.getStatVal(psf.getADPPagesGotWithoutWaitCount())).increment();
                ((PALCount) pal.getStatVal(psf.getADPLoadsUsedCount())).increment();

                // A finished entry counts as obtained without waiting and as used; a null instance
                // in it returns null at once.
                AsyncDeclarePageServiceResultData executionResultData =
                        (AsyncDeclarePageServiceResultData) dpData.getExecutionResultData();

                dpi = executionResultData.getDPI();

                if (dpi == null)
                {
                    return null;
                }

                //We redirect the parent to the thread when we return. Since, we have copied this executionResult from
                //global cache, we want to point the parent back to null here.
                if (dpi.getPage() != null)
                {
                    ((ClipboardPageAPI) dpi.getPage()).setParent(null);
                }

                // sm holds the values shown in the tracer event and op the page name and tracer
                // key; both are built only when async tracing is on.
                if (traceEnabledForAsync)
                {
                    op = new HashStringMap();
                    op.put("ADPLoadPageName", aPageName);
                    op.put("BGTracerKey", dpDisplayName);
                    sm = new HashStringMap();
                    sm.put("Declare Page Name", aPageName);
                    sm.put("Loaded Type",
                            "Asynchronous");
                    sm.put("Wait time on background thread", "0 ms");
                    if (aParameterPage != null && !aParameterPage.isEmpty())
                    {
                        sm.putAll(aParameterPage);
                    }
                }

                // The ADP load was successful. Has the page any issues like load failure ?
                if (dpi.hasLoadProblem())
                {

                    // A load problem is reported in logs and trace, but the instance is still
                    // returned, subject to the freshness check at the end.
                    if (isoLogInfoEnabled)
                    {
                        oLog.info("Got it async loaded. Didn't wait at all. But it has load problems. DP : " +
                                aPageName);
                    }

                    if (isADPLifeCycleLogDebugEnabled)
                    {
                        oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " + cachekey +
                                " has load problem.");
                    }

                    if (traceEnabledForAsync)
                    {
                        sm.put("Error", dpi.getLoadProblem().getMessage());
                        pega.logTraceEvent("ADP Load",
                                "Load Asynchronously",
                                "BAD", new RuleTraceInfo(def.getKey(), null,
                                        dPDefImpl.getRuleset().getName(),
                                        dPDefImpl.getRuleset().getVersionString(), null),
                                dpDisplayName,
                                "Got ready Page from GlobalCache with load problems", false, null, sm, op);
                    }

                }
                // No Load problems
                else
                {

                    if (isoLogInfoEnabled)
                    {
                        oLog.info("Got it async loaded. Didn't wait at all. DP : " +
                                dpDisplayName);
                    }

                    if (isADPLifeCycleLogDebugEnabled)
                    {
                        oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " + cachekey +
                                " did not have any load problems.");
                    }

                    if (traceEnabledForAsync)
                    {
                        pega.logTraceEvent("ADP Load",
                                "Loaded Asynchronously", "GOOD",
                                new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(),
                                        dPDefImpl.getRuleset().getVersionString(), null),
                                dpDisplayName, "Page ready in GlobalCache", false, null, sm, op);
                    }

                }

                // Raises timing alerts comparing background load time with this thread's copy and
                // wait times.
                logAsyncAlerts(adpData, dpData);

            }
            //If the class is being executed now. Lets wait for sometime...
            else if (dpData.getAWaitObjectIfExecuting() != null)
            {

                //Now wait on this wait object until notified or timed out
                long waitTime = 0;

                // The status is re-read under the wait object's lock because the background load
                // may have finished between the poll and acquiring the lock; only a
                // still-executing entry is waited on.
                synchronized (dpData.getAWaitObjectIfExecuting())
                {

                    //Once we are able to get the lock, its is possible that class has completed executing.
                    //So, if the class is no more running.. we can just get the execution result from global cache
                    if (dpData.getCurrentStatus() == ExecutionState.EXECUTION_STATUS.EXECUTING)
                    {

                        PALDuration waitTimer = (PALDuration) pal.getStatVal(psf.getADPWaitTime());
                        if (waitTimer != null)
                        {
                            waitTimer.startRecursiveTiming();
                        }
                        try
                        {
                            long time = System.nanoTime();
                            if (isADPLifeCycleLogDebugEnabled)
                            {
                                oADPLifecycleLog.debug("findPage(): data page " + cachekey +
                                        " is still being \"cooked\". Will wait until it is ready.");
                            }
                            // D_LongPoll waits without a time limit; any other page waits at most
                            // 60000 ms. waitTime is in nanoseconds and divided by 1000000 for
                            // messages, so 2500000000 ns is shown as 2500 ms.
                            if ("D_LongPoll".equals(aPageName))
                            {
                                dpData.getAWaitObjectIfExecuting().wait();
                            }
                            else
                            {
                                dpData.getAWaitObjectIfExecuting().wait(60000);
                            }
                            waitTime = System.nanoTime() - time;

                        }
                        catch (InterruptedException e)
                        {
                            // An interrupted wait gives up and returns null, leaving the page to
                            // be loaded some other way.
                            if (isoLogInfoEnabled)
                            {
                                oLog.info(
                                        "Was waiting on declare page. Interrupted and hence returning null. Should we throw exception ?");
                            }
                            if (isADPLifeCycleLogDebugEnabled)
                            {
                                oADPLifecycleLog
                                        .info("findPage(): Was waiting on data page" + cachekey +
                                                ". Interrupted and hence returning null.");
                            }
                            return null;
                        }
                        finally
                        {
                            if (waitTimer != null)
                            {
                                waitTimer.stopTiming();
                            }
                        }

                    }//if ends
                }

                // The entry is polled again after the wait: null means it was removed, a result
                // means it finished, and neither means it is still running after the wait, which
                // raises the still-loading alert.
                dpData = (AsyncDeclarePageService.ADPExecutionStateData) asm.registerWithoutWait(adpData);

                //dpData will be null if the DP is completely removed, after the execution.
                //This could happen if the class is completed recently.  and its results are already
                //acted by the consumers...
                if (dpData == null)
                {
                    // With the entry gone, no instance is returned and the message tells the
                    // caller's log that loading proceeds synchronously.
                    dpi = null;
                    String message =
                            "Waited " + (waitTime / 1000000) +
                                    " ms for the page " + adpData.getCacheKey() +
                                    " to load asynchronously, but the page is now removed. " +
                                    "Proceeding to load synchronoulsy. ";

                    if (isoLogInfoEnabled)
                    {
                        oLog.info(message);
                    }

                    if (oADPLifecycleLog.isInfoEnabled())
                    {
                        oADPLifecycleLog.info("findPage(): " + message);
                    }

                    if (traceEnabledForAsync)
                    {
                        op = new HashStringMap();
                        op.put("ADPLoadPageName", aPageName);
                        op.put("BGTracerKey", dpDisplayName);
                        sm = new HashStringMap();
                        sm.put("Declare Page Name", aPageName);
                        sm.put("Loaded Type",
                                "Asynchronous");
                        sm.put("Wait time on background thread", (waitTime / 1000000) + " ms");
                        if (aParameterPage != null && !aParameterPage.isEmpty())
                        {
                            sm.putAll(aParameterPage);
                        }

                        pega.logTraceEvent("ADP Load",
                                "Load Asynchronously", "BAD",
                                new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(),
                                        dPDefImpl.getRuleset().getVersionString(), null),
                                dpDisplayName, message, false, null, sm, op);
                    }
                }
                else
                {

                    if (dpData.getExecutionResultData() != null)
                    {

                        // The instance from the finished entry is used the same way as in the
                        // no-wait case, detached from its parent and counted as used.
                        dpi = ((AsyncDeclarePageServiceResultData) dpData.getExecutionResultData()).getDPI();

                        if (dpi == null)
                        {
                            return null;
                        }

                        if (dpi.getPage() != null)
                        {
                            ((ClipboardPageAPI) dpi.getPage()).setParent(null);
                        }

                        if (traceEnabledForAsync)
                        {
                            op = new HashStringMap();
                            op.put("ADPLoadPageName", aPageName);
                            op.put("BGTracerKey", dpDisplayName);
                            sm = new HashStringMap();
                            sm.put("Declare Page Name", aPageName);
                            sm.put("Loaded Type",
                                    "Asynchronous");
                            sm.put("Wait time on background thread", (waitTime / 1000000) + " ms");
                            if (aParameterPage != null && !aParameterPage.isEmpty())
                            {
                                sm.putAll(aParameterPage);
                            }
                        }

                        if (dpi.hasLoadProblem())
                        {

                            if (isoLogInfoEnabled)
                            {
                                oLog.info("Got it async, but had to wait : " + (waitTime / 1000000) +
                                        "ms. And it has load problems. DP : " + dpDisplayName);
                            }

                            if (isADPLifeCycleLogDebugEnabled)
                            {
                                oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +
                                        cachekey + " has load problem.");
                            }

                            if (traceEnabledForAsync)
                            {
                                sm.put("Error", dpi.getLoadProblem().getMessage());
                                pega.logTraceEvent("ADP Load",
                                        "Load Asynchronously", "BAD",
                                        new RuleTraceInfo(def.getKey(), null,
                                                dPDefImpl.getRuleset().getName(),
                                                dPDefImpl.getRuleset().getVersionString(), null),
                                        dpDisplayName, "Waited on background thread", false, null, sm, op);
                            }
                        }
                        else
                        {

                            if (isoLogInfoEnabled)
                            {
                                oLog.info("Got it async, but had to wait : " + (waitTime / 1000000) +
                                        "ms. DP : " + dpDisplayName);
                            }

                            if (traceEnabledForAsync)
                            {

                                pega.logTraceEvent("ADP Load",
                                        "Loaded Asynchronously", "GOOD",
                                        new RuleTraceInfo(def.getKey(), null,
                                                dPDefImpl.getRuleset().getName(),
                                                dPDefImpl.getRuleset().getVersionString(), null),
                                        dpDisplayName, "Waited on background thread", false, null, sm, op);

                            }

                            if (isADPLifeCycleLogDebugEnabled)
                            {
                                oADPLifecycleLog.debug("findPage(): asynchronously cooked data page " +
                                        cachekey + ".");
                            }

                        } // end else

                        ((PALCount) pal.getStatVal(psf.getADPLoadsUsedCount())).increment();
                        logAsyncAlerts(adpData, dpData);

                    }
                    else
                    {

                        // show alert..
                        oLog.alert("PEGA0052",
                                "Waited " + String.format("%,d", (waitTime / 1000000)) +
                                        " ms for " + adpData.getDetailsForAlert() +
                                        " to load asynchronously, it has still not loaded. " +
                                        "Proceeding to load synchronously. ",
                                0, 60, null);

                        // The wait ended without a result, so dpi stays null and the page is
                        // loaded synchronously by the caller.
                        if (isoLogInfoEnabled)
                        {
                            oLog.info("Waited " + (waitTime / 1000000) +
                                    " msecs for the page" + adpData.getCacheKey() +
                                    " to load asynchronously, it has still not loaded. " +
                                    "Proceeding to load synchronoulsy. ");
                        }

                        if (oADPLifecycleLog.isInfoEnabled())
                        {
                            oADPLifecycleLog.info("findPage(): Waited " + (waitTime / 1000000) +
                                    " msecs for the page" + adpData.getCacheKey() +
                                    " to load asynchronously, it has still not loaded. " +
                                    "Proceeding to load synchronoulsy. ");
                        }

                        if (traceEnabledForAsync)
                        {
                            op = new HashStringMap();
                            op.put("ADPLoadPageName", aPageName);
                            op.put("BGTracerKey", dpDisplayName);
                            sm = new HashStringMap();
                            sm.put("Declare Page Name", aPageName);
                            sm.put("Loaded Type",
                                    "Asynchronous");
                            sm.put("Wait time on background thread", (waitTime / 1000000) + " ms");
                            if (aParameterPage != null && !aParameterPage.isEmpty())
                            {
                                sm.putAll(aParameterPage);
                            }

                            pega.logTraceEvent("ADP Load",
                                    "Load Asynchronously", "BAD",
                                    new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(),
                                            dPDefImpl.getRuleset().getVersionString(), null),
                                    dpDisplayName,
                                    "Waited on background thread for 60 sec but did not get the page. Loadig synchronously",
                                    false, null, sm, op);
                        }

                    }
                }

            }

            // the queue entry is not yet being executed (maybe yet to start or another queue entry failed etc.),
            // so the page will be loaded in the user thread. Raise an alert for that.
            else
            {
                // An entry that is neither finished nor executing raises an alert carrying the
                // page copy time in whole seconds, and dpi stays null so the caller loads the page
                // in its own thread.
                oLog.alert("PEGA0046",
                        "Queue entry not yet started (or a small chance it failed), Proceeding to load " +
                                adpData.getDetailsForAlert() + " in user thread",
                        (long) ((PALDuration) pal.getStatVal(psf.getADPPageCopyTime())).getTimes()
                                .getWallSeconds(),
                        0, null, dpData.getLUPalStats(), dpData.getTraceLists(), false, false);

                if (traceEnabledForAsync)
                {
                    op = new HashStringMap();
                    op.put("ADPLoadPageName", aPageName);
                    op.put("BGTracerKey", dpDisplayName);
                    sm = new HashStringMap();
                    sm.put("Declare Page Name", aPageName);
                    sm.put("Loaded Type",
                            "Synchronous");
                    if (aParameterPage != null && !aParameterPage.isEmpty())
                    {
                        sm.putAll(aParameterPage);
                    }

                    //mark in trace
                    pega.logTraceEvent("ADP Load",
                            "Loaded Synchronously", "GOOD",
                            new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(),
                                    dPDefImpl.getRuleset().getVersionString(), null),
                            dpDisplayName,
                            "Queue had not started or the page was not queued. Loading Synchronously.", false,
                            ClipboardPageFactory.acquire(), false, sm, op);
                }
            }
        }

        if (dpi != null)
        {

            // Instances of once-per-interaction definitions skip the freshness check; others go
            // through isDeclarePageFresh with reload allowed, which may also remove a stale
            // instance from the thread.
            boolean isPageFresh = ((DeclarativePageDefinitionImpl) def).isRefreshOncePerInteraction() ||
                    isDeclarePageFresh(dpi, aThread, def.getScope(), dpi.getName(), true, def,
                            aFromAutoPopulate);

            if (!isPageFresh)
            {
                if (traceEnabledForAsync)
                {
                    sm.put("Error", "Async Declare page is not fresh");
                    pega.logTraceEvent("ADP Load",
                            "Load Asynchronously", "BAD",
                            new RuleTraceInfo(def.getKey(), null, dPDefImpl.getRuleset().getName(),
                                    dPDefImpl.getRuleset().getVersionString(), null),
                            dpDisplayName, "Asynchronously loaded but not fresh", false, null, sm, op);
                }

                dpi = null;
            }
        }

        return dpi;

    }

    /**
     * Compares, in whole seconds, the background load time with the page copy time and wait time
     * of the thread in ThreadContainer. Nothing is raised when the load time truncates to 0. A 2 s
     * load with a 3 s copy raises the copy alert, plus the combined alert if any wait; a 1 s load,
     * 1 s copy and 1 s wait raise only the combined alert, because 1 is less than 2.
     */
    private void logAsyncAlerts(AsyncServiceInputData aADPInputData,
            AsyncDeclarePageService.ADPExecutionStateData adpData)
    {

        //Can decide to make this as DEBUG level, if this becomes too much debugging info to put in alerts
        //Trace the resources wasted while copying the pages and started implementing the ADPs asynchronously.

        //Multiple consumer threads may read it from global cache, but this will be a resource wastage only for the consumer
        //who has to copy over the entire page tree.

        PRThread prtRef = (PRThread) ThreadContainer.get();
        IPAL pal = (IPAL) prtRef.getPAL();
        PALStatisticFinder psf = PREngineProvider.getMon().getPALStatFinder();

        CpuTimer contextPagesCopyTime =
                ((PALDuration) pal.getStatVal(psf.getADPPageCopyTime())).getTimes();

        // Background thread's load time.
        CpuTimer bgThreadLoadTime = adpData.getLastServiceRunTime();
        // User thread's current waiting time.
        CpuTimer findPageWaitTime = ((PALDuration) pal.getStatVal(psf.getADPWaitTime())).getTimes();

        long contextPagesCopyTimeVal = (long) contextPagesCopyTime.getWallSeconds();
        long bgThreadLoadTimeVal = 0;
        if (bgThreadLoadTime != null)
        {
            bgThreadLoadTimeVal = (long) bgThreadLoadTime.getWallSeconds();
        }

        //if last thread time is not null and its execution time is taking more time than
        //copying over of the context pages.
        if (bgThreadLoadTimeVal > 0)
        {

            long findPageWaitTimeVal = 0;
            if (findPageWaitTime != null)
            {
                findPageWaitTimeVal = (long) findPageWaitTime.getWallSeconds();
            }

            List<List> traceLists = adpData.getTraceLists();
            List<HashMap<String, Number>> palStats = adpData.getLUPalStats();

            // ONLY context page copy
            if (bgThreadLoadTimeVal < contextPagesCopyTimeVal)
            {
                oLog.alert("PEGA0047",
                        "Page copy time " + contextPagesCopyTimeVal +
                                " s is more than Data Source execution time " + bgThreadLoadTimeVal + " s for " +
                                aADPInputData.getDetailsForAlert(),
                        contextPagesCopyTimeVal, bgThreadLoadTimeVal, null, palStats, traceLists, false, false);
            }
            if (findPageWaitTimeVal > 0 &&
                    bgThreadLoadTimeVal < contextPagesCopyTimeVal + findPageWaitTimeVal)
            {
                oLog.alert("PEGA0048",
                        "Page copy time and waiting time " + (contextPagesCopyTimeVal + findPageWaitTimeVal) +
                                " s is more than Data Source execution time " + bgThreadLoadTimeVal +
                                " s for " +
                                aADPInputData.getDetailsForAlert(),
                        contextPagesCopyTimeVal + findPageWaitTimeVal, bgThreadLoadTimeVal, null, palStats,
                        traceLists, false, false);
            }
        }
    }

    /**
     *
     * Checks if the declarative(data/declare) page is currently available
     * in the cache, returning false if it's not.
     * @param aDPDef Data page definition to check
     * @param aDirectory cache to check
     * @param aParameterPage parameter page used
     * @return available = true, not present = false
     */
    public boolean isDeclarePageReady(DeclarativePageDefinition aDPDef,
            DeclarativePageInstanceContainer aDirectory, ParameterPage aParameterPage, boolean aOnlyIfAsyncPage)
    {

        // Uses the thread from ThreadContainer; the result is false when there is no requestor,
        // definition or directory. The directory's instance is checked first, and the async
        // cache's finished result only when that instance is not fresh.
        PRThread thread = ThreadContainer.get();

        PRRequestor requestor = null;
        if (thread != null)
        {
            requestor = thread.getRequestor();
        }

        boolean isDPInstanceFresh = false;
        if (requestor == null || aDPDef == null || aDirectory == null)
        {
            return isDPInstanceFresh;
        }

        // Find the instance using the directory and check its freshness.
        // If it is not fresh, get it from the async cache to avoid a synchronous load of an async declare page.
        DeclarativePageInstance dpi = aDirectory.getDPI(aDPDef, aDPDef.getPageName(), aParameterPage);
        isDPInstanceFresh = isDPInstanceFreshInCache(aDPDef, thread, dpi);

        if (!isDPInstanceFresh)
        {
            dpi = getDPInstanceFromAsyncCache(aDPDef, aParameterPage);
            isDPInstanceFresh = isDPInstanceFreshInCache(aDPDef, thread, dpi);
        }

        return isDPInstanceFresh;

    }

    private boolean isDPInstanceFreshInCache(DeclarativePageDefinition aDPDef, PRThread thread,
            DeclarativePageInstance dpi)
    {
        // A null instance is not fresh; others go through isDeclarePageFresh with reload allowed
        // and not as auto-populate, which can remove a stale instance from the thread.
        boolean isDPInstanceFresh = false;
        if (dpi != null)
        {
            isDPInstanceFresh =
                    isDeclarePageFresh(dpi, thread, aDPDef.getScope(), dpi.getName(), true, aDPDef,
                            false);
        }
        return isDPInstanceFresh;
    }

    private DeclarativePageInstance getDPInstanceFromAsyncCache(DeclarativePageDefinition aDPDef,
            ParameterPage aParameterPage)
    {
        // Reads a finished async result without registering or waiting; null when there is no
        // manager, no result, or no instance in the result.
        DeclarativePageInstance dpi = null;

        IAsyncServicesManager asm = PREngineProvider.getExec().getAsyncServicesManager();
        if (asm != null)
        {
            AsyncServiceInputData adpData =
                    ADPInputData.buildUsing(aDPDef.getPageName(), aParameterPage, false);
            AsyncDeclarePageServiceResultData resultData =
                    (AsyncDeclarePageServiceResultData) asm.getServiceExecutionResult(adpData);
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
        // Case-sensitive prefix test: 'D_Customer' and 'Declare_Ref_X' count as data page names,
        // while 'd_customer' and null do not.
        if (aDataPageName != null
                && (aDataPageName.startsWith("D_") || aDataPageName.startsWith("Declare_")))
        {
            return true;
        }
        return false;
    }

    /**
     * Checks only activity rules, and only when ABAC is enabled and the parameter page names a
     * pyClassName; an existing Read policy for that class raises security alert SECU0014 naming
     * pyPageName. Any exception is logged, not thrown, so the load continues. runRule calls this
     * only for node scope, after the lists are swapped.
     */
    private void checkForAccessControlPolicies(PRThread aThread, IAuthorization auth, StringMap aRuleKeys,
            ParameterPage aParamPage)
    {
        // Checking Activity rules
        try
        {
            String strRuleTypeClass = aRuleKeys.getString("pxObjClass");
            String strObjectTypeClass = aParamPage == null ? null : (String) aParamPage.getString("pyClassName");
            if ("Rule-Obj-Activity".equals(strRuleTypeClass)
                    && auth.getABACSecurityPolicyEngine().isABACEnabled() && strObjectTypeClass != null)
            {
                boolean policyExistsForClass = auth.getABACSecurityPolicyEngine()
                        .doesPolicyExistForClassAndAction(aThread.getPublicAPI(), "Read",
                                strObjectTypeClass);
                if (policyExistsForClass)
                {
                    oLog.alertSecurity(SecurityAlertCode.SECU0014,
                            aParamPage.getString("pyPageName"));
                }
            }
        }
        catch (Exception ex)
        {
            //catch the exception, ensuring rule execution works/loads properly
            oLog.error("Exception thrown while checking policies for node level data page "
                    + (aParamPage == null ? null : aParamPage.getString("pyPageName")) + ":" + ex.getMessage());

        }
    }
}
