package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.InvalidConfigurationException;
import com.lanritec.belvarex.pub.context.InvalidLocaleException;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.NotSupportedException;

import java.sql.SQLException;

/**
 * An interface defination contract for executing the property optimization Job
 * for the given Job request.
 * 
 * 
 */
public interface IProcessPopulationJob {
    /**
     * Implementations run the column population for a single job request and return the job's
     * final status.
     */
    public final static String VERSION = ModuleVersion.register("$Id: IProcessPopulationJob.java 69724 2013-09-24 19:19:02Z DevTwo $"); //$NON-NLS-1$

    /**
     * Method to begin population with the given aJob request.
     * 
     * @param aJob
     *            The populationJob to start querying table for instances and perform the column population.
     * @param aThread
     *            The PRThread on which the current optimization occurs.
     * @return - Status of the job
     * @throws InvalidLocaleException
     * @throws InvalidConfigurationException
     * @throws ColumnPopulationException
     * @throws InvalidStreamError
     * @throws NotSupportedException
     * @throws DatabaseException
     * @throws SQLException
     * 
     *             Processes the given Job
     */
    ColPopulationConstants.JobStatus populate(final ColPopulationJob aJob, final PRThread aThread) throws InvalidLocaleException,
            InvalidConfigurationException, ColumnPopulationException, DatabaseException, NotSupportedException,
            InvalidStreamError, SQLException;

}
