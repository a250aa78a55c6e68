/*
 * Defines the one operation through which a population job is run on a thread; both
 * implementations finish by writing the resulting status onto the job.
 */
package com.lanritec.belvarex.data.internal.colpopulate.controller;

import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

public interface IColPopulateController
{
	public static final String VERSION = ModuleVersion.register("$Id: IColPopulateController.java 10548 2011-05-06 13:28:09Z sam.taylor@corp.example $"); //$NON-NLS-1$

	public void populateData(PRThread aThread, ColPopulationJob aJob);
}
