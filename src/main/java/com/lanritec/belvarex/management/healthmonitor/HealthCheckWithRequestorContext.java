/*
 * Base for health checks that must run inside an engine requestor. execute borrows a batch
 * requestor and keeps it across calls, replacing it once it is destroyed. It skips the work while
 * the node is shutting down or stopped. Otherwise it runs the subclass's task under the requestor
 * lock and lets the subclass turn the raw result into a response. A failure becomes a FAILURE
 * response and is also reported to the monitor service when one was supplied.
 */
package com.lanritec.belvarex.management.healthmonitor;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.exec.external.util.TenantIdentifier;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.session.external.PRSessionProviderForModules;
import com.lanritec.belvarex.session.external.authorization.RequestDescriptor;
import com.lanritec.belvarex.session.external.mgmt.EngineRunnable;
import com.lanritec.belvarex.session.external.mgmt.IExecutable;
import com.lanritec.belvarex.session.external.mgmt.IPRNode;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.platform.pegamanagement.healthmonitor.HealthMonitorService;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class to implement HealthCheck which needs engine context
 */
public abstract class HealthCheckWithRequestorContext implements HealthCheck {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(HealthCheckWithRequestorContext.class);
	private PRSessionProviderForModules sessionProvider ;
	private IPRRequestor mRequestor;
	protected HealthMonitorService mMonitorService;

	/**
	 * Constructor
	 */
	public HealthCheckWithRequestorContext(){
		// getName runs here before any subclass field is set, so it must not depend on those
		// fields. The check is active only when assertions are enabled.
		assert (!StringUtils.isBlank(getName()));
	}

	/**
	 * Constructor with HealthMonitorService that allows health monitoring failure with the service 
	 */
	public HealthCheckWithRequestorContext(HealthMonitorService aMonitorService){
		this();
		this.mMonitorService = aMonitorService;
	}

	/**
	 * Executes the health test
	 * @return HealthCheckResponse 
	 */
	@Override
	public final HealthCheckResponse execute() {
		// This test takes no lock; createRequestor repeats it under its lock, so concurrent
		// callers borrow only one requestor.
		if(mRequestor == null || mRequestor.isDestroyed()){ 
			createRequestor();
		}
		if( isNodeShuttingdown()){
			oLog.warn("Not excuting the Health check %s as the Node is shutting down", getName());
			// The check name is passed in as the task result, so prepareResponseResultOfTask must
			// accept a String as well as whatever the task returns.
			return prepareResponseResultOfTask(getName());
		}
		oLog.debug("Using Requestor %s for task %s" , mRequestor.getId(), getName());
		IExecutable exec = null;
		HealthCheckResponse response = null;
		try{
			EngineRunnable task = getHealthTask();
			IPRThread thread = (IPRThread)mRequestor.getOrCreateThread("STANDARD");
			// Puts the thread in ThreadContainer for the length of the task; the finally block
			// clears it so it does not outlive this call.
			ThreadContainer.put(thread);
			exec = getSessionProvider().getExecutableInstance(thread);
			Object result = getSessionProvider().doWithRequestorLocked(	mRequestor, 
					0, 
					-1L, 
					task, 
					null, 
					null, 
					null, 
					task, 
					true, 
					false, 
					TenantIdentifier.oDefaultShared);
			
			response = prepareResponseResultOfTask(result);
			oLog.debug("Response:%s" , response);
		}catch(Throwable t){
			// A failure during shutdown gets the same response as the early shutdown exit, not a
			// critical error.
			if( isNodeShuttingdown()){
				oLog.warn(String.format("Health check %s failed with error but ignoring due to node shutting down",getName()), t.getMessage());
				response = prepareResponseResultOfTask(getName());
			}else {
				oLog.error(String.format("Health check %s failed with error",getName()), t);
				if(getMonitorService()!=null)
					getMonitorService().processCriticalError(t);
				// A Throwable with no message yields an empty message, because the constructor
				// turns null into "".
				response = new HealthCheckResponse(HealthCheckResponse.Status.FAILURE, getName(), null, t.getMessage());
			}
		}finally{
			// exec is still null if getting the task or thread threw, and then there is nothing to
			// pop.
			if(exec != null){
				exec.pop();
			}
			ThreadContainer.clear();
		}
		return response;
	}

	/**
	 * Synchronized, so one instance never borrows two requestors at once. The new requestor gets a
	 * processing thread, a delete timeout of Integer.MAX_VALUE and authenticated status before it
	 * is used.
	 */
	synchronized void createRequestor() {
		if(mRequestor == null || mRequestor.isDestroyed()){ 
			oLog.debug("Creating requestor"+ mRequestor);
			mRequestor = (IPRRequestor)getSessionProvider().borrowRequestor(new RequestDescriptor(PRRequestor.RequestorType.BATCH));
			PRThread prtRef = mRequestor.getOrCreateThread("STANDARD");
			mRequestor.setProcessingThread(prtRef);
			mRequestor.setDeleteTimeout(Integer.MAX_VALUE);
			mRequestor.setPublicTermination(true);
			mRequestor.getAuthentication().setUserAuthenticated(true);
		}
		
	}

	protected abstract EngineRunnable getHealthTask();

	protected abstract HealthCheckResponse prepareResponseResultOfTask(Object aResult);

	protected PRSessionProviderForModules	getSessionProvider(){
		if( null==sessionProvider ){
			sessionProvider = PREngineProvider.getSessionForModules();
		}
		return sessionProvider;
	}

	protected HealthMonitorService getMonitorService() {
		return mMonitorService;
	}

	private boolean isNodeShuttingdown(){
		IPRNode node =	getSessionProvider().getNodeSingleton();
		// A missing node counts as shutting down, so no check runs before the node exists.
		return 	(node == null || (PegaNode.RunState.shuttingDown.equals(node.getRunState())) || 
				(PegaNode.RunState.stopped.equals(node.getRunState())));
	}
}
