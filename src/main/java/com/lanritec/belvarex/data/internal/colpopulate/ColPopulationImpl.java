/*
 * Queues and runs column population jobs for a class's instances, using a job manager that saves
 * and looks up jobs. Every public scheduling overload funnels into queuePopulation. It skips
 * classes with an external table or no stream column, drops a request when the class already has
 * an active job, and otherwise saves a NEW job and hands it to a scheduler. populateJob later
 * loads a job by id, runs it through a controller chosen by the resave-index flag and saves the
 * final state. The thread held in mThread supplies the database, authorization and node page for
 * all of this.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfo;
import com.lanritec.belvarex.data.external.sqlgeneration.FieldInfoImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.Filter;
import com.lanritec.belvarex.data.external.sqlgeneration.FilterImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClause;
import com.lanritec.belvarex.data.external.sqlgeneration.FromClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.ISQLSelectQueryCreator;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLConstants;
import com.lanritec.belvarex.data.external.sqlgeneration.SQLSelectQueryFactory;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClause;
import com.lanritec.belvarex.data.external.sqlgeneration.SelectClauseImpl;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClause;
import com.lanritec.belvarex.data.external.sqlgeneration.WhereClauseImpl;
import com.lanritec.belvarex.data.internal.colpopulate.controller.ColPopulateControllerFactory;
import com.lanritec.belvarex.data.internal.colpopulate.controller.IColPopulateController;
import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.data.internal.colpopulate.utils.ColPopulationUtils;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.priv.database.IColPopulation;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.BadInputException;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.session.external.authorization.IAuthorization;

import java.util.Date;
import java.util.List;
import java.util.Set;

public class ColPopulationImpl implements IColPopulation
{
	private static final String VERSION = ModuleVersion.register(
	"$Id: ColPopulationImpl.java 148658 2015-08-13 08:35:25Z devuser $"
	);

	static final LogHelper oLog = new LogHelper(ColPopulationImpl.class);

	private IColPopulationJobManager mJobManager = null;
	private PRThread mThread = null;
	/**
	 * Id of the most recent job that was saved and scheduled without error. It stays unchanged
	 * when a request is skipped or fails.
	 */
	private String mLastJobScheduled = null;

	/**
	 * Captures the current thread from ThreadContainer, so an instance is tied to the thread that
	 * created it.
	 */
	public ColPopulationImpl()
	{
		mThread = ThreadContainer.get();
		mJobManager = new ColPopulationJobManagerImpl();
	}

	/**
	 * Injects the job manager. This constructor does not capture a thread, so mThread stays null.
	 */
	ColPopulationImpl(IColPopulationJobManager jobManager)
	{
		mJobManager = jobManager;
	}

	/**
	 * Each scheduling overload returns true whenever queuePopulation returns normally, including
	 * when the class needs no job or a duplicate request is dropped. Failures surface only as
	 * ColumnPopulationException.
	 */
	@Override
	public boolean schedulePopulationForProperties(String aClassName, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime) throws ColumnPopulationException
	{
		queuePopulation(aClassName, null, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, null, false, null);
		return true;
	}

	@Override
	public boolean schedulePopulationForProperties(String aClassName, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime, Date aTerminationTime, List<ExposeFilter> aFilters) throws ColumnPopulationException
	{
		queuePopulation(aClassName, null, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, aTerminationTime, false, aFilters);
		return true;
	}

	@Override
	public boolean schedulePopulationForProperties(String aClassName, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime, Date aTerminationTime, List<ExposeFilter> aFilters, boolean aSkipMetaDataLogging) throws ColumnPopulationException {
		queuePopulation(aClassName, null, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, aTerminationTime, false, aFilters, aSkipMetaDataLogging);
		return true;
	}
	@Override
	public boolean schedulePopulationForProperties(String aClassName, List<String> aCloumnsToUpdate, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime) throws ColumnPopulationException
	{
		queuePopulation(aClassName, aCloumnsToUpdate, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, null, false, null);
		return true;
	}

	@Override
	public boolean schedulePopulation(String aClassName, String aAccessGroup, String aAppInsKey, Date aScheduleTime, boolean aResaveIndex) throws ColumnPopulationException
	{
		queuePopulation(aClassName, null, null, aAccessGroup, aAppInsKey, aScheduleTime, null, aResaveIndex, null);
		return true;
	}


	@Override
	public boolean schedulePopulation(String aClassName, String aAccessGroup, String aAppInsKey, Date aScheduleTime, boolean aResaveIndex, boolean skipMetadataLogging) throws ColumnPopulationException {
		queuePopulation(aClassName, null, null, aAccessGroup, aAppInsKey, aScheduleTime, null, aResaveIndex, null, skipMetadataLogging);
		return true;
	}
	/**
	 * Returns false only for a cancelled job, and then nothing is saved. A job whose total
	 * instance count is zero or less is marked complete at 100 percent without running a
	 * controller.
	 */
	@Override
	public boolean populateJob(String aJobId) throws ColumnPopulationException
	{
		ColPopulationJob aJob = mJobManager.getJobByID(aJobId, mThread);
		String nodeId = mThread.getNodePage().getString("pxSystemNodeID");
		// The processing node is recorded before the cancel check, but it is persisted only on the
		// paths that reach a save.
		aJob.setProcessingNode(nodeId);

		oLog.debug("Job details fetced from the database " + aJob.toString());

		if (ColPopulationConstants.JobStatus.CANCEL.getValue().equals(aJob.getStatus()))
		{
			return false;
		}

		if (aJob.getTotalInstances() > 0)
		{
			processJob(aJob);
		}
		else
		{
			aJob.setProgressPercent(100);   // for empty jobs, we set the progress percent to 100
			aJob.setStatus(ColPopulationConstants.JobStatus.COMPLETE);
		}

		// A ColumnPopulationException from the save or from the metadata log is only logged, so
		// the method still returns true after the job has run.
		try
		{
			mJobManager.save(aJob, mThread);
            LogOptimizationMetadata.log(aJob, mThread);
		}
		catch (ColumnPopulationException e)
		{
			oLog.error("Error in updating the Job state ", e);
		}

		return true;
	}

	/**
	 * Scheduling is allowed exactly when the job manager reports no active job for the class at
	 * the given date.
	 */
	@Override
	public boolean isSchedulingAllowedForClass(String aClassName, Date jobScheduledDate)
	{
		return !mJobManager.hasActiveJobsForClass(aClassName, jobScheduledDate, mThread);
	}

	@Override
	public boolean cancelPopulationJob(String aJobId)
	{
		return mJobManager.cancelJob(aJobId, mThread);
	}

	/**
	 * Marks the job in progress and saves it before the work starts, so the stored state shows a
	 * running job. When the job does not ask for an index resave, ColPopulationUtils decides
	 * instead. That result is stored on the job before the factory picks the controller that
	 * populates the data.
	 */
	private void processJob(ColPopulationJob aJob) throws ColumnPopulationException
	{
		aJob.setStatus(ColPopulationConstants.JobStatus.INPROGRESS);
		mJobManager.save(aJob, mThread);

		boolean resaveIndex = aJob.isResaveIndex();

		if (!resaveIndex)
		{
			resaveIndex = ColPopulationUtils.resaveIndex(aJob, mThread);
			aJob.setResaveIndex(resaveIndex);
		}

		IColPopulateController colPopCtrl = ColPopulateControllerFactory.getController(resaveIndex);
		colPopCtrl.populateData(mThread, aJob);
	}

	/**
	 * Shorter form that always passes false for skipping metadata logging.
	 */
	private void queuePopulation(String aClassName, List<String> aColumnsToUpdate, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime, Date aTerminationTime, boolean aResaveIndex, List<ExposeFilter> aFilters) throws ColumnPopulationException
	{
		queuePopulation(aClassName, aColumnsToUpdate, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, aTerminationTime, aResaveIndex, aFilters, false);
	}

	private void queuePopulation(String aClassName, List<String> aColumnsToUpdate, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime, Date aTerminationTime, boolean aResaveIndex, List<ExposeFilter> aFilters, boolean skipMetaDataLogging)
			throws ColumnPopulationException
	{
		try
		{
			// The class check comes first. A DatabaseException while reading the class definition
			// or table info becomes a ColumnPopulationException naming the class.
			EngineDatabase gDB = (EngineDatabase) mThread.getDatabase();

			ClassDefinitionImpl cd = (ClassDefinitionImpl) gDB.getClassDef(aClassName);
			TableInformation tInfo = cd.getTableInfo(gDB);   // Get External table Information
			if (tInfo.isExternal() || !tInfo.hasStream())
			{
				oLog.infoForced("Column population job for " + aClassName + " is not required as it is mapped to an external table or doesn't have stream column.");
				return;
			}

		}
		catch (DatabaseException e)
		{
			throw new ColumnPopulationException("Error while fetching table information for : " + aClassName);
		}

		// Duplicate guard: an active job for the class at the requested time means the request is
		// only logged at debug level and is not queued.
		if (mJobManager.hasActiveJobsForClass(aClassName, aScheduleTime, mThread))
		{
			oLog.debug("Population job for class " + aClassName + " is already In-Progress. This duplicate request will not be queued.");
		}
		else
		{
			ColPopulationJob job = createPopulationJob(aClassName, aColumnsToUpdate, aProperties, aAccessGroup, aAppInsKey, aScheduleTime, aTerminationTime, aResaveIndex, aFilters, skipMetaDataLogging);
			// The job is persisted before it is handed to the scheduler. A null result from
			// schedule raises a ColumnPopulationException after that save.
			mJobManager.save(job, mThread);
			oLog.debug("System-Job-PropertyOptimization instance created with JobID " + job.getJobId());

			ISchedulePopulation scheduler = new SchedulePopulationImpl();
			if (scheduler.schedule(job, mThread) == null)
			{
				throw new ColumnPopulationException("Failed to Schedule the Population for Job: " + job.getJobId());
			}

			mLastJobScheduled = job.getJobId();
		}
	}

	/**
	 * Builds a NEW job. A null access group is replaced by the current access group from the
	 * thread's authorization.
	 */
	private ColPopulationJob createPopulationJob(String aClassName, List<String> aColumnsToUpdate, Set<String> aProperties, String aAccessGroup, String aAppInsKey, Date aScheduleTime, Date aTerminationTime, boolean aResaveIndex, List<ExposeFilter> aFilters, boolean skipMetaDataLogging)
	{
		ColPopulationJob job = null;

		String accessGroup2Use = (aAccessGroup == null) ? ((IAuthorization) mThread.getAuthorization()).getCurrentAccessGroup() : aAccessGroup;
		job = new ColPopulationJob(aClassName, aColumnsToUpdate, accessGroup2Use, aAppInsKey, aProperties, aScheduleTime, mThread, skipMetaDataLogging);
		job.setResaveIndex(aResaveIndex);
		job.setStatus(ColPopulationConstants.JobStatus.NEW);
		job.setFilters(aFilters);
		job.setTerminationTime(aTerminationTime);
		return job;
	}


	/**
	 * For database types 8 and 9 the count comes from the class definition itself, and every other
	 * type runs a COUNT query. An unknown class raises BadInputException, and any exception, that
	 * one included, is logged and rethrown as PRRuntimeException.
	 */
	@Override
	public int getInstancesCount(final String aClassName)
	{
		EngineDatabase gDB = (EngineDatabase) mThread.getDatabase();
		try
		{
			ClassDefinitionImpl cd = (ClassDefinitionImpl) gDB.getClassDef(aClassName);

			if (cd == null)
			{
				throw new BadInputException("The class specified for instance count is invalid");
			}

			if ((cd.getDatabaseType() == 8) || (cd.getDatabaseType() == 9))
			{
				return cd.getInstanceCount(gDB);
			}

			return getInstanceCountForClassIgnoringTenant(cd, gDB);
		}
		catch (Exception e)
		{
			oLog.error("Exception occured in getInstances ", e);
			throw new PRRuntimeException("Exception occured in getInstances ", e);
		}

	}


	/**
	 * Builds SELECT COUNT over the class under alias pc1, with tenant qualification turned off.
	 * Classes not mapped to an external table also filter on pxObjClass equal to the quoted class
	 * name, while external ones count all rows.
	 */
	private int getInstanceCountForClassIgnoringTenant(ClassDefinitionImpl cd, EngineDatabase db) throws DatabaseException
	{
		int count = 0;

		ISQLSelectQueryCreator selectQry = (new SQLSelectQueryFactory()).createSQLSelectQuery();

		FieldInfo countField = new FieldInfoImpl(getCountSelectField(cd), "count", "pc1");
		SelectClause countClause = SelectClauseImpl.getInstance();
		countClause.addAggregateField(countField, SQLConstants.SUMMARY_FUNCTION.COUNT);
		selectQry.setSelectClause(countClause);


		if (!cd.isMappedToExternalTable())
		{
			FieldInfo objClassFilterName = new FieldInfoImpl("pxObjClass", "ObjClass", "pc1");
			FieldInfo objClassFilterValue = new FieldInfoImpl("'" + cd.getName() + "'", "ClassName", "pc1", true);
			WhereClause whereClause = WhereClauseImpl.getInstance();
			Filter objClassFilter = new FilterImpl("FA1", objClassFilterName, objClassFilterValue, SQLConstants.FILTEROPERATORS.EQUAL);
			whereClause.addFilter(objClassFilter);
			whereClause.setFilterLogic(objClassFilter.getFilterLabel());

			selectQry.setWhereClause(whereClause);
		}

		FromClause fromClause = new FromClauseImpl(SQLConstants.FROM_TYPE.CLASS, cd.getName(), "pc1");
		selectQry.setFromClause(fromClause);


		// The list page receives the query results, and each pxResults row carries a count field.
		ClipboardPage listPage = mThread.createPage("Code-Pega-List", null);

		listPage.putString("pyObjClass", cd.getName());

		selectQry.setbIsQryTenantQaulified(false);

		int numberOfResults = db.executeRDB(selectQry, listPage);
		// Results are 1-indexed and their counts are summed: two rows with counts 3 and 4 give 7.
		for (int i = 1; i <= numberOfResults; i++)
		{
			count += listPage.getInteger(".pxResults(" + i + ").count");
		}

		if (oLog.isDebugEnabled())
		{
			oLog.debug("Found " + count + " instances of class " + cd.getName());
		}

		return count;
	}


	/**
	 * External tables are counted with *, other tables by pzInsKey.
	 */
	private String getCountSelectField(ClassDefinitionImpl cd) throws DatabaseException
	{
		if (cd.isMappedToExternalTable())
		{
			return "*";
		}
		return "pzInsKey";
	}

	/**
	 * Package-private accessor for the last scheduled job id, or null if this instance has
	 * scheduled none.
	 */
	String getLastJobScheduled()
	{
		return mLastJobScheduled;
	}

}
