package com.lanritec.belvarex.data.external.rd.validators;

import com.lanritec.belvarex.data.external.rd.model.BasicInfo;
import com.lanritec.belvarex.data.external.rd.model.HavingInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.RankInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.RankType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One possible db is Couchbase db which has an enhanced version of SQL called N1QL, which is the querying part of the Couchbase database.
 * But N1QL is a little bit far from the standard SQL so it doesn't support some features like joins and subreports.
 * So actually the validator checks that report definition corresponds to capabilities of the N1QL query language.
 * Created report definitions are used by the server side, and at the server side SQL queries are created dynamically for the specific db
 * such as PG, Cassandra, DB2, MSSQL, Couchbase etc. So it is a 'must' to check whether created report definition can be successfully
 * executed on Couchbase db.
 * 
 * The following features are not supported by N1QL language, so the validator checks that:
 * 	1. report definition doesn't have 'join' branch
 * 	2. report definition doesn't have subreports
 * 	3. report definition doesn't have multiple prefixes
 * 	4. report definition doesn't have 'aggregate' filters
 * 	5. report definition doesn't have own functions (i.e. "@Property(1+1)") 
 *
 */

public class ReportContentN1qlValidator implements Validator {
    private static final String VERSION =
        ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(ReportContentN1qlValidator.class);
    
	private final List<String> issues = new ArrayList<>();

	@Override
	public boolean validate(ReportContent reportContent) {
		boolean isJoinIssueExist = false;
		issues.clear();
		
		BasicInfo info=reportContent.getBasicInfo();
		if(info == null || info.isQueryOnlyMode()) {
			return true;	// no report definition - no problem
		}
		
		// take care of 'top' or 'bottom'
		RankInfo rankInfo = reportContent.getRankInfo();
		if(rankInfo != null) {
			RankType type = rankInfo.getRankType();
			if(type == RankType.TOP || type == RankType.BOTTOM) {
				issues.add("Report definitions using top or bottom rank are not supported on data mapped to Couchbase data store");
			}
		}
		
		// take care of aggregation filters
		HavingInfo havingInfo = reportContent.getHavingInfo();
		if(havingInfo != null && havingInfo.hasFilters()) {
			issues.add("Report definitions using filter conditions for aggregated data are not supported on data mapped to Couchbase data store");
		}
		
		// take care of joins
		List<Join> joins = reportContent.getJoins();
		if(joins != null) {
			// Only a non-empty join list counts; a null list is skipped.
			if (joins.size() > 0) {
				issues.add("Report definitions using join clause are not supported on data mapped to Couchbase data store");
				isJoinIssueExist = true;
			}
		}
		
		// take care of subreports
		List<SubReport> subReports = reportContent.getSubreports();
		SubReport subReport = reportContent.getSubreportFrom();
		if(info.isSubReport() || subReport != null || subReports.size() > 0) {
			issues.add("Report definitions using subreports are not supported on data mapped to Couchbase data store");
		}
		
		// only one data source (i.e. one prefix)
		Collection<String> values =  reportContent.getPrefixToClassMap().values();
		// Skipped when a join was already reported, since joins bring in the extra prefixes.
		if (values != null && values.size() > 1) {
			if (!isJoinIssueExist) {
				issues.add("Report definitions using multiple data sources are not supported on data mapped to Couchbase data store");
			}
		}
		
		// take care of functions
		for(ListField listField : reportContent.getListFields()) {
			if(listField.isFunction() || listField.isAnalyticFunction()) {
				issues.add("Report definitions using Function Aliases are not supported on data mapped to Couchbase data store");
				break;
			}
		}
		
		// take care of functions in filters
		for(Filter filter : reportContent.getFilterInfo().getFilters()) {
			if(hasFilterAFunction(filter)) {
				issues.add("Report definitions using Function Aliases in filters are not supported on data mapped to Couchbase data store");
				break;
			}
		}		
		
		return issues.size() > 0 ? false : true;
	}
	
	@Override
	public List<String> getIssues() {
		List<String> issuesCopy = new ArrayList<>();
		issuesCopy.addAll(issues);
		return issuesCopy;
	}
	
	private boolean hasFilterAFunction(Filter filter) {
		// Both operands must be non-null, or isFieldAFunction throws.
		return isFieldAFunction(filter.getLeftOperand()) || isFieldAFunction(filter.getRightOperand());
	}
	
	private boolean isFieldAFunction(Field field) {
		return field.isAnalyticFunction() || field.isFunction();
	}

}
