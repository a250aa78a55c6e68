/*
 * Serves report downloads for the management layer: each public download method checks the
 * caller's access through the remote stub, validates the node id for node-scoped reports, then
 * delegates to the reports, conclusion cache or database reports service. An OperationsException
 * raised on that path is turned into a failure result instead of being thrown, so callers read the
 * outcome from the returned object's status and message. The property reference report is built
 * here from the shared utility singleton, and its content is returned both as raw bytes and as
 * Base64 text.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.PegaFileReportsDTO;
import com.lanritec.belvarex.management.internal.utils.PropertyReferenceReportUtil;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.priv.management.api.IAdvancedReportsAPI;
import com.lanritec.belvarex.priv.management.api.IConclusionCacheManagementAPI;
import com.lanritec.belvarex.priv.management.api.IReportsManagementAPI;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * <p>
 * This class is implementation of {@link IAdvancedReportsAPI}. It provides downloads of the following reports:
 * </p>
 * <ul>
 * <li>MRU Cache Report of the specified node in CSV format {@link #downloadMRUReport(String)}</li>
 * <li>Property reference Report of the specified node {@link #downloadPropertyReferenceReport(String)}</li>
 * <li>Conclusion cache, database, table and class reports</li>
 * </ul>
 */
public class AdvancedReportsAPI implements IAdvancedReportsAPI
{
	private static final String VERSION = ModuleVersion.register("$Id:$");
	private static final LogHelper oLog = new LogHelper(AdvancedReportsAPI.class);

	/**
	 * Holds two roles: it performs the access and node id checks for every download, and it is
	 * what getOperationsAPI hands out.
	 */
	private ClusterManagementRemoteStub mRemoteStub;

	private IReportsManagementAPI mReportsManagementAPI;

	private IConclusionCacheManagementAPI mConclusionCacheManagementAPI;

	private DatabaseReportsAPI mDatabaseReportsAPI;

	/**
	 * The ClusterManagementRemoteStub is used for access and node validation and as the Operations API.
	 * 
	 * @param aRemoteStub
	 */
	public AdvancedReportsAPI(ClusterManagementRemoteStub aRemoteStub, IReportsManagementAPI aReportsManagementAPI,
			IConclusionCacheManagementAPI mConclusionCacheManagementAPI, DatabaseReportsAPI databaseReportsAPI)
	{
		this.mRemoteStub = aRemoteStub;
		this.mReportsManagementAPI = aReportsManagementAPI;
		this.mConclusionCacheManagementAPI = mConclusionCacheManagementAPI;
		this.mDatabaseReportsAPI = databaseReportsAPI;
	}

	/**
	 * Returns the stub itself, so the operations API and the validator are the same object.
	 */
	public AbstractOperationsAPI getOperationsAPI()
	{
		return mRemoteStub;
	}

	/**
	 * generates the latest MRUReport {@inheritDoc}
	 */
	@Override
	public PegaManagementBytesResult downloadMRUReport(String aNodeId)
	{
		PegaManagementBytesResult result = null;
		try
		{
			// Access is checked before the node id, so if the access check throws, the node id is
			// never looked at.
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadMRUReport);
			mRemoteStub.validate_NodeId(aNodeId);
			result = mReportsManagementAPI.getMRUCachesReportCSV(aNodeId);
		}
		catch (OperationsException ex)
		{
			// Catches failures from both validation steps and from the report service, turning
			// them into a result that carries the exception's status.
			result = getResultUnderErrorScenario(aNodeId, "MRU Report", ex);
		}
		return result;
	}

	@Override
	public PegaManagementBytesResult downloadConclusionCacheReport(String aNodeId, String typeNmae, String SourceName)
	{
		PegaManagementBytesResult result = null;
		try
		{
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadConclusionCacheReport);
			mRemoteStub.validate_NodeId(aNodeId);
			// The type and source names are passed through to the cache service without any check
			// here.
			result = mConclusionCacheManagementAPI.getConclusionReport(aNodeId, typeNmae, SourceName);
		}
		catch (OperationsException ex)
		{
			result = getResultUnderErrorScenario(aNodeId, "Conclusion cache", ex);
		}
		return result;
	}

	/**
	 * generates the latest PropertyReferenceReport {@inheritDoc}
	 */
	@Override
	public PegaManagementBytesResult downloadPropertyReferenceReport(String aNodeId)
	{
		PegaManagementBytesResult result = null;
		try
		{
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadPropertyReferenceReport);
			mRemoteStub.validate_NodeId(aNodeId);
			result = generatePropertyRefernceReport(aNodeId);
		}
		catch (OperationsException ex)
		{
			result = getResultUnderErrorScenario(aNodeId, "Property reference", ex);
		}
		return result;
	}

	@Override
	public PegaManagementBytesResult downloadDatabaseReport() {
		PegaManagementBytesResult result;
		try
		{
			// Database-wide reports take no node id, so only access is validated and null is
			// passed on error, which makes the fallback message name the "current node".
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadDatabaseReport);
			result = mDatabaseReportsAPI.getDatabaseNameReportCsv();
		}
		catch (OperationsException ex)
		{
			result = getResultUnderErrorScenario(null, "Database", ex);
		}
		return result;
	}
	
	@Override
	public PegaManagementBytesResult downloadTableReport(String databaseName, String schemaName, String tableName) {
		
		PegaManagementBytesResult result;
		try
		{
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadTableReport);				
			result = mDatabaseReportsAPI.getDatabaseTableReportCsv(databaseName, schemaName, tableName);
		}
		catch (OperationsException ex)
		{
			result = getResultUnderErrorScenario(null, "Table", ex);
		}
		return result;
	}
	
	@Override
	public PegaManagementBytesResult downloadClassReport(String ruleSetName) {
		
		PegaManagementBytesResult result;
		try
		{
			mRemoteStub.validateAccess(AdvancedReportsMgmt.downloadClassReport);				
			result = mDatabaseReportsAPI.getDatabaseClassReportCsv(ruleSetName);
		}
		catch (OperationsException ex)
		{
			result = getResultUnderErrorScenario(null, "Class", ex);
		}
		return result;
	}

	/**
	 * generate the PropertyRefernceReport and return its content as bytes and Base64 text
	 * 
	 * @param aNodeId
	 */
	private PegaManagementBytesResult generatePropertyRefernceReport(String aNodeId)
	{
		PegaManagementBytesResult result = null;
		try
		{
			PegaFileReportsDTO file = getPropertyRefernceReport(aNodeId);
			// A null file from the utility counts as a failure; the exception built below supplies
			// a node-specific message, so the generic fallback text is not used.
			if (file != null)
			{
				result = new PegaManagementBytesResult();
				// The same byte array is stored raw and encoded; for example 3 bytes of content
				// become 4 Base64 characters in the result text.
				result.setBytes(file.getSrcContent());
				result.setStatus(PegaManagementResultBase.Status.SUCCESS);
				result.setResult(Base64Util.encodeToString(file.getSrcContent()));
			}
			else
			{
				result = getResultUnderErrorScenario(
						aNodeId,
						"Property reference",
						new OperationsException(PegaManagementResultBase.Status.FAIL, "Unable to generate report file for Node "
								+ aNodeId));
			}
		}
		catch (OperationsException e)
		{
			// Receives the FAIL exception that getPropertyRefernceReport throws when the utility
			// raises a PRException.
			result = getResultUnderErrorScenario(aNodeId, "Property reference", e);
		}
		return result;
	}

	/**
	 * this method fetches the latest property reference report of the node.
	 * 
	 * @throws OperationsException
	 */
	private PegaFileReportsDTO getPropertyRefernceReport(String aNodeId) throws OperationsException
	{
		PegaFileReportsDTO file = null;
		try
		{			
			file = getPropertyReferenceReportUtil().fetchPropertyReferenceReport(aNodeId);
		}
		catch (PRException e)
		{
			// The PRException's own message and cause are dropped; only a FAIL status and a
			// message naming the node reach the caller.
			throw new OperationsException(PegaManagementResultBase.Status.FAIL,
					"Unable to generate property reference report file for Node " + aNodeId);
		}
		return file;
	}

	/**
	 * this method builds the failure result from the exception and logs it at debug level
	 * 
	 * @param aNodeId
	 * @param reportName
	 * @param opsEx
	 */
	private PegaManagementBytesResult getResultUnderErrorScenario(String aNodeId, String reportName,
			OperationsException opsEx)
	{
		// Only used in the fallback message: null gives "current node", while "N1" gives "node
		// N1".
		String nodeName = (aNodeId == null) ? "current node" : "node " + aNodeId;
		PegaManagementBytesResult result = new PegaManagementBytesResult();
		if (oLog.isDebugEnabled())
		{
			// The debug line formats the exception's string form and the raw node id rather than
			// the report name and nodeName.
			oLog.debug(String.format("Failed to download [%s] report from the [%s]", opsEx, aNodeId));
		}
		// Status is copied as-is from the exception, so it reflects whatever status the thrower
		// chose.
		result.setStatus(opsEx.getStatus());
		String message = opsEx.getMessage();
		// A blank exception message falls back to text such as "Failed to download Table report
		// from the [current node] ".
		if (StringUtils.isBlank(message))
		{
			message = String.format("Failed to download %s report from the [%s] ", reportName, nodeName);
		}
		// Both the exception's message and the fallback pass through the cross-scripting filter
		// before being stored in the result.
		result.setMessage(StringUtils.crossScriptingFilter(message));
		return result;
	}
	
	
	/**
	 * Looks up the shared PropertyReferenceReportUtil instance on each call instead of keeping it
	 * in a field.
	 */
	public PropertyReferenceReportUtil getPropertyReferenceReportUtil() {
		return PropertyReferenceReportUtil.getInstance();
	}


}
