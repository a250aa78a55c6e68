package com.lanritec.belvarex.data.external.rd.validators;

import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.RankInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>
 * The validator checks that report definition corresponds to capabilities of the Cassandra query language. As Cassandra 
 * does not support all features (such as JOINS and subreports) existing in standard SQL languages, we need a 
 * mechanism to check whether a report definition can be successfully executed on Cassandra data store or not. 
 * </p>
 * 
 * The following features are not supported when reporting upon Cassandra data stores:
 * <ol>
 *  <li>top or bottom rank
 * 	<li>aggregation filters
 *  <li>'count distinct' aggregations
 * 	<li>multiple prefixes
 * 	<li>joins
 * 	<li>subreports
 * 	<li>mixing aggregated fields with list or group fields
 *  <li>functions (i.e. "@Property(1+1)") 	
 * </ol>
 *
 */
public class ReportContentCassandraValidator implements Validator {
	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	private final List<String> issues = new ArrayList<String>();
	
	public ReportContentCassandraValidator() {
	}

	@Override
	public boolean validate(ReportContent reportContent) {
		boolean isJoinIssueExist = false;
		issues.clear();
		
		BasicInfo info=reportContent.getBasicInfo();
		// A missing BasicInfo or query-only mode skips every check and passes, leaving the issue
		// list empty.
		if(info == null || info.isQueryOnlyMode()) {
			return true;	// no report definition - no problem
		}
		
		// Cannot support 'top' nor 'bottom'
		RankInfo rankInfo = reportContent.getRankInfo();
		if(rankInfo != null) {
			RankType type = rankInfo.getRankType();
			if(type == RankType.TOP || type == RankType.BOTTOM) {
				issues.add("Report definitions using top or bottom rank are not supported on data mapped to Cassandra data store");
			}
		}
		
		// Cannot support filters that are applied to aggregated data
		HavingInfo havingInfo = reportContent.getHavingInfo();
		if(havingInfo != null && havingInfo.hasFilters()) {
			issues.add("Report definitions using filter conditions for aggregated data are not supported on data mapped to Cassandra data store");
		}
		
		// No joins
		List<Join> joins = reportContent.getJoins();		
		if(joins != null) {
			if (!joins.isEmpty()) {
				issues.add("Report definitions using join clause are not supported on data mapped to Cassandra data store");
				isJoinIssueExist = true;
			}
		}
		
		// No subreports
		List<SubReport> subReports = reportContent.getSubreports();
		SubReport subReport = reportContent.getSubreportFrom();
		// Unlike joins, the subreport list is not checked for null, so a null list here would
		// throw.
		if(info.isSubReport() || subReport != null || !subReports.isEmpty()) {
			issues.add("Report definitions using subreports are not supported on data mapped to Cassandra data store");
		}
		
		// only one data source (i.e. one prefix)
		Collection<String> values =  reportContent.getPrefixToClassMap().values();
		if (values != null && values.size() > 1) {
		    // A join already adds several prefixes, so this avoids reporting the same cause twice.
		    if (!isJoinIssueExist) {
		        issues.add("Report definitions using multiple data sources are not supported on data mapped to Cassandra data store");
		    }
		}
		
		// No mixtures of aggregated and non-aggregated fields
		if(!reportContent.getAggregateFields().isEmpty()) {
			if(!reportContent.getListFields().isEmpty() || !reportContent.getGroupFields().isEmpty()) {
				issues.add("Report definitions using mixed aggregated fields and normal/group fields are not supported on data mapped to Cassandra data store");
			}
		}
		
		// Adds one message for each count-distinct field, so the same message may appear more than
		// once.
		for(AggregateField aggregateField : reportContent.getAggregateFields()) {
			if(aggregateField.getAggregateType() == AggregateType.COUNTDISTINCT) {
				issues.add("Report definitions using 'count distinct' are not supported on data mapped to Cassandra data store");
			}				
		}
		
		// Cassandra does not support functions
		for(ListField listField : reportContent.getListFields()) {
			if(listField.isFunction() || listField.isAnalyticFunction()) {
				issues.add("Report definitions using Function Aliases are not supported on data mapped to Cassandra data store");
				break;
			}
		}
		
		return issues.isEmpty();
	}
	
	@Override
	public List<String> getIssues()
	{
		// Returns a copy, so the next validate call cannot change a list the caller already holds.
		List<String> issuesCopy = new ArrayList<>();
		issuesCopy.addAll(issues);
		return issuesCopy;
	}
	
}
