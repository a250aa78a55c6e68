/*
 * Holds the description and running state of one column population job: which class and properties
 * to populate, the application and its rule sets, scan filters, key range, counters and status. A
 * job is built either from explicit arguments, which count the class's instances in the database
 * at construction, or from a job page on the clipboard, which reads stored values instead.
 * Controllers report the outcome through setStatus, and getKeys derives the record keys once a job
 * id has been set.
 */
package com.lanritec.belvarex.data.internal.colpopulate.job;

import com.lanritec.belvarex.data.external.access.ColPopulationConstants;
import com.lanritec.belvarex.data.internal.colpopulate.utils.ColPopulationUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.ExposeFilter;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ColumnPopulationException;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColPopulationJob
{
	private static final String VERSION = ModuleVersion.register("$Id: ColPopulationJob.java 45492 2013-02-04 20:25:54Z ChrisMorgan $"); //$NON-NLS-1$

	private String       mClassName = null;
	private List<String> mColumnsToUpdate = null;
	private String       mAccessGroup = null;
	private String       mAppInsKey = null;

	private List<String> mRuleSetList = null;
	private Set<String>  mProperties = null;
	private Date         mScheduleTime = null;
	private String       mJobId = null;
	/**
	 * Set once at construction, from a database count or from the stored page; no method in this
	 * class changes it afterwards.
	 */
	private int      	 mTotalInstanceCount;
	private int          mProgressPercent = 0;
	private String       mJobStatus = null;
	private boolean      mResaveIndex = false;
	private String       mStartKey = null;
	private String       mEndKey = null;
	private StringMap    mKeys = null;
	private int          mInstancesProcessed = 0;
	private String 		 mProcessingNode = null;
	private ArrayList<String> mErrorMessages = null;
	private List<ExposeFilter> mFilters = null;
	private Date         mTerminationTime = null;
	private boolean      skipMetadataLogging = false;

	public ColPopulationJob(String className, String accessGroup, String aAppInsKey, Set<String> properties, Date aScheduleTime, PRThread aThread) {
		this(className, accessGroup, aAppInsKey, properties, aScheduleTime, aThread, false);
	}

	public ColPopulationJob(String className, String accessGroup, String aAppInsKey, Set<String> properties, Date aScheduleTime, PRThread aThread, boolean skipMetadataLogging)
	{
		this.mClassName = className;
		this.mAccessGroup = accessGroup;
		this.mProperties = properties;
		// A null schedule time means now, that is, the moment the job object is created.
		this.mScheduleTime = aScheduleTime != null?aScheduleTime:new Date();
		this.mAppInsKey = aAppInsKey;
		this.skipMetadataLogging = skipMetadataLogging;

		try {
			// A database failure while counting is rethrown unchecked as PRRuntimeException, so
			// construction fails instead of leaving a job with a zero count.
			mTotalInstanceCount = ColPopulationUtils.getTotalInstanceCount(mClassName, aThread);
		} catch (DatabaseException e) {
			throw new PRRuntimeException(e);
		}
	}

	/**
	 * Like the seven-argument constructor, but it also records the columns to update; the other
	 * argument-based constructors leave that list null.
	 */
	public ColPopulationJob(String className, List<String> columnsToUpdate, String accessGroup, String aAppInsKey, Set<String> properties, Date aScheduleTime, PRThread aThread, boolean skipMetadataLogging)
	{
		this.mClassName = className;
		this.mColumnsToUpdate = columnsToUpdate;
		this.mAccessGroup = accessGroup;
		this.mProperties = properties;
		this.mScheduleTime = aScheduleTime != null?aScheduleTime:new Date();
		this.mAppInsKey = aAppInsKey;
		this.skipMetadataLogging = skipMetadataLogging;

		try {
			mTotalInstanceCount = ColPopulationUtils.getTotalInstanceCount(mClassName, aThread);
		} catch (DatabaseException e) {
			throw new PRRuntimeException(e);
		}
	}

	// populate from the job page on the clipboard
	public ColPopulationJob(ClipboardPage jobPage, PRThread aThread)
	{
		// job details
		this.mClassName = jobPage.getString("pyClassName");
		this.mAccessGroup = jobPage.getString("pyAccessGroup");
		// Unchecked cast of the stored object; the page must hold a list of column names or
		// nothing.
		this.mColumnsToUpdate = (List<String>)jobPage.getObject("pyColumnsList");
		this.mAppInsKey = jobPage.getString("pyApplicationHandle");
		// Rule sets are loaded only when an application handle is present; otherwise mRuleSetList
		// stays null.
		if(!StringUtils.isBlank(mAppInsKey))
		{
			try
			{
				this.mRuleSetList = ColPopulationUtils.getApplicationRuleSets(mAppInsKey, aThread);
			}
			catch(ColumnPopulationException e)
			{
				throw new PRRuntimeException(e);
			}
		}
		this.mJobId = jobPage.getString("pyJobID");
		this.mTotalInstanceCount = jobPage.getInteger("pyTotalInstances");
		this.mJobStatus = jobPage.getString("pyStatus");
		// This flag picks the controller in ColPopulateControllerFactory: true selects the
		// embedded, requestor-locked implementation.
		this.mResaveIndex = jobPage.getBoolean("pyResaveIndex");
		// scan filters
		this.mFilters = (List<ExposeFilter>)jobPage.getObject("pxFilterList");
		// The termination time is optional; when the property is absent, mTerminationTime stays
		// null.
		ClipboardProperty propTermTime = jobPage.getIfPresent("pxTerminationTime");
		if (propTermTime != null) {
		    this.mTerminationTime = propTermTime.toDate();
		}

		skipMetadataLogging= jobPage.getBoolean("pySkipMetadataLogging");
		//scan properties if provided
		String propertiesTobeOptimized = jobPage.getString("pyProperties");
		// Splits on commas without trimming, so "a, b" yields "a" and " b"; duplicates collapse in
		// the set, and a null or empty value leaves mProperties null.
		if( propertiesTobeOptimized != null && !"".equals(propertiesTobeOptimized))
		{
			String[] properties = propertiesTobeOptimized.split(",");
			this.mProperties = new HashSet<String>();
			Collections.addAll(this.mProperties, properties);
		}
	}

	public String getClassName()
	{
		return this.mClassName;
	}

	public String getAccessGroup()
	{
		return this.mAccessGroup;
	}

	public Set<String> getProperties()
	{
		return this.mProperties;
	}

	public Date getScheduleTime()
	{
		return this.mScheduleTime;
	}

	public String getJobId()
	{
		return this.mJobId;
	}

	public void setStatus(ColPopulationConstants.JobStatus aStatus)
	{
		// A null status is ignored and the stored string keeps its previous value; otherwise the
		// enum's string value is stored, and that string is what getStatus returns.
		if(aStatus != null)
		{
			this.mJobStatus = aStatus.getValue();
		}
	}

	public String getStatus()
	{
		return this.mJobStatus;
	}

	public boolean isResaveIndex()
	{
		return this.mResaveIndex;
	}

	public void setResaveIndex(boolean aUpdateIndex)
	{
		this.mResaveIndex = aUpdateIndex;
	}

	public String getEndKey()
	{
		return mEndKey;
	}

	public void setEndKey(String aEndKey)
	{
		this.mEndKey = aEndKey;
	}

	public String getStartKey()
	{
		return this.mStartKey;
	}

	public void setStartKey(String aStartKey)
	{
		this.mStartKey = aStartKey;
	}

	public int getInstancesProcessed()
	{
		return this.mInstancesProcessed;
	}

	public void setInstancesProcessed(int aInstancesProcessed)
	{
		mInstancesProcessed = aInstancesProcessed;
	}

	public int getTotalInstances()
	{
		return mTotalInstanceCount;
	}

	public int getProgressPercent()
	{
		return this.mProgressPercent;
	}

	public void setProgressPercent(int aProgressPercent)
	{
		this.mProgressPercent = aProgressPercent;
	}

	public void setJobId(String aJobId)
	{
		this.mJobId = aJobId;
	}

	public StringMap getKeys()
	{
		// Keys are built on the first call after a job id exists and then cached; a call before
		// setJobId returns null, and a later change of job id does not rebuild the cached map.
		if (mJobId != null && mKeys == null)
		{
			mKeys = new HashStringMap();
			mKeys.put("pyJobID", mJobId);
			mKeys.put("pxObjClass", "System-Job-PropertyOptimization");
		}

		return mKeys;
	}

	public List<String> getRuleSetList()
	{
		return mRuleSetList;
	}

	public String getAppInsKey()
	{
		return mAppInsKey;
	}

	public String getProcessingNode()
	{
		return mProcessingNode;
	}

	public void setProcessingNode(String aProcessingNode)
	{
		mProcessingNode = aProcessingNode;
	}

	public ArrayList<String> getErrorMessges()
	{
		return mErrorMessages;
	}

	public void setErrorMessages(ArrayList<String> messages)
	{
		mErrorMessages = messages;
	}

	public List<ExposeFilter> getFilters()
	{
		return mFilters;
	}

	public void setFilters(List<ExposeFilter> aFilters)
	{
		mFilters = aFilters;
	}

	public Date getTerminationTime()
	{
	    return mTerminationTime;
	}

	public void setTerminationTime(Date aTerminationTime)
	{
	    mTerminationTime = aTerminationTime;
	}

	public boolean getSkipMetadataLogging()
	{
		return skipMetadataLogging;
	}

	public List<String> getColumnsToUpdate() { return mColumnsToUpdate; }

	@Override
	public String toString()
	{
		// The builder is acquired from StringBuilderFactory with an initial size of 512 and handed
		// back through exchangeForString, which produces the returned string.
		StringBuilder jobDesc = StringBuilderFactory.acquire(512);
		jobDesc.append("JobID: " + this.mJobId).append( " ClassName: "+this.mClassName)
		.append(" Properties: " + this.mProperties).append(" AccessGroup: "+this.mAccessGroup);
		jobDesc.append(" Application Inskey: " + this.mAppInsKey).append(" Scheduled Time: "+  this.mScheduleTime);
		jobDesc.append(" JobStatus: "+ this.mJobStatus);
		jobDesc.append(" Index Resave flag: " + this.mResaveIndex).append( " TotalInstanceCount: "+this.mTotalInstanceCount);
		if (this.mTerminationTime != null) {
		    jobDesc.append(" TerminationTime: ").append(mTerminationTime);
		}

		// Filters are appended back to back inside the parentheses with no separator; with a null
		// filter list the whole section is left out.
		if (this.mFilters != null)
		{
			jobDesc.append(" Filters: (");

			for (ExposeFilter filter : this.mFilters)
			{
				jobDesc.append(filter.toString());
			}

			jobDesc.append(")");
		}

		return StringBuilderFactory.exchangeForString(jobDesc);
	}
}
