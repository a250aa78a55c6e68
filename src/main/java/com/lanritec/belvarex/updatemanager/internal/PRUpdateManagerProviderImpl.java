/*
 * Acts as the update manager's subsystem provider: a factory whose overridden methods create
 * per-thread and per-requestor state objects and a resource filter, and hand out the update
 * manager API. initialize does nothing, so no setup is needed before the factory methods are used.
 */
package com.lanritec.belvarex.updatemanager.internal;

import com.lanritec.belvarex.common.SubsystemProviderImpl;
import com.lanritec.belvarex.internal.bootstrap.phase2.util.ResourceFilter;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.updatemanager.UpdateManagerAPI;
import com.lanritec.belvarex.session.external.mgmt.IPRRequestor;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.PRRequestorState;
import com.lanritec.belvarex.session.external.mgmt.PRThreadState;
import com.lanritec.belvarex.updatemanager.api.UpdateManagerAPIImpl;
import com.lanritec.belvarex.updatemanager.comparator.ResourceFilterImpl;
import com.lanritec.belvarex.updatemanager.external.PRUpdateManagerProvider;

import java.util.Map;

public class PRUpdateManagerProviderImpl extends SubsystemProviderImpl implements PRUpdateManagerProvider
{

	private static final String VERSION = ModuleVersion.register("$Id: PRUpdateManagerProviderImpl.java 51320 2013-04-09 05:38:15Z asmith $");

	public PRUpdateManagerProviderImpl() {
	}

	@Override
	public void initialize() {
	}

	@Override
	public final PRThreadState ctorPRThreadState(IPRThread aThread) {
		return new PRUpdateManagerThreadStateImpl(aThread);
	}

	@Override
	public final PRRequestorState ctorPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext) {
		return new PRUpdateManagerRequestorStateImpl(aRequestor, aPassivatedContext);
	}

	@Override
	public final UpdateManagerAPI getUpdateManagerAPI() {
		return UpdateManagerAPIImpl.getInstance();
	}

	/**
	 * Synchronized requestor state is not offered: every call throws
	 * UnsupportedOperationException, so requestor state must come from ctorPRRequestorState.
	 */
	@Override
  public PRRequestorState ctorSyncPRRequestorState(IPRRequestor aRequestor, Map aPassivatedContext)
	{
	  throw new UnsupportedOperationException("Creation of Synchronized PRUpdateManagerRequestorState is not supported for PRUpdateManagerProviderImpl SubsystemProvider");
	}

	@Override
	public ResourceFilter getResourceFilter() {
		// Each call builds a new ResourceFilterImpl; nothing is cached between calls.
		return new ResourceFilterImpl();
	}
}
