/*
 * Acts as the result handler of one node's rule cache report call. onSuccess wraps the report's
 * bytes; onError logs the failure and builds a FAIL result whose message is the JSON error text
 * the API makes for that node.
 */
package com.lanritec.belvarex.management.internal.system.operations;

import com.lanritec.belvarex.management.internal.system.operations.dto.CacheReportDTO;
import com.lanritec.belvarex.management.internal.system.operations.handler.OperationsResultHandler;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.management.PegaManagementBytesResult;
import com.lanritec.belvarex.priv.management.PegaManagementResultBase;
import com.lanritec.belvarex.pub.util.Base64Util;
import com.lanritec.belvarex.pub.util.StringUtils;

/**
 * Turns the rule cache report a node sent back into the bytes result of the operation (the report
 * as bytes and as Base64 text), or a failure into a FAIL result naming the node.
 */
class RuleCacheManagementAPIClosure implements OperationsResultHandler<CacheReportDTO, PegaManagementBytesResult>
{
	private static final String VERSION = ModuleVersion.register("$Id$");
	private static final LogHelper oLog = new LogHelper(RuleCacheManagementAPIClosure.class);

	static final String REPORT_FAILURE = "Failed to generate the rule cache report on node %s: %s";

	/**
	 * Used only to build the JSON error message.
	 */
	private final RuleCacheManagementAPI mAPI;
	/**
	 * The node id appears both in the log and in the failure message.
	 */
	private final String mNodeID;

	RuleCacheManagementAPIClosure(RuleCacheManagementAPI aAPI, String aNodeID)
	{
		mAPI = aAPI;
		mNodeID = aNodeID;
	}

	@Override
	public PegaManagementBytesResult onSuccess(CacheReportDTO aReport)
	{
		PegaManagementBytesResult result = new PegaManagementBytesResult();
		result.setStatus(PegaManagementResultBase.Status.SUCCESS);
		result.setBytes(aReport.getCacheReport());
		// The same bytes go into the byte field and, Base64-encoded, into the text result.
		result.setResult(Base64Util.encodeToString(aReport.getCacheReport()));
		return result;
	}

	@Override
	public PegaManagementBytesResult onError(Throwable aTh)
	{
		oLog.error(aTh, "Rule cache report failed on node " + mNodeID);
		PegaManagementBytesResult result = new PegaManagementBytesResult();
		result.setStatus(PegaManagementResultBase.Status.FAIL);
		// Node "n1" with exception message "timeout" gives "Failed to generate the rule cache
		// report on node n1: timeout". That text is filtered with crossScriptingFilter before it
		// goes into the JSON error with the FAIL HTTP status.
		result.setMessage(mAPI.getErrorJSONMessage(StringUtils.crossScriptingFilter(String.format(REPORT_FAILURE, mNodeID, aTh.getMessage())),
				PegaManagementResultBase.Status.FAIL.getHttpStatus()));
		return result;
	}
}
