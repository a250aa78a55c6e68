/*
 * Runs a column population job directly on the calling thread, without the requestor lock the
 * embedded variant takes, and records the result on the job.
 */
package com.lanritec.belvarex.data.internal.colpopulate.controller;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.internal.colpopulate.IProcessPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.ProcessPopulationJobImpl;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public class TopLevelPropertyControllerImpl implements IColPopulateController
{
	private static final String VERSION = ModuleVersion.register("$Id: TopLevelPropertyControllerImpl.java 16561 2011-11-02 14:00:45Z JordanLee $"); //$NON-NLS-1$
	final static LogHelper oLog = new LogHelper(TopLevelPropertyControllerImpl.class);

	@Override
	public void populateData(PRThread aThread, ColPopulationJob aJob)
	{
		ColPopulationConstants.JobStatus status = null;

		try {
		    IProcessPopulationJob processPopulation = new ProcessPopulationJobImpl(aJob);
		    status = processPopulation.populate(aJob, aThread);
		}
		catch (Exception e) {
		    oLog.error("Exception in column population ", e);
		    // Any exception from building or running the population is logged and reported as
		    // INCOMPLETE instead of being passed to the caller.
		    status = ColPopulationConstants.JobStatus.INCOMPLETE;
		}

		// A null status from populate leaves the job's previous status in place, because setStatus
		// skips null.
		aJob.setStatus(status);
	}
}
