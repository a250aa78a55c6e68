/*
 * Turns a non-summary report that names a rank field into a ranked report. It marks the report as
 * ranked and order-ignoring and checks that a row count or a rows parameter is given. It then
 * resolves the rank field through the inherited field resolution and appends a generated integer
 * pzRank column to the list fields. A fixed row count is bound as a prepared value at once, while
 * a named rows parameter only sets the late-resolve flag. Set queries get a distinct rank column
 * alias and finish with the ranked flag cleared.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Field;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Collections;

public class RankResolver extends AbstractFieldResolver implements Resolver{
	
	private static final String VERSION = ModuleVersion.register("$Id: RankResolver.java 191861 2016-05-10 08:51:47Z AlexMorgan $");
	
	static final LogHelper oLog = new LogHelper(RankResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage oParams, final PRThread thread) {
		
		// Summary reports and reports whose rank field is missing or has a blank name are left
		// untouched; none of the steps below run for them.
		if(!isRankedReport(content)){
			return;
		}
		content.getBasicInfo().setRanked(true);
		content.getBasicInfo().setIgnoreOrder(true);
		DatabaseType databaseType = content.getBasicInfo().getDatabaseType();
		// Validation runs after the ranked and ignore-order flags are set, so a report that fails
		// validation still carries them.
		validate(content, thread);
		
		/*
		 * Resolve rank field
		 */
		resolveFields(Collections.singletonList(content.getRankInfo().getField()), content, thread);
		/* Set query support: the rank column alias is truncated (for Oracle) and suffixed with R1
		 * so that it differs from the other column alias.
		 */
		if (!content.getSetQueries().isEmpty() || content.getBasicInfo().isSetQuery()) {
			String columnAlias = content.getRankInfo().getField().getColumnAlias();
			columnAlias = truncate(columnAlias, content.getBasicInfo().getDatabaseType());
			content.getRankInfo().getField().setColumnAlias(columnAlias + "R1");
		}
		/*
		 * Add Rank field
		 */
		content.getListFields().add((ListField) getRankField(content, databaseType));
		
		// With no rows parameter, the positive row count that validate requires is bound now;
		// otherwise only the late-resolve flag is set and no prepared value is added here.
		if(StringUtils.isBlank(content.getRankInfo().getRowsParam())){
			addPreparedValue(content);
		}else{
			content.getRankInfo().setLateResolve(true);
		}
		
		// Set queries are not treated as ranked reports.
		if (content.getBasicInfo().isSetQuery()) {
			// Clearing the flag after the rank field has been resolved and added keeps the pzRank
			// column and the suffixed alias in the content while the report no longer counts as
			// ranked.
			content.getBasicInfo().setRanked(false);
		}
	}

	private String truncate(String columnAlias, DatabaseType databaseType) {
		// Example: on Oracle a 29-character alias is cut to 28 characters and becomes 30 with R1
		// appended, while a 28-character alias is kept whole and also ends at 30; other databases
		// never shorten it.
		if (DatabaseType.ORACLE.equals(databaseType) && columnAlias.length() >= 29) {
			columnAlias = columnAlias.substring(0, 28);
		}
		return columnAlias;
	}

	private void validate(ReportContent content, PRThread thread){
		// Fails only when both sources of the count are unusable, a rows value of zero or less
		// together with a blank rows parameter; either a positive rows value or a rows parameter
		// on its own passes.
		if(content.getRankInfo().getRows() <= 0 && StringUtils.isBlank(content.getRankInfo().getRowsParam())){
			ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNumRowsInRankNotValid"), content);
		}
	}
	
	@Override
	protected void handleSubReportDirectReference(ProjectionField field, PRThread thread, ReportContent content){
		// Overrides the inherited hook so that a sub-report direct reference met while resolving
		// the rank field raises a localized validation error.
		ValidationUtils.throwException(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzDoNotMatchSubReptInRank"), content);
	}
	
	private Field getRankField(ReportContent content, DatabaseType databaseType){
		// The rank column is a synthetic INTEGER field on the base table prefix and report class
		// with the fixed alias pzRank, so the query can list the computed rank like any other
		// column.
		ProjectionField f =  new ListField(".pzRank", "pzRank");
		f.setPrefix(content.getBasicInfo().getBaseTablePrefix());
		f.setClassName(content.getBasicInfo().getClassName());
		f.setPropertyName("pzRank");
		f.setPropertyType(PropertyType.INTEGER);
		f.setColumnType(DatabaseUtils.getColumnTypeForPegaType(databaseType, PropertyType.INTEGER));
		f.setColumnAlias("pzRank");
		f.setReferenceType(ReferenceType.STANDARD);
		
		return f;
	}
	
	private void addPreparedValue(ReportContent content){
		String rows = String.valueOf(content.getRankInfo().getRows());
		// The row count is turned into text and passed as an INTEGER column and property value;
		// the same Value is stored as the runtime rows and registered as a prepared value of the
		// content.
		Value value = PrepValUtils.getAppropriateValue(rows, content, ColumnType.INTEGER, content.getBasicInfo().getDatabaseType(), 
				PropertyType.INTEGER, 'A');
		content.getRankInfo().setRuntimeRows(value);
		PrepValUtils.addPreparedValue(value, content);
	}
	
	private boolean isRankedReport(ReportContent content){
		if(!content.getBasicInfo().isSummary() && content.getRankInfo().getField() != null && !StringUtils.isBlank(content.getRankInfo().getField().getName())){
			return true;
		}
		return false;
	}
	
	@Override
	public String getName() {
		return "RankField";
	}
}
