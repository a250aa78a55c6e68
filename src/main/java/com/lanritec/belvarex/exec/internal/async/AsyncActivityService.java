package com.lanritec.belvarex.exec.internal.async;

import com.lanritec.belvarex.exec.external.async.AsyncActivityServiceInputData;
import com.lanritec.belvarex.exec.external.async.AsyncServiceInputData;
import com.lanritec.belvarex.exec.external.async.ExecutionState;
import com.lanritec.belvarex.exec.external.async.ExecutionStateData;
import com.lanritec.belvarex.exec.external.async.IAsyncServicesManager;
import com.lanritec.belvarex.exec.internal.declare.infengine.pages.AsyncActivityBatchTask;
import com.lanritec.belvarex.nonblockingui.ServiceRequest;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;

import java.util.Iterator;

/**
 * AsyncActivityService - provides queuing methods to queue an activity for background execution
 *  
 */
@SuppressWarnings("restriction")
public class AsyncActivityService extends AbstractAsyncService {
	 public static final String VERSION = ModuleVersion.register("$Id: AsyncActivityService.java 0 2019-10-10 14:58:58Z - $");    //$NON-NLS-1$
	    
	 static final LogHelper oLog = new LogHelper (AsyncActivityService.class);

	
	 
	 
	/**
	 *  specialization for activity service
	 *
	 */
	public static class AsyncActivityExecutionStateData extends ExecutionStateData {
		
		public ParameterPage mParameterPage;
		
		private ClipboardPage mRuleDefinition;
		
		
		
		/**
		 * fetches the definition of the appropriate activity
		 *  and orchestrates the initialisation of the execution state data
		 */
		@Override
		public boolean initialize(AsyncServiceInputData aInputData) {
			// execute the base class initialisation 
			boolean initializationSuccess = false;
			// invoke the methods to perform the class specific initialisation
			initializationSuccess = super.initialize(aInputData);
			// type cast the inputdata to an AsyncActivityServiceInputData 
			AsyncActivityServiceInputData actInputData = (AsyncActivityServiceInputData) aInputData;
			// finally load the definition
			if (initializationSuccess && loadDefinition(aInputData)) {
				// Only reached when both the base initialisation and the rule lookup succeeded, so
				// mRuleDefinition is set before its pyRuleSet is read below.
				setRuleName(actInputData.mActivityName);
				setRulesetName(mRuleDefinition.getString("pyRuleSet"));
				return true;
			} 	
			// A false result makes createServiceSpecificExecutionStateData return null instead of
			// a half-initialised state.
			return false;
		}
		@Override
		public boolean refresh(AsyncServiceInputData aInputData) {
			// execute the base class refresh 
			boolean initializationSuccess = false;
			// invoke the methods to perform the class specific initialisation
			initializationSuccess = super.refresh(aInputData); 
		  return initializationSuccess;		
		}
		
		/**
		 * Builds the open key from class and name, so the activity must exist under exactly
		 * mActivityClass; a DatabaseException is logged with the cache key and reported as false,
		 * leaving mRuleDefinition unset.
		 */
		private boolean loadDefinition(AsyncServiceInputData aInputData) {
			// typecast the input data
			AsyncActivityServiceInputData actInputData = (AsyncActivityServiceInputData) aInputData;
			StringMap  actParams = (StringMap) new HashStringMap();
			actParams.putString("pxObjClass", "Rule-Obj-Activity");
			actParams.putString("pyClassName", actInputData.mActivityClass);
			actParams.putString("pyActivityName", actInputData.mActivityName);
			// Load the activity by invoking open rule
			ClipboardPage actRuleDef = null;
			try {
				actRuleDef = getThread().getDatabase().open(actParams, false);
			}
			catch (DatabaseException exp) {
				oLog.error(String.format("Cannot open activity rule '%s' while queuing task with Key: '%s'", actInputData.mActivityName, aInputData.getCacheKey()), exp);
				return false;
			}
			if (actRuleDef == null) {
				return false;
			}
			// Assigned only after open returns a page without throwing; getPagesAndClassesMap and
			// logTraceEvent dereference this field and rely on initialize having succeeded.
			mRuleDefinition = actRuleDef;
			return true;
		}

		
		/**
		 * reads the pages and classes from the rule definition
		 * 
		 * @return return pages and classes map
		 */
		protected StringMap getPagesAndClassesMap() {
			// Converts each pyPagesAndClasses entry into page name to class name; a repeated page
			// name keeps the class of the later entry.
			ClipboardProperty actPAC = mRuleDefinition.getProperty(".pyPagesAndClasses") ;//$NON-NLS-1$
			StringMap pAndC = new HashStringMap();
			// iterate through the pages and class list property and save it into the string map
			Iterator  iterator = actPAC.iterator();
			while (iterator.hasNext()) {
				ClipboardProperty pacEntry = (ClipboardProperty)iterator.next();
				ClipboardPage pacPage = pacEntry.getPageValue();
				// get the name of the page and add them to the string map
				String pageName = pacPage.getString(".pyPagesAndClassesPage");
				String className = pacPage.getString(".pyPagesAndClassesClass");
				pAndC.putString(pageName, className);
			}
			return pAndC; 
		}
	

		@Override
		public IAsyncServicesManager.Services getServiceName() {
			return IAsyncServicesManager.Services.ACTIVITY_START;
		}
		

	}
	
	@Override
	public ExecutionStateData createServiceSpecificExecutionStateData(AsyncServiceInputData aInputData) {
		AsyncActivityExecutionStateData actExecStateData =  new AsyncActivityExecutionStateData();
		// Callers must handle null, which signals that the base init or the activity rule lookup
		// failed.
		if (actExecStateData.initialize(aInputData)) return actExecStateData;
		else return null;
	}
	
	@Override
	public ClipboardPage postProcess(ExecutionState aExecState, ServiceRequest serviceReq, IPRRequestor requestor) {
		// nothing to post-process for this service
		return null;
	}
	
	

	/**
	 * create the batch task instance specific to this service class
	 */
	@Override
	protected AsyncServiceBatchTask createBatchTask(AsyncServiceInputData aInputData, ExecutionStateData aExecStateData) {
		
		// The thread is cast to IPRThread, so getThread must return that type for queuing to work.
		return new AsyncActivityBatchTask (aInputData, aExecStateData, (IPRThread)getThread());
		 
		
	}
	@Override
	public String getTracerSettingName() {
		return "Asynchronous Activity";
	}

	@Override
	protected void logTraceEvent(StringMap sm, AsyncServiceInputData aInputData, ExecutionStateData aExecStateData, boolean aNewBatchTaskCreated) {
		// aInputData is cast to the activity input type and aExecStateData to the activity state,
		// so this must only be called with data created by this service.
		AsyncActivityServiceInputData actData = (AsyncActivityServiceInputData)aInputData;
		if (sm == null) sm = new HashStringMap();
		sm.put("Activity Name", actData.mActivityName); //$NON-NLS-1$
		sm.put("Loaded Type", "Asynchronous"); //$NON-NLS-1$ //$NON-NLS-2$
		// if any parameters are defined, log them
		if (actData.getParameterPage() != null && !actData.getParameterPage().isEmpty()) {
			// Parameter entries are added after the fixed keys, so a parameter named "Activity
			// Name" or "Loaded Type" overwrites them.
			sm.putAll(actData.getParameterPage());
		}
		// Add a new attribute BGTracerKey with insKey as the value
		ClipboardPage actRuleDef = ((AsyncActivityExecutionStateData)aExecStateData).mRuleDefinition;
		StringMap op = new HashStringMap();
		op.put("BGTracerKey", actRuleDef.getString("pzInsKey"));
		op.put("AsynchronousActivityQueueEvent", "true");
		// The rack key is the state's tracer key with pzDebugBGConnection appended directly, for
		// example "K1" becomes "K1pzDebugBGConnection".
		op.put("BGTracerRackKey", aExecStateData.getTracerKey()+"pzDebugBGConnection");
		String traceMessage = "Queue activity for asynchronous execution";
		// get the primary page for the asynchronous activity
		ClipboardPage tracePrimaryPage = actData.getPrimaryPage();
		String traceStatus = "GOOD";
		String traceEventName = "Queue Activity";
		String traceInsKey =  actRuleDef.getString("pzInsKey");
		String traceName  =  String.format("%s %s", actData.mActivityClass, actData.mActivityName);
		String traceRuleSetName =  actRuleDef.getString("pyRuleSet");
		String traceRuleSetVersion = actRuleDef.getString("pyRuleSetVersion");
		RuleTraceInfo traceRuleInfo = new RuleTraceInfo(traceInsKey,traceName, traceRuleSetName, traceRuleSetVersion, null);
		((PegaAPI)getTools()).logTraceEvent("Asynchronous Activity", traceEventName, traceStatus, traceRuleInfo, actRuleDef.getString("pzInsKey"), traceMessage, false, tracePrimaryPage, sm, op);
	}
	/**
	 * Returning false means every queue request goes through the full load path rather than
	 * reusing an earlier load.
	 */
	@Override
	protected boolean checkIfAlreadyLoaded(AsyncServiceInputData aInputData) {
		// activities are never treated as already loaded
		return false;
	}
	@Override
	protected void queuingEpilog(AsyncServiceInputData aInputData, ExecutionState aExecState) {
		// nothing else to do for activity service
		
	}
	@Override
	protected void queuingProlog(AsyncServiceInputData aInputData, ExecutionState aExecState) {
		// nothing to do
		
	}
	

	@Override
	public boolean onServiceMessageFromCluster(ExecutionState aExecState, AsyncServiceInputData aInputData, String aMessage) {
		// nothing to do
		return false;
	}
	public boolean trackServiceHeartbeat() {
		// not required
		return false;
	}
	@Override
	public boolean isClusterParticipant() {
		// not required
		return false;
	}

}
