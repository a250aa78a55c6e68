package com.lanritec.belvarex.pub.reqres;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.rulemgmt.MgmtLog;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRRequestor;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.Database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The RequestIN class contains all common input fields for all Engine requests
 * 
 * 
 * 
 * @see RequestIN
 */
public abstract class RequestIN<T>
{
	/**
	 * The version tag
	 */
	public static final String VERSION = ModuleVersion.register("$Id: RequestIN.java 0 2019-10-10 14:59:55Z - $");

	/**
	 * Common RequestType to distinguish different types of requests
	 */
	public enum RequestType
	{

		/**
		 * The display names are what getName returns and what toString output shows, so renaming a
		 * string changes visible output while the constant name stays the same.
		 */
		EXPOSE_WRITER("Expose-Writer"), INDEXER_MAJOR("Major-Indexer"), INDEXER_MINOR("Minor-Indexer"), INDEXER_DEFAULT("Default-Indexer"), SCAN("Scan-Hotfix"), COMMIT("Commit-Hotfix"), ROLLBACK(
				"Rollback-Hotfix"), INSTALL("Install-Hotfix"), GENERATEDDL("GenerateDDL-Hotfix"), APPBUNDLE_GENERATEDDL("GenerateDDL-AppBundle"), SUPERSEDEDCLEANUP("SupersededCleanup"), SKIM(
				"Skim"), FETCHARCHIVEMETADATA("FetchArchiveMetadata"), OPERATORENABLEDISABLE("OperatorEnableDisable"), APPCONFIG("ApplicationConfiguration"), REVALIDATEANDSAVE("RevalidateAndSave"),CHANGESYSTEMNAME("ChangeSystemName"),UPDATEDASS("UpdateDASS"),UPDATEDEPENDENTAPPLICATIONS("UpdateDependentApplications");

		private String name;

		private RequestType(String name)
		{
			this.name = name;
		}

		/**
		 * Get the type of request
		 * 
		 * @return The type of request
		 */
		public final String getName()
		{
			return name;
		}
	}

	/**
	 * CallerType to distinguish where the request is coming from.
	 */
	public enum CallerType
	{
		/**
		 * getName gives the human-readable source; validation in the request subclasses branches
		 * on the constant itself, not on this text.
		 */
		UI("User Interface"), CLI("Command Line"), SERVICE("Rest Service"), AGENT("Agent");

		private String name;

		private CallerType(String name)
		{
			this.name = name;
		}

		/**
		 * Get the caller
		 * 
		 * @return The caller
		 */
		public final String getName()
		{
			return name;
		}
	}

	/**
	 * Every field starts unset (null or false); no constructor or validate here fills them, so
	 * each subclass's validate must reject the missing ones it depends on.
	 */
	private String jobID;
	private CallerType callerType;
	private boolean isLastRequest;
	private boolean isFirstRequest;
	private boolean persistMoveLog;
	private RequestType requestType;
	private MgmtLog moveLog;
	private PRThread prThread;
	private List<T> queryObjects;
	private ClipboardPage logPage;
	private Database engineDatabase;
	private boolean throwExceptionBack;
	private boolean sendRequestBackInResponse;
	/**
	 * Placeholder printed by toString in place of a null value, so a missing field shows up as
	 * text instead of failing.
	 */
	protected static final String BLANK = "<BLANK>";
	private String switchAccessGroup;
	private PRRequestor.RequestorType requestorType;

	/**
     * A map to store additional parameters
     */
    private Map<String, Object> additionalParameters = new HashMap<>();

	/**
     * Get a specific additional parameter
     * @param key
     */
    public final Object get(final String key)
    {
        return additionalParameters.get(key);
    }

    /**
     * Set an additional parameter
     * @param key key to retrieve this additional parameter
     * @param value the value
     */
    public final void set(final String key, final Object value)
    {
        additionalParameters.put(key, value);
    }

	/**
	 * The getter/setter pair is named RunWithRequestor but backs the requestorType field; it is
	 * null unless set.
	 */
	public final PRRequestor.RequestorType getRunWithRequestor()
	{
		return this.requestorType;
	}

	public final void setRunWithRequestor(PRRequestor.RequestorType requestorType)
	{
		this.requestorType = requestorType;
	}

	/**
	 * @return true if Last Request
	 */
	public final boolean isLastRequest()
	{
		return isLastRequest;
	}

	/**
	 * For the respective request setting it as last request.
	 * 
	 * @param isLastRequest
	 */
	public final void setLastRequest(final boolean isLastRequest)
	{
		this.isLastRequest = isLastRequest;
	}

	/**
	 * @return true if First Request
	 */
	public final boolean isFirstRequest()
	{
		return isFirstRequest;
	}

	/**
	 * For the respective request set as first Request
	 * 
	 * @param isFirstRequest
	 */
	public final void setFirstRequest(final boolean isFirstRequest)
	{
		this.isFirstRequest = isFirstRequest;
	}

	/**
	 * A request is initiated to a certain request type. And based on that a
	 * certain set of processing is done. For e.g., INDEXER_MAJOR or
	 * INDEXER_MINOR etc.
	 * 
	 * @return The type of the request, that the request is set for
	 */
	public final RequestType getRequestType()
	{
		return requestType;
	}

	/**
	 * For the respective request type, the request is set to it.
	 * 
	 * @param requestType
	 */
	public final void setRequestType(final RequestType requestType)
	{
		this.requestType = requestType;
	}

	/**
	 * The requestor of the request. Whether UI, CLI, a service or an agent.
	 * 
	 * @return The requestor
	 */
	public final CallerType getCallerType()
	{
		return callerType;
	}

	/**
	 * For the respective request caller type is set to it.
	 * 
	 * @param callerType
	 */
	public final void setCallerType(final CallerType callerType)
	{
		this.callerType = callerType;
	}

	/**
	 * Gets the target database to operate on
	 * 
	 * @return Target database for this operation
	 */
	public final Database getEngineDatabase()
	{
		return engineDatabase;
	}

	/**
	 * Gets the working thread to be used in DB operations
	 * 
	 * @return PRThread to be used
	 */
	public final PRThread getPRThread()
	{
		return prThread;
	}

	/**
	 * Sets the working thread to be used in DB operations
	 * 
	 * @param prThread
	 */
	public final void setPRThread(final PRThread prThread)
	{
		this.prThread = prThread;
	}

	/**
	 * Get the MoveLog required for this operation
	 * 
	 * @return MoveLog object
	 */
	public final MgmtLog getMoveLog()
	{
		return moveLog;
	}

	/**
	 * Sets the target database to operate on
	 * 
	 * @param engineDatabase
	 */
	public final void setEngineDatabase(final Database engineDatabase)
	{
		this.engineDatabase = engineDatabase;
	}

	/**
	 * Get the list of objects that need to be processed
	 * 
	 * @return The list of query objects
	 */
	public final List<T> getQueryObjects()
	{
		// Returns the list as stored, not a copy, so changes the caller makes are seen by the
		// request.
		return queryObjects;
	}

	/**
	 * Set the MoveLog to be used
	 * 
	 * @param moveLog
	 */
	public final void setMoveLog(final MgmtLog moveLog)
	{
		this.moveLog = moveLog;
	}

	/**
	 * Input the objects that need to be processed
	 * 
	 * @param queryObjects
	 *            list of objects that need to be processed
	 */
	public final void setQueryObjects(final List<T> queryObjects)
	{
		this.queryObjects = queryObjects;
	}

	/**
	 * Get the page (pzMoveLog) that is required for this operation
	 * 
	 * @return logPage
	 */
	public final ClipboardPage getLogPage()
	{
		return logPage;
	}

	/**
	 * Set the page (pzMoveLog) that is to be used
	 * 
	 * @param logPage
	 */
	public final void setLogPage(final ClipboardPage logPage)
	{
		this.logPage = logPage;
	}

	/**
	 * After processing, should the page be persisted in the Database
	 * 
	 * @return true if the pages are to be persisted in the Database
	 */
	public final boolean shouldPersistMoveLog()
	{
		return persistMoveLog;
	}

	/**
	 * After processing, set if the page is to be persisted in the Database
	 * 
	 * @param shouldPersist
	 *            true if pages are to be persisted in the Database
	 */
	public final void setPersistMoveLog(final boolean shouldPersist)
	{
		this.persistMoveLog = shouldPersist;
	}

	/**
	 * For Error handling, if the handler should throw the exception back
	 * 
	 * @return true if the exceptions are to be thrown back
	 */
	public final boolean shouldThrowExceptionBack()
	{
		return throwExceptionBack;
	}

	/**
	 * Set this to allow the exception to be thrown back in case of errors
	 * 
	 * @param throwExceptionBack
	 */
	public final void setThrowExceptionBack(final boolean throwExceptionBack)
	{
		this.throwExceptionBack = throwExceptionBack;
	}

	/**
	 * Check if the request should be part of the response.
	 * 
	 * @return true if the original request should be sent with the response.
	 */
	public final boolean shouldSendRequestBackInResponse()
	{
		return sendRequestBackInResponse;
	}

	/**
	 * Indicates if the request should be sent as a part of the response
	 * 
	 * @param sendRequestBackInResponse
	 */
	public final void setSendRequestBackInResponse(final boolean sendRequestBackInResponse)
	{
		this.sendRequestBackInResponse = sendRequestBackInResponse;
	}

	/**
	 * Get the ID of the scheduled job
	 * 
	 * @return JobId
	 */
	public String getJobID()
	{
		return jobID;
	}

	/**
	 * Set the Job ID
	 * 
	 * @param jobID
	 */
	public void setJobID(final String jobID)
	{
		this.jobID = jobID;
	}

	/**
	 * Gets the access group to be used to execute certain queries
	 * 
	 * @return the access group name
	 */
	public String switchAccessGroup()
	{
		return switchAccessGroup;
	}

	/**
	 * Sets the access group to be used to execute certain queries
	 * 
	 * @param accessGroupName
	 */
	public void switchAccessGroup(final String accessGroupName)
	{
		switchAccessGroup = accessGroupName;
	}

	/**
	 * All requests should implement this function and is implemented
	 * specifically based on the request type
	 */
	public abstract void validate() throws PRException;
}
