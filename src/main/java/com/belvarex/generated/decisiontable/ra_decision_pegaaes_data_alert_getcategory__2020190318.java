/*
 * Maps an alert's MsgID property to a category string made of a label and a group joined by '*',
 * for example "DB Bytes Read*Guardrail". The constructor builds one scalar query for MsgID from
 * the Loadtime's QueryBuilderFactory and stores it in a final field. Each evaluate call runs that
 * query against the step page to get the code as a string. It then tests the code against fixed
 * literals one after another and returns the first match. No code is tested twice, so the order of
 * the checks does not change the result. Any code with no match gets the text "Call
 * getCustomCategory" in place of a category.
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
 * Decision Table PegaAES-Data-Alert getCategory
 */
public class ra_decision_pegaaes_data_alert_getcategory__2020190318 extends AbstractDecisionTable  {

  public ra_decision_pegaaes_data_alert_getcategory__2020190318(
    Loadtime environment)
    {
      // ruleTracer is static, so it is set when the class loads and can be passed to the super
      // call. An instance field could not be used in that call, because it is not yet assigned at
      // that point.
      super(ruleTracer);
      // The query is built once per instance and reused by every evaluate call. It reads only the
      // scalar property MsgID and is built with allowMissingPropertyException set on the builder.
      QueryBuilderFactory qbf = environment.get(QueryBuilderFactory.class);
      scalarValueQuery = qbf.create()
    .allowMissingPropertyException()
    .scalarProperty("MsgID")
    .buildScalarValueQuery();
    }

	/**
	 * Final and assigned only in the constructor, so all evaluations on one instance share the
	 * same query object.
	 */
	private final ScalarValueQuery scalarValueQuery;

    /**
     * Static rule metadata (rule key, rule name, ruleset, version and timestamp strings) that the
     * constructor hands to AbstractDecisionTable.
     */
    private static final RuleTraceInfo ruleTracer =
       new RuleTraceInfo(
       "RULE-DECLARE-DECISIONTABLE PEGAAES-DATA-ALERT GETCATEGORY #20210617T022253.978 GMT",
       "PegaAES-Data-Alert getCategory",
       "PegaAES",
       "09-01-01",
       "20210617T022253.978 GMT"
       );

    /**
     * Returns a "label*group" string chosen by an exact match on MsgID. The groups used are
     * Performance, Guardrail, Critical, Summary, Operations, Security, Database and Stability.
     * params is not read.
     */
    @Override
    protected String evaluate (
       com.lanritec.platform.executionengine.runtime.Runtime runtime,
       ClipboardPage myStepPage,
       ParameterPage params
       )
    {

        PegaAPI pega = runtime.getPega();
        PublicAPI tools = runtime.getTools();


        // The 'T' argument is passed through to resolveToString unchanged. All comparisons below
        // use String.equals, so matching is case-sensitive and exact. "pega0001" or " PEGA0001"
        // with a leading space matches nothing and reaches the fallback.
        final String testValue1 = scalarValueQuery
            .resolveToString(tools, myStepPage, 'T');
		
		
		// Each block returns at once on a match, so later checks run only for codes that failed
		// every earlier test. Trace for "PEGA0003": the first two tests fail, the third returns
		// "DB Rollback Time*Performance".
		if (testValue1.equals("PEGA0001"))
        {
              return "Browser Time*Performance";
        }
		
        if (testValue1.equals("PEGA0002"))
        {
              return "DB Commit Time*Performance";
        }
		
        if (testValue1.equals("PEGA0003"))
        {
              return "DB Rollback Time*Performance";
        }
		
        if (testValue1.equals("PEGA0004"))
        {
              return "DB Bytes Read*Guardrail";
        }
		
        if (testValue1.equals("PEGA0005"))
        {
              // PEGA0005, PEGA0006 and PEGA0007 all return the same string, "DB Time*Performance".
              // Several codes can therefore share one category.
              return "DB Time*Performance";
        }
		
        if (testValue1.equals("PEGA0006"))
        {
              // The spaces before the semicolon lie outside the literal and do not change the
              // returned value.
              return "DB Time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0007"))
        {
              return "DB Time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0008"))
        {
              // Summary and Critical groups appear here for startup, failed start and
              // agent-disabled codes, next to the Performance entries above.
              return "PRPC Started*Summary"   ;
        }
		
		
        if (testValue1.equals("PEGA0009"))
        {
              return "PRPC Failed Start*Critical"   ;
        }
		
		
        if (testValue1.equals("PEGA0010"))
        {
              return "Agent Disabled*Critical"   ;
        }
		
		
        if (testValue1.equals("PEGA0011"))
        {
              return "Service Total Time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0012"))
        {
              return "Service Mapping Time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0013"))
        {
              return "Service Activity Time*Performance"   ;
        }
		
		
		
        if (testValue1.equals("PEGA0014"))
        {
              return "Service Interaction Time*Performance"   ;
        }
		
		
		
		
        if (testValue1.equals("PEGA0015"))
        {
              return "Service Parse Time*Performance"   ;
        }
		
		
        // Returned strings may contain spaces in the label part. Only the '*' separates label from
        // group.
        if (testValue1.equals("PEGA0016"))
        {
              return "Cache Reduced*Operations"   ;
        }
		
		
        if (testValue1.equals("PEGA0017"))
        {
              return "Cache Force Reduced*Operations"   ;
        }
		
		
        if (testValue1.equals("PEGA0018"))
        {
              return "PRThreads Limit*Guardrail"   ;
        }
		
		
        if (testValue1.equals("PEGA0019"))
        {
              return "Long Requestor Time*Operations"   ;
        }
		
		
		
		
        if (testValue1.equals("PEGA0020"))
        {
              return "Connect Total Time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0021"))
        {
              return "Declarative Page Memory*Guardrail"   ;
        }
		
		
		
		
        if (testValue1.equals("PEGA0022"))
        {
              return "Rule Cache Disabled*Critical"   ;
        }
		
		
		
		
        if (testValue1.equals("PEGA0023"))
        {
              return "Rule Cache Enabled*Summary"   ;
        }

        if (testValue1.equals("PEGA0024"))
        {
              return "Declarative Network Time*Performance"   ;
        }
		
		
		
		
		
		
        if (testValue1.equals("PEGA0025"))
        {
              return "BLOB Access Required*Guardrail"   ;
        }
				
        if (testValue1.equals("PEGA0026"))
        {
              return "Acquire DB Connection*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0027"))
        {
              return "DB List Rows*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0028"))
        {
              return "Memory Pool Collection*Operations"   ;
        }
		
        if (testValue1.equals("PEGA0029"))
        {
              return "Stream Response Size*Guardrail"   ;
        }

        if (testValue1.equals("PEGA0030"))
        {
              return "Requestor Limit*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0031"))
        {
              return "Stream Overwritten*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0032"))
        {
              return "Invalidated Rules*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0033"))
        {
              return "DB Query Length*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0034"))
        {
              return "Declare Index*Guardrail"   ;
        }

        if (testValue1.equals("PEGA0035"))
        {
            return "Clipboard List Size*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0036"))
        {
              return "PRPC Shutdown*Summary"   ;
        }
		
        if (testValue1.equals("PEGA0037"))
        {
              return "Rule Assembly Time*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0038"))
        {
              return "Cache Find Synch Time*Performance"   ;
        }

        if (testValue1.equals("PEGA0039"))
        {
              return "Blob Size Read*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0040"))
        {
              return "Blob Size Write*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0041"))
        {
              return "Work Object PR_OTHER*Guardrail"   ;
        }
		
        if (testValue1.equals("PEGA0042"))
        {
              return "Package DB Results*Performance"   ;
        }
		

         if (testValue1.equals("PEGA0043"))
        {
              return "ADP Queue Wait Time*Performance"   ;
        }
		
         if (testValue1.equals("PEGA0044"))
        {
              return "Throttle Alerts*Critical"   ;
        }
				
         if (testValue1.equals("PEGA0045"))
        {
              return "ADP Load Wasted*Guardrail"   ;
        }
		
         if (testValue1.equals("PEGA0046"))
        {
              return "ADP Context Setup Wasted*Guardrail"   ;
        }
				
         if (testValue1.equals("PEGA0047"))
        {
              return "ADP Copy Time*Guardrail"   ;
        }
		
         if (testValue1.equals("PEGA0048"))
        {
              return "ADP Context Setup Time*Guardrail"   ;
        }
		
		
         if (testValue1.equals("PEGA0049"))
        {
              return "Lucene Search Unavailable*Critical"   ;
        }
		
         if (testValue1.equals("PEGA0050"))
        {
              return "Virtual List Copy*Guardrail"   ;
        }
		
		
         // There is no test for "PEGA0051", so that code falls through to the fallback text.
         if (testValue1.equals("PEGA0052"))
        {
              return "DataPage Synchronously Loaded*Performance"   ;
        }
		
		
         if (testValue1.equals("PEGA0053"))
        {
              return "DataPage Load Frequency*Guardrail"   ;
        }
		
		
		
		
         if (testValue1.equals("PEGA0054"))
        {
              return "Elasticsearch Time*Performance"   ;
        }
		
		
         if (testValue1.equals("PEGA0055"))
        {
              return "Clock Drift*Operations"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0056"))
        {
              return "Defragment PR_SYS_LOCKS*Performance"   ;
        }
		
		
		
         // There is no test for "PEGA0057", so it too reaches the fallback.
         if (testValue1.equals("PEGA0058"))
        {
              return "DSM IH Read*Performance"   ;
        }
		
		
         if (testValue1.equals("PEGA0059"))
        {
              return "DSM IH Write*Performance"   ;
        }
		
		
         if (testValue1.equals("PEGA0060"))
        {
              return "DSM IH Read Row*Performance"   ;
        }
		
		
         if (testValue1.equals("PEGA0061"))
        {
              return "DSM IH Write Row*Performance"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0062"))
        {
              return "DSM Data Flow Time*Performance"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0063"))
        {
              return "DSM Strategy Time*Performance"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0064"))
        {
              return "DSM Strategy Rows*Performance"   ;
        }
		
		
		
		
         if (testValue1.equals("PEGA0065"))
        {
              return "ADM Response Time*Performance"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0066"))
        {
              return "Mobile Data Sync*Operations"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0067"))
        {
              return "Social media error*Operations"   ;
        }
		
		
         if (testValue1.equals("PEGA0068"))
        {
              return "Social media warning*Operations"   ;
        }
		
		
		
         if (testValue1.equals("PEGA0069"))
        {
              return "Client page load time*Performance"   ;
        }
		
		
        if (testValue1.equals("PEGA0070"))
        {
              return "ADM Memory*Operations"   ;
        }
		
		
		
        if (testValue1.equals("PEGA0071"))
        {
              return "VBD Memory*Operations"   ;
        }
		
		
		
        if (testValue1.equals("PEGA0072"))
        {
              return "DSM Data Flow Failed*Operations"   ;
        }
		
		
		
        if (testValue1.equals("PEGA0073"))
        {
              return "DSM Data Flow Error*Operations"   ;
        }
		
		
		
        if (testValue1.equals("PEGA0074"))
        {
              return "DDS Write*Performance"   ;
        }
		
		
		if (testValue1.equals("PEGA0075"))
        {
              return "DDS Read*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0076"))
        {
              return "DSM Node Unreachable*Operations"   ;
        }
		
        if (testValue1.equals("PEGA0077"))
        {
              return "DSM DF Assignment*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0078"))
        {
              return "DSM DF Compose Shape*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0079"))
        {
              return "DDS Write Size*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0080"))
        {
              return "DDS Read Size*Performance"   ;
        }
		
        if (testValue1.equals("PEGA0081"))
        {
              return "VBD Query Time*Performance"   ;
        }
		
		
        // "PEGA0082" and "PEGA0083" are not skipped. They are tested further down, near the end of
        // the chain, with the same first-match result.
        if (testValue1.equals("PEGA0084"))
        {
              return "Elasticsearch indexing*Operations"   ;
        }
		
  		
        if (testValue1.equals("PEGA0085"))
        {
              return "DDS Disk space*Operations"   ;
        }
		
        if (testValue1.equals("PEGA0086"))
        {
              return "Requestor Lock*Operations"   ;
        }
		
		 if (testValue1.equals("PEGA0087"))
        {
              return "Service SLA violation*Operations"   ;
        }
		
		 // Of "PEGA0088" to "PEGA0097", only "PEGA0090" is tested, further down. The others reach
		 // the fallback.
		 if (testValue1.equals("PEGA0098"))
        {
              return "Job Scheduler Registration*Operations"   ;
        }
		
		 if (testValue1.equals("PEGA0099"))
        {
              return "Job Scheduler Failure*Operations"   ;
        }
		
		 if (testValue1.equals("PEGA0100"))
        {
              return "Queue processor registration failed*Operations"   ;
        }
		
		 if (testValue1.equals("PEGA0101"))
        {
              return "Queue Processor Stream Node*Operations"   ;
        }
		
		// "PEGA0102" is tested later in the chain, while "PEGA0105" and "PEGA0107" have no test
		// anywhere.
		if (testValue1.equals("PEGA0103"))
        {
              return "Queue Processor Run Failed*Operations"   ;
        }
 
		
		if (testValue1.equals("PEGA0104"))
        {
              return "Insufficient Thread Pool Size*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0106"))
        {
              return "Conflicting Queries*Operations"   ;
        }

		
		 // SECU codes all return labels in the Security group, the only place that group is used.
		 if (testValue1.equals("SECU0001"))
        {
              return "HTTP Request Corrupted*Security"   ;
        }
		
		 if (testValue1.equals("SECU0002"))
        {
              return "XML received in post data for web node requestor*Security"   ;
        }
		
		 if (testValue1.equals("SECU0003"))
        {
              return "Rule Not Allowed to run*Security"   ;
        }
		
		 if (testValue1.equals("SECU0004"))
        {
              return "Stream Not Allowed to run*Security"   ;
        }
		
		 if (testValue1.equals("SECU0005"))
        {
              return "Invalid characters in thread name*Security"   ;
        }
		
		 if (testValue1.equals("SECU0006"))
        {
              return "Excessive Login Attempts*Security"   ;
        }
		
		 if (testValue1.equals("SECU0007"))
        {
              return "Rule could not be executed*Security"   ;
        }
		
		 if (testValue1.equals("SECU0008"))
        {
              return "CSRF Detected and Blocked*Security"   ;
        }
		
		if (testValue1.equals("SECU0009"))
        {
              return "Security Policy Violated*Security"   ;
        }
		
		 // DBMS codes start at 0002. "DBMS0001" has no test and reaches the fallback.
		 if (testValue1.equals("DBMS0002"))
        {
              return "Socket Time-out*Operations"   ;
        }
		
		 if (testValue1.equals("DBMS0003"))
        {
              return "Report Time-out*Operations"   ;
        }
		
		if (testValue1.equals("DBMS0004"))
        {
              return "Report Join Failure*Operations"   ;
        }

		if (testValue1.equals("DBMS0005"))
        {
              return "Unoptimized property*Operations"   ;
        }
		
		if (testValue1.equals("DBMS0006"))
        {
              return "Database password exception*Operations"   ;
        }
		
		if (testValue1.equals("DBMS0007"))
        {
              return "Missing Columns in Table*Operations"   ;
        }
		
		
		if (testValue1.equals("DBMS0008"))
        {
              return "Unavailable pr_read_stream_function*Operations"   ;
        }
				
		
		if (testValue1.equals("DBMS0009"))
        {
              return "Oracle database deadlock*Operations"   ;
        }
		
	    // This is the only DBMS code whose group is "Database" rather than "Operations".
	    if (testValue1.equals("DBMS0010"))
        {
              return "DB idle-in-transaction state*Database"   ;
        }
					
		if (testValue1.equals("INTG0001"))
        {
              return "Connect-REST Time-out*Operations"   ;
        }
		
		if (testValue1.equals("INTG0002"))
        {
              return "Connect-FTP Failure*Operations"   ;
        }

        if (testValue1.equals("INTG0003"))
        {
              return "Outbound Mapping Exceptions*Operations"   ;
        }		
		
		
		if (testValue1.equals("INTG0004"))
        {
              return "Connect-SOAP Time-out*Operations"   ;
        }
		
		
		// LOCK0001 is the single LOCK code tested. Its result is in the Operations group.
		if (testValue1.equals("LOCK0001"))
        {
              return "Lock Gone Exception*Operations"   ;
        }
       

		
		// OPS codes have three letters followed by four digits and are matched as whole strings
		// like the others. "OPS0001", "OPS0002", "OPS0004" and "OPS0019" have no test.
		if (testValue1.equals("OPS0003"))
        {
              return "Requestor Pool Locked*Operations"   ;
        }
		
		if (testValue1.equals("OPS0005"))
        {
              return "Database Recovery Mode*Operations"   ;
        }
		
		if (testValue1.equals("OPS0006"))
        {
              return "AL Ticket Failure*Operations"   ;
        }

		if (testValue1.equals("OPS0007"))
        {
              return "DB Connections Unavailable*Operations"   ;
        }
		
		if (testValue1.equals("OPS0008"))
        {
              return "Tomcat Connection Pool*Operations"   ;
        }

		if (testValue1.equals("OPS0009"))
        {
              return "Database Configuration*Operations"   ;
        }
		
		if (testValue1.equals("OPS0010"))
        {
              return "FTS Not Initialized*Operations"   ;
        }
		
		if (testValue1.equals("OPS0011"))
        {
              return "Hazelcast instance is not Active*Operations"   ;
        }
		
		if (testValue1.equals("OPS0012"))
        {
              return "Application stack trace*Operations"   ;
        }		

		if (testValue1.equals("OPS0013"))
        {
              return "Elasticsearch unstable*Operations"   ;
        }

		if (testValue1.equals("OPS0014"))
        {
              return "Search Update Latency*Operations"   ;
        }
		
		if (testValue1.equals("OPS0015"))
        {
              return "Agent Status Issue*Operations"   ;
        }
		
		if (testValue1.equals("OPS0016"))
        {
              return "No space left on device*Operations"   ;
        }

		if (testValue1.equals("OPS0017"))
        {
              return "Queue processor partition state failure*Operations"   ;
        }
		
		if (testValue1.equals("OPS0018"))
        {
              return "BIX extraction failure*Operations"   ;
        }
		
				// The extra indentation here has no effect. The block is an independent if that
				// returns on a match like the rest.
				if (testValue1.equals("OPS0020"))
        {
              return "Database connection state issue*Operations"   ;
        }
        
				
		if (testValue1.equals("OPS0021"))
        {
			return "Cannot start Kafka broker*Operations";
        }
		
		// SMTP codes sit between OPS0021 and OPS0022. Because every code is distinct and each
		// match returns, this placement does not change any result.
		if (testValue1.equals("SMTP0001"))
        {
              return "SMTP Connection Error*Operations"   ;
        }
		
		if (testValue1.equals("SMTP0002"))
        {
              return "SMTP Connection Reset*Operations"   ;
        }
		
		if (testValue1.equals("SMTP0003"))
        {
              return "Email Client Failure*Operations"   ;
        }
				
		if (testValue1.equals("OPS0022"))
        {
              return "Unknown Host*Operations"   ;
        }
		
		// These PEGA codes are out of numeric order. A lookup depends only on whether some test
		// matches, not on its position.
		if (testValue1.equals("PEGA0113"))
        {
              return "Under-replicated partitions*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0114"))
        {
              return "Offline partitions count*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0108"))
        {
              return "Split-brain issue*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0102"))
        {
              return "Queue Processor Schedule*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0111"))
        {
              return "Authentication failed*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0112"))
        {
              return "Connection time-out*Operations"   ;
        }
		
		if (testValue1.equals("OPS0023"))
        {
              return "Service package time-out*Operations"   ;
        }
		
		if (testValue1.equals("OPS0024"))
        {
              return "Java heap out of memory*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0082"))
        {
              return "DSM Data Flow*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0083"))
        {
              return "DSM Data Flow Status*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0090"))
        {
              return "Hazelcast Partition*Operations"   ;
        }
		
		if (testValue1.equals("OPS0025"))
        {
              return "Metaspace is out of memory*Operations"   ;
        }
		
		if (testValue1.equals("OPS0026"))
        {
              return "S3 Connection pool time-out*Operations"   ;
        }
		
		if (testValue1.equals("OPS0027"))
        {
              return "Agent excessive run duration*Operations"   ;
        }
		
		if (testValue1.equals("OPS0028"))
        {
              return "Agent has stale data*Operations"   ;
        }
		
		if (testValue1.equals("OPS0029"))
        {
              return "Correspondence queue latency*Operations"   ;
        }
		
		if (testValue1.equals("OPS0030"))
        {
              return "Correspondence queue failure*Operations"   ;
        }
		
		if (testValue1.equals("OPS0031"))
        {
              return "Email processing failure*Operations"   ;
        }
		
		if (testValue1.equals("OPS0032"))
        {
              return "Email messaging*Operations"   ;
        }
		
		if (testValue1.equals("OPS0033"))
        {
              return "Email connection timeout*Operations"   ;
        }
		
		if (testValue1.equals("OPS0034"))
        {
              return "Listener disabled*Operations"   ;
        }
		
		if (testValue1.equals("OPS0035"))
        {
              return "Listeners errors*Operations"   ;
        }
		
		if (testValue1.equals("OPS0036"))
        {
              return "Listener stopped*Operations"   ;
        }
		
		

		
		if (testValue1.equals("OPS0037"))
        {
              return "Listener Request Threshold*Operations"   ;
        }
		
		if (testValue1.equals("OPS0038"))
        {
              return "Listener TimeThreshold*Operations"   ;
        }
		
		// GC0001 and GC0002 have two letters and four digits and map to "Major GC" and "Minor GC"
		// in the Operations group.
		if (testValue1.equals("GC0001"))
        {
              return "Major GC*Operations"   ;
        }
		
		if (testValue1.equals("GC0002"))
        {
              return "Minor GC*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0117"))
        {
              return "QP Long Running Activity*Performance"   ;
        }
		
		if (testValue1.equals("PEGA0118"))
        {
              return "JS Long Running Activity*Performance"   ;
        }
		
		if (testValue1.equals("OPS0039"))
        {
              return "Query Time*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0129"))
        {
              return "Tracer File Limit*Operations"   ;
        }

		
        if (testValue1.equals("PEGA0130"))
        {
              return "JS Run Long*Performance"   ;
        }
        
        // Stability is used here and by the heartbeat and safe-mode codes below.
        if (testValue1.equals("PEGA0131"))
        {
              return "Detected slow data flow component*Stability"   ;
        }
		
		if (testValue1.equals("PEGA0119"))
        {
              return "Email Listener Activity Time*Operations"   ;
        }

		if (testValue1.equals("PEGA0120"))
        {
              return "Email Listener Timeout*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0121"))
        {
              return "Email Listener Connection Issue*Operations"   ;
        }
		
		if (testValue1.equals("PEGA0125"))
        {
              return "Heartbeat failed*Stability"   ;
        }
		
		
		if (testValue1.equals("PEGA0126"))
        {
              return "Entering safe mode*Stability"   ;
        }
		
		if (testValue1.equals("PEGA0127"))
        {
              return "Recovered from safe mode*Stability"   ;
        }

		// The else binds only to this last if. Every earlier if returns on a match, so the else
		// branch is reached exactly when no listed code matched.
		if (testValue1.equals("PEGA0128"))
        {
              return "Email Listener Authentication Issue*Operations"   ;
        }

        else
        {
              // This literal is not in "label*group" form. Callers get it for any unmatched MsgID,
              // including an empty string, and must handle it separately from real categories.
              return  "Call getCustomCategory"   ;
        }




    }

}
