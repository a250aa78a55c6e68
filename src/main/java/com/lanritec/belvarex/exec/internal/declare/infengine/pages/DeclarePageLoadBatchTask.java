/*
 * Runs a data page's load activity on a worker thread for an asynchronous load request, then
 * reports the loaded instance to the async services manager. performTaskHook looks up the cached
 * definition under the rule name in mExecStateData. It builds the instance name, and a trace
 * display name when tracing is on, from the ADPInputData parameter page. It sets the requestor's
 * new-gen page flag for the cache key and runs the load through the declarative page directory.
 * Its finally block restores the flag and reports completion, including when no definition is
 * cached or the load throws. performMiscTasks records a usage snapshot labelled with ruleset and
 * rule name.
 */
package com.lanritec.belvarex.exec.internal.declare.infengine.pages;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.async.ADPInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceResultData;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageInstance;
import com.lanritec.belvarex.exec.external.declare.infengine.pages.DeclarativePageUtilsAPI;
import com.lanritec.belvarex.exec.internal.async.AsyncDeclarePageServiceResultData;
import com.lanritec.belvarex.exec.internal.async.AsyncServiceBatchTask;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.clipboard.PegaClipboardPage;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

/**
 * The implementation class for the ADP batch task. It runs the load activity of a declare page asynchronously
 * and reports the result to the async services manager.
 *
 */
public class DeclarePageLoadBatchTask extends AsyncServiceBatchTask
{
	private static final String VERSION = ModuleVersion.register("$Id: DeclarePageLoadBatchTask.java 191361 2016-05-06 10:11:28Z asmith $");

	// logger management
	private static final LogHelper oLog = new LogHelper(DeclarePageLoadBatchTask.class);
	/**
	 * Lifecycle events of asynchronous loads (loaded, failed, skipped) go to this named trace
	 * category, apart from the class logger.
	 */
	private static final LogHelper olifecycleLog = new LogHelper("com.lanritec.TRACE.adp_lifecycle");

	/**
	 * Only constructor.
	 * 
	 * @param aInputData
	 *            - ADPInputData having the relevant fields set.
	 * @param aExecStateData - the execution state data of rule in question being loaded.
	 * @param aThread - IPRThread.
	 */
	public DeclarePageLoadBatchTask(AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, IPRThread aThread)
	{
		super(aInputData, aExecStateData, aThread);
	}

	/**
	 * Loads the declare page named by the execution state data.
	 * 
	 * @param aThread - IPRThread.
	 * @return boolean flag indicating whether the declare page load operation was successful. For errors, will return false
	 *         and the error is kept in mError.
	 */
	@Override
	public boolean performTaskHook(IPRThread aThread)
	{
		String threadName;
		String requestorId;
		// Becomes true only when runLoadActivity returns a non-null instance; it is also the
		// return value when aThread is null.
		boolean pageLoadedSuccessfully = false;
		IPRRequestor requestor;

		// With a null thread nothing is loaded, nothing is reported to the manager, and false is
		// returned.
		if (aThread != null)
		{
			threadName = aThread.getName();
			requestorId = aThread.getRequestor().getId();
			requestor = aThread.getRequestor();

			// A null mExecStateData takes the else branch: nothing is loaded and the manager is
			// not notified, only an info line is logged.
			if (mExecStateData != null)
			{
				DeclarativePageInstance dpi = null;
				// Read before enableNewGenPages changes it, so the finally block can put back the
				// requestor's own setting.
				boolean initialNewGenPageFlagOnRequestor = requestor.shouldCreateReduxPage();
				DeclarativePageUtilsAPI utils = (DeclarativePageUtilsAPI) aThread.getDeclarativePageUtils();
				try
				{
					// Only a definition already in the cache is used; when none is present dpi
					// stays null and the finally block reports a failed load with a null instance.
					DeclarativePageDefinitionImpl def = DeclarativePageDefinitionCacheImpl.getCache().getDefinitionIfPresent(aThread, aThread.getRequestor(), mExecStateData.getRuleName());
					if (def != null)
					{
						DeclarativePageDirectoryImpl dpDirImpl = (DeclarativePageDirectoryImpl) PREngineProvider.getExec().getDeclarativePageDirectory();

						// The display name is computed only when tracing is on for this
						// definition; otherwise null is passed to the load.
						boolean isTraceEnabled = utils.isTraceEnabled(aThread, "Data Pages",def);
						String dpDisplayName = null;

						if (isTraceEnabled)
						{
							dpDisplayName = utils.getDataPageDisplayName(def, ((ADPInputData) mInputData).getParameterPage());
						}

						// The instance name depends on the parameter page as well as the rule
						// name, so each parameter set maps to its own name.
						String dpName = utils.buildDPIName(def, mExecStateData.getRuleName(), ((ADPInputData) mInputData).getParameterPage());
						// Sets the requestor's new-gen page flag from the definition's
						// editable-page setting for this cache key; the finally block undoes it
						// whether or not the load succeeds.
						utils.enableNewGenPages(def.isNewGenEditablePage(), requestor,((ADPInputData)mInputData).getCacheKey());
						dpi = dpDirImpl.runLoadActivity(aThread, def.getScope(), mExecStateData.getRuleName(), ((ADPInputData) mInputData).getParameterPage(),
								dpName, dpDisplayName, def, null, isTraceEnabled);
						if (dpi != null) {
							((PegaClipboardPage)dpi.getPage()).setIsThisAnAsyncLoadedDeclarePage(true);
							pageLoadedSuccessfully = true;
						}
					}
				}
				catch (Throwable t)
				{
					// Catching Throwable logs any failure here, Errors included, and keeps it in
					// mError instead of letting it escape the worker; the finally block still
					// reports.
					olifecycleLog.error("Requestor:" + requestorId + ",thread:" + threadName
							+ ": Some unknown error occured while loading async declare page - " + t.getLocalizedMessage(), t);
					mError = t;
				}
				finally
				{
					// Restoring the flag comes first, so the requestor is back to its original
					// setting before completion is reported.
					utils.disableNewGenPages(initialNewGenPageFlagOnRequestor, requestor,((ADPInputData)mInputData).getCacheKey());
					// The result wraps dpi even when it is null, so a failed or skipped load is
					// still reported and anything waiting on this cache key hears back.
					AsyncServiceResultData asyncServiceResultData = new AsyncDeclarePageServiceResultData(dpi);
					PREngineProvider.getExec().getAsyncServicesManager().onServiceExecutionFinish(mInputData, asyncServiceResultData);

					String successOrFailure = pageLoadedSuccessfully ? ". DP Load Successful." : ". DP Load failed.";

					if (olifecycleLog.isInfoEnabled())
					{
						olifecycleLog.info("Requestor:" + requestorId + ",thread:" + threadName
								+ ": Asynchronously loaded a DP - " + ((ADPInputData) mInputData).getCacheKey()
								+ " in thread - " + Thread.currentThread().getName() 
								+ successOrFailure);
					}
				}
			}
			else
			{
				if (olifecycleLog.isInfoEnabled())
				{
					olifecycleLog.info("Requestor:" + requestorId + ",thread:" + threadName
							+ ": Avoided loading  DP - " + ((ADPInputData) mInputData).getCacheKey()
							+ " in thread - " + Thread.currentThread().getName() + " as it was loaded synchronously by user thread.");
				}
			}
		}

		return pageLoadedSuccessfully;
	}

	@Override
	protected void performMiscTasks(IPRThread currentThread)
	{
		// The label joins ruleset and rule name with a colon, e.g. ruleset "RS" and rule "D_X"
		// give "RS:D_X".
		String procLabel = StringUtils.concat(0, mExecStateData.getRulesetName(), ":", mExecStateData.getRuleName());
		currentThread.getRequestor().getMonRequestorState().takeUsageSnapshot("MERGED_ADP", procLabel);
	}
	
	@Override
	public boolean getStatus()
	{
		return false;
	}

	@Override
	public void setErrorStatus(boolean success, String errorMessage, Throwable errorObject)
	{
	}

	@Override
	public Throwable getErrorObject()
	{
		return null;
	}

	@Override
	public String getErrorMessage()
	{
		return null;
	}
}
