/*
 * Maps an alert's message ID to a scorecard name by exact string comparison. The constructor
 * builds one query for the MsgID property. evaluate runs that query against the step page,
 * compares the resulting string with each listed ID in turn, and returns the name paired with the
 * first match. Several IDs share one name. Any ID not listed yields the fixed text "Call
 * GetCustomScoreCardName", and _PegaAPI and params play no part in the result.
 */
package com.belvarex.generated.decisiontable;

import com.lanritec.belvarex.priv.PegaAPI;
import com.lanritec.belvarex.priv.tracer.RuleTraceInfo;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.runtime.PublicAPI;
import com.lanritec.platform.clipboard.query.QueryBuilderFactory;
import com.lanritec.platform.clipboard.query.ScalarValueQuery;
import com.lanritec.platform.coreassemblers.decision.AbstractDecisionTable;
import com.lanritec.platform.executionengine.runtime.Loadtime;

/**
 * Decision table evaluated through the AbstractDecisionTable base. Its only per-instance state is
 * the prepared MsgID query, which is assigned in the constructor and only read afterwards, so
 * every evaluate call on an instance reuses it.
 */
public class ra_decision_pegaaes_data_alert_getscorecardname__867377594 extends AbstractDecisionTable {

	/**
	 * Prebuilt query that reads the scalar MsgID property; it is final and assigned once, so
	 * evaluate never rebuilds it.
	 */
	private final ScalarValueQuery scalarValueQuery_1;

	/**
	 * Trace metadata shared by all instances and handed to the base class; evaluate itself never
	 * reads it.
	 */
	private static final RuleTraceInfo ruleTracer = new RuleTraceInfo("RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT GETSCORECARDNAME #20210617T022254.081 GMT", "PegaAES-Data-Alert GetScorecardName", "PegaAES", "09-01-01", "20210617T022254.081 GMT");


	public ra_decision_pegaaes_data_alert_getscorecardname__867377594(Loadtime loadtime) {
		super(ruleTracer);
		QueryBuilderFactory queryBuilderFactory1 = loadtime.get(QueryBuilderFactory.class);
		// Takes the query factory from the load-time context and chains
		// allowMissingPropertyException before naming MsgID, so how a missing property is treated
		// is fixed here rather than in evaluate.
		scalarValueQuery_1 = queryBuilderFactory1.create().allowMissingPropertyException().scalarProperty("MsgID").buildScalarValueQuery();
	}

	/**
	 * Returns the scorecard name for the step page's MsgID. The comparisons are exact and
	 * case-sensitive, so an ID that differs in case or has surrounding spaces falls through to the
	 * default.
	 */
	@Override
	protected String evaluate(com.lanritec.platform.executionengine.runtime.Runtime runtime, ClipboardPage myStepPage, ParameterPage params) {

		PegaAPI _PegaAPI = runtime.getPega();
		PublicAPI _PublicAPI = runtime.getTools();


// Resolves MsgID on myStepPage to a string; every comparison below calls equals on this value, so
// the query must yield a non-null string.
String msgID = (String)scalarValueQuery_1.resolveToString(_PublicAPI, myStepPage, 'T');



// Each check returns at once on a match. The listed IDs are all distinct, so order only sets how
// many comparisons run: PEGA0027 matches on the first test, while an unlisted ID runs through
// every test before the default.
if(msgID.equals("PEGA0027")) {
return "AlertEmailNumberofrowsexceedsdatabaselistlimit";
}


if(msgID.equals("PEGA0071")) {
return "AlertEmailDSMVBDMemoryUsage";
}


if(msgID.equals("PEGA0072")) {
return "AlertEmailDSMFlowFailure";
}


if(msgID.equals("PEGA0073")) {
return "AlertEmailDSMFlowError";
}


if(msgID.equals("OPS0003")) {
return "AlertEmailRequestorPoolLocked";
}


if(msgID.equals("PEGA0076")) {
return "AlertEmailDSMNodeUnreachable";
}


if(msgID.equals("INTG0001")) {
return "AlertEmailConnectRestTimeout";
}


if(msgID.equals("INTG0002")) {
return "AlertEmailConnectFTPFailure";
}


if(msgID.equals("OPS0006")) {
return "AlertEmailAlarmTicketFailure";
}


if(msgID.equals("INTG0003")) {
return "AlertEmailConnectorsOutboundException";
}


if(msgID.equals("OPS0007")) {
return "AlertEmailDBConfigIssues";
}


// OPS0007 above, OPS0008 here and DBMS0008 further down all return AlertEmailDBConfigIssues, so
// renaming that scorecard means editing all three branches.
if(msgID.equals("OPS0008")) {
return "AlertEmailDBConfigIssues";
}


if(msgID.equals("PEGA0106")) {
return "AlertEmailDatabaseDeadlockDetected";
}


if(msgID.equals("INTG0004")) {
return "AlertEmailConnectSOAPTimeout";
}


if(msgID.equals("PEGA0101")) {
return "AlertEmailQueueProcessorFailed";
}


if(msgID.equals("PEGA0098")) {
return "AlertEmailJobSchedulerFailures";
}


// PEGA0098 and PEGA0099 share one name, as do PEGA0082/PEGA0083 and SMTP0001/SMTP0002 further
// down.
if(msgID.equals("PEGA0099")) {
return "AlertEmailJobSchedulerFailures";
}


if(msgID.equals("PEGA0100")) {
return "AlertEmailQueueProcessorRegistrationFailed";
}


if(msgID.equals("PEGA0085")) {
return "DiskSpaceBelowThreshold";
}


if(msgID.equals("PEGA0103")) {
return "AlertEmailQueueProcessorRunFailed";
}


if(msgID.equals("PEGA0104")) {
return "AlertEmailInsufficientThreadpool";
}


if(msgID.equals("OPS0011")) {
return "AlertEmailHazelcastInstanceInactive";
}


if(msgID.equals("OPS0012")) {
return "AlertEmailApplicationStacktrace";
}


if(msgID.equals("OPS0013")) {
return "AlertEmailElasticsearchinoperable";
}


if(msgID.equals("OPS0014")) {
return "AlertEmailSearchUpdateLatency";
}


// OPS0015 shares AlertEmailAgentStatusIssue with OPS0027 and OPS0028 below.
if(msgID.equals("OPS0015")) {
return "AlertEmailAgentStatusIssue";
}


if(msgID.equals("OPS0016")) {
return "AlertEmailNoSpaceLeftonDevice";
}


// OPS0017 returns the same name as PEGA0103 above.
if(msgID.equals("OPS0017")) {
return "AlertEmailQueueProcessorRunFailed";
}


if(msgID.equals("OPS0018")) {
return "AlertEmailBIXExtractionFailure";
}


if(msgID.equals("OPS0020")) {
return "AlertEmailDatabaseconnectionissue";
}


if(msgID.equals("DBMS0007")) {
return "AlertEmailTableColumnsMissing";
}


if(msgID.equals("DBMS0008")) {
return "AlertEmailDBConfigIssues";
}


if(msgID.equals("OPS0021")) {
return "AlertEmailKafkabrokerissue";
}


if(msgID.equals("SMTP0003")) {
return "AlertEmailSendingFailure";
}


if(msgID.equals("DBMS0009")) {
return "AlertEmailOracleDatabaseDeadlock";
}


if(msgID.equals("DBMS0010")) {
return "AlertEmailIdleTransactionStateforDB";
}


if(msgID.equals("OPS0022")) {
return "AlertEmailUnknownHostFailure";
}


if(msgID.equals("PEGA0113")) {
return "AlertEmailUnderReplicatedPartitions";
}


if(msgID.equals("PEGA0108")) {
return "AlertEmailSplitbrainissue";
}


if(msgID.equals("PEGA0102")) {
return "AlertEmailQueueprocessormessageprocessingfailed";
}


if(msgID.equals("PEGA0111")) {
return "AlertEmailExternalserviceconnectiontimeout";
}


if(msgID.equals("PEGA0112")) {
return "AlertEmailExternalserviceauthenticationfailure";
}


if(msgID.equals("OPS0023")) {
return "AlertEmailServicepackagetimeoutissues";
}


if(msgID.equals("OPS0024")) {
return "AlertEmailJavaheapoutofmemoryissues";
}


if(msgID.equals("PEGA0082")) {
return "AlertEmailDSMDataflowstatus";
}


if(msgID.equals("PEGA0083")) {
return "AlertEmailDSMDataflowstatus";
}


if(msgID.equals("PEGA0090")) {
return "AlertEmailClustersegmentationcausessubclusterstoform";
}


if(msgID.equals("SMTP0001")) {
return "AlertEmailTransportErrors";
}


if(msgID.equals("SMTP0002")) {
return "AlertEmailTransportErrors";
}


if(msgID.equals("OPS0025")) {
return "AlertEmailMetaspaceoutofmemoryissues";
}

if(msgID.equals("OPS0026")) {
	return "AlertEmailConnectionpooltimeout";
}


if(msgID.equals("OPS0027")) {
	return "AlertEmailAgentStatusIssue";
}


if(msgID.equals("OPS0028")) {
	return "AlertEmailAgentStatusIssue";
}


if(msgID.equals("OPS0029")) {
	return "AlertEmailCorrespondencequeuelatencysuspected";
}


if(msgID.equals("OPS0030")) {
	return "AlertEmailCorrespondencequeueitemfailure";
}


// OPS0031 through OPS0033 all return AlertEmailprocessingfailure.
if(msgID.equals("OPS0031")) {
	return "AlertEmailprocessingfailure";
}


if(msgID.equals("OPS0032")) {
	return "AlertEmailprocessingfailure";
}


if(msgID.equals("OPS0033")) {
	return "AlertEmailprocessingfailure";
}


if(msgID.equals("OPS0034")) {
	return "AlertEmailListenerDisabled";
}


if(msgID.equals("OPS0035")) {
	return "AlertEmailListenerserrors";
}


// Each ROBO ID returns AlertEmail followed by the ID itself; for example, ROBO0003 gives
// AlertEmailROBO0003.
if(msgID.equals("ROBO0001")) {
	return "AlertEmailROBO0001";
}


if(msgID.equals("ROBO0002")) {
	return "AlertEmailROBO0002";
}


if(msgID.equals("ROBO0003")) {
	return "AlertEmailROBO0003";
}


if(msgID.equals("ROBO0004")) {
	return "AlertEmailROBO0004";
}


if(msgID.equals("ROBO0005")) {
	return "AlertEmailROBO0005";
}


if(msgID.equals("ROBO0006")) {
	return "AlertEmailROBO0006";
}


if(msgID.equals("ROBO0007")) {
	return "AlertEmailROBO0007";
}


if(msgID.equals("ROBO0008")) {
	return "AlertEmailROBO0008";
}


if(msgID.equals("ROBO0009")) {
	return "AlertEmailROBO0009";
}


if(msgID.equals("OPS0036")) {
	return "AlertEmailListenerstopped";
}


if(msgID.equals("OPS0037")) {
	return "AlertEmailListenerspendingrequestexceedthreshold";
}


if(msgID.equals("OPS0038")) {
	return "AlertEmailListenersaverageprocessingtimeexceedsthreshold";
}


if(msgID.equals("OPS0039")) {
	return "AlertEmailQueryrunninglongerthanexpected";
}


if(msgID.equals("PEGA0009")) {
	return "AlertEmailPegaRULESenginefailedtostart";
}


if(msgID.equals("PEGA0016")) {
	return "AlertEmailCachereducedtotargetsize";
}


if(msgID.equals("PEGA0114")) {
	return "AlertEmailOfflinepartitionsinbroker";
}


if(msgID.equals("DBMS0006")) {
	return "AlertEmailDatabasepasswordexception";
}


if(msgID.equals("OPS0005")) {
	return "AlertEmailDatabaseinrecoverymode";
}


if(msgID.equals("OPS0010")) {
	return "AlertEmailFTSnotinitialized";
}


if(msgID.equals("PEGA0129")) {
	return "AlertEmailTracerfilediskusagelimitreached";
}


if(msgID.equals("PEGA0119")) {
	return "AlertEmaillisteneractivitytimeexceeded";
}


if(msgID.equals("PEGA0120")) {
	return "AlertEmaillistenertimeout";
}


if(msgID.equals("PEGA0121")) {
	return "AlertEmaillistenerconnectionissue";
}


if(msgID.equals("PEGA0128")) {
	return "AlertEmaillistenerauthenticationfailure";
}

		// Reached for any MsgID not listed above, including an empty string. The text is returned
		// like any other result, so a caller can tell it from a scorecard name only by its value.
		return "Call GetCustomScoreCardName";
	}

}
