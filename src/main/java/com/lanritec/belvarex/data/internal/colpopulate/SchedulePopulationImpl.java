/*
 * Schedules a column population job by building a queue item page for it and enqueuing that page
 * through the thread's queue manager. It returns the queue item ID, or null when enqueueing throws
 * a DatabaseException, which is logged rather than rethrown.
 */
package com.lanritec.belvarex.data.internal.colpopulate;

import com.lanritec.belvarex.data.internal.colpopulate.job.ColPopulationJob;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRQueueManager;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;

/**
 * Logic to schedule the execution of Column population job by enqueuing page to the agent queue
 *
 */

public class SchedulePopulationImpl implements ISchedulePopulation
	{
	private static final String VERSION = ModuleVersion
			.register("$Id: SchedulePopulationImpl.java 10548 2011-05-06 13:28:09Z devuser2@mail.example $"); //$NON-NLS-1$

	//initialize the logger
	static final LogHelper oLog = new LogHelper(SchedulePopulationImpl.class);

	/**
	 * schedule column population instance to async queue
	 * @param aJob
	 * @param aThread
	 * @return queue item id
	 */
	@Override
	public String schedule(ColPopulationJob aJob, PRThread aThread)
		{
		// A null ID means the enqueue failure has already been logged; callers must check for it.
		ClipboardPage queuePage = createQueuePage(aJob, aThread);
		String queueItemID = enqueue(queuePage, aThread);

		if (queueItemID != null)
			{
			if (oLog.isDebugEnabled())
				oLog.debug("Column Population Job queued with ID " + queueItemID);
			}
		return queueItemID;
		}

	private ClipboardPage createQueuePage(ColPopulationJob aJob, PRThread aThread)
		{
		// The item names the agent that processes it, starts as Scheduled, links to the job by ID,
		// allows three attempts and is kept only when it fails.
		ClipboardPage qItemPage = aThread.createPage("System-Queue-ColumnPopulation", null);
		qItemPage.putString("pyAgentName", "Pega-RulesEngine:PropertyOptimization");
		qItemPage.putString("pyItemStatus", "Scheduled");
		qItemPage.putString("pyPopulationJobId", aJob.getJobId());
		qItemPage.getProperty("pyMaxAttempts").setValue(3);
		qItemPage.getProperty("pyRetainOnFailure").setValue(true);
		qItemPage.getProperty("pyRetainOnSuccess").setValue(false);
		// Without a schedule time no minimum processing time is set on the item.
		if (aJob.getScheduleTime() != null)
		{
			qItemPage.getProperty("pyMinimumDateTimeForProcessing").setValue(aJob.getScheduleTime());
		}

		return qItemPage;
		}

	private String enqueue(ClipboardPage aQueuePage, PRThread aThread)
		{
		try
			{
			PRQueueManager qManager = aThread.getQueueManager();
			return qManager.enqueue(aQueuePage, true);
			}
		catch (DatabaseException ex)
			{
			// The exception is logged and swallowed here, so schedule reports failure only through
			// a null result.
			oLog.error("Failed to queue the Population Job.", ex);
			return null;
			}
		}
	}
