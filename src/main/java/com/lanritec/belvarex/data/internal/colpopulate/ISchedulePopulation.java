package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;

/**
 * An interface specified for implementing logic for scheduling the Column optimization job.
 * 
 * 
 */
public interface ISchedulePopulation {
    public final static String VERSION = ModuleVersion.register("$Id: ISchedulePopulation.java 10548 2011-05-06 13:28:09Z dev.three@mail.example $"); //$NON-NLS-1$

    /**
     * Schedules the given job and returns a string result for it.
     */
    public String schedule(final ColPopulationJob aJob, final PRThread aThread);

}
