/*
 * Runs a column population job through the session's doWithRequestorLocked call with the "BATCH"
 * argument, then records the outcome on the job. The lambda builds a ProcessPopulationJobImpl for
 * the job, keeps the status its populate call returns, and falls back to INCOMPLETE if anything
 * throws. The status is copied onto the job only after the locked call has returned.
 */
package com.lanritec.belvarex.data.internal.colpopulate.controller;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.internal.colpopulate.IProcessPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.ProcessPopulationJobImpl;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public class EmbeddedPropertyControllerImpl implements IColPopulateController
{
	private static final String VERSION = ModuleVersion.register("$Id: EmbeddedPropertyControllerImpl.java 16561 2011-11-02 14:00:45Z JordanLee $"); //$NON-NLS-1$
	final static LogHelper oLog = new LogHelper(EmbeddedPropertyControllerImpl.class);
	/**
	 * Held as a field rather than a local because the lambda cannot assign a local variable; it
	 * starts null and is not reset between calls on the same instance.
	 */
	ColPopulationConstants.JobStatus status = null;

	@Override
	public void populateData(PRThread aThread, final ColPopulationJob aJob)
	{
		// run the population under a locked batch requestor
		PREngineProvider.getSession().doWithRequestorLocked("BATCH", -1, -1L, null, null, null, null, (aRequestor, aBase1, aBase2, aInputs, aInfo) -> {
			try {
			    IProcessPopulationJob processPopulation = new ProcessPopulationJobImpl(aJob);
			    status = processPopulation.populate(aJob, aThread);
			}
			catch (Exception e) {
			    oLog.error("Exception in column population ", e);
			    status = ColPopulationConstants.JobStatus.INCOMPLETE;
			}
			return status;
		});
		// If the lambda did not run, status still holds its earlier value, null on a fresh
		// instance, and setStatus ignores null, so the job's status stays as it was.
		aJob.setStatus(status);
	}
}
