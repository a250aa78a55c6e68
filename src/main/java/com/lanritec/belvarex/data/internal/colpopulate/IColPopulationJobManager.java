package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;

import java.util.Date;

/**
 * Interface to manage the property optimization Job Requests DB operations. Implementations persist/update the job
 * properties/status from/to the DB. Multiple threads works on a Job instance and updates the progress of the same in the
 * Job instance the DB.
 * 
 */
public interface IColPopulationJobManager {
    public final static String VERSION = ModuleVersion.register("$Id: IColPopulationJobManager.java 148658 2015-08-13 08:35:25Z DevOne $"); //$NON-NLS-1$

    /**
     * A job with a null ID is inserted and gets a new ID; otherwise the existing job is updated
     * unless it has been cancelled.
     */
    public ColPopulationJob save(final ColPopulationJob aColPopulationJob, final PRThread aThread)
            throws ColumnPopulationException;

    public ColPopulationJob getJobByID(final String aJobId, final PRThread aThread);

    /**
     * A non-null scheduled date means the job is scheduled and is never blocked by other jobs.
     */
    public boolean hasActiveJobsForClass(final String aClassName, final Date jobScheduledDate, final PRThread aThread);

    /**
     * Returns true only when a New or In-Progress job was found and marked as cancelled.
     */
    public boolean cancelJob(final String aJobId, final PRThread aThread);
}
