/*
 * Checks that each set-operation sub-report projects the same column layout as the main report
 * and, when one does not, updates the main report content through ResolverUtils. validate builds
 * the main report's ordered column types and its list of stream-read property names, then
 * validateSetReportInfo builds the same two lists for each sub-report and compares them by
 * position. A sub-report is rejected for a differing column count, a differing type at any
 * position, any stream-read projected field, or a stream-read rank field in either report.
 * logExceptionOrWarn decides whether a rejection throws or only warns. The check runs only when
 * the report uses implementation classes and includes all descendant classes.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetQueryValidationResolver implements Resolver {

	private final static String VERSION = ModuleVersion.register("$Id: SetQueryValidationResolver.java 188626 2016-04-21 05:20:28Z ExampleUser $");
	static final LogHelper oLog = new LogHelper(SetQueryValidationResolver.class);
	/**
	 * Delegates to validate, which works by mutating content and returns nothing.
	 */
	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		validate(content, paramPage, thread);

	}

	private void validate(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Both flags must be true for validation to run; if either is false the content is left
		// untouched.
		if (!content.getBasicInfo().isUseImplementationClass()) {
			return;
		} else {
			if (!content.getBasicInfo().isIncludeAllDescendantClasses()) {
				return;
			}
		}
		boolean isValidSetReport = false;
		
		// Column types are kept in projection order so they can be compared by position; names of
		// fields flagged readFromStream are collected separately.
		List<ColumnType> mColTypes = new ArrayList<>();
		List<String> mUnexposedProp = new ArrayList<>();
		// A lone aggregate named "*" with no group fields is handled like a list report, so list
		// fields define the columns; otherwise summary reports project aggregates first and then
		// groups, and that order fixes each column's position.
		if(content.getAggregateFields().size() == 1 && content.getAggregateFields().get(0).getName().equals("*") && content.getGroupFields().isEmpty()){
			addFieldsInfo(content.getListFields(), mColTypes, mUnexposedProp);
		}else{
			if(content.getBasicInfo().isSummary()){
				addFieldsInfo(content.getAggregateFields(), mColTypes, mUnexposedProp);
				addFieldsInfo(content.getGroupFields(), mColTypes, mUnexposedProp);
			}else{
				addFieldsInfo(content.getListFields(), mColTypes, mUnexposedProp);
			}
		}
		
		// Stops at the first invalid sub-report: the main content is updated once with the false
		// flag and the remaining sub-reports are not checked. If logExceptionOrWarn throws
		// instead, the exception leaves before this update.
		Iterator<SubReport> it = content.getSetQueries().iterator();
		while (it.hasNext()) {
			SubReport sr = it.next();
			isValidSetReport = validateSetReportInfo(sr, content, mColTypes, mUnexposedProp);

			if(!isValidSetReport ){
				ResolverUtils.updateMainReportContent(content, false, thread, paramPage, true);
				return;
			}
		}
		
	}

	/**
	 * Sub-reports whose base table prefix is not in the main report's set operation info are
	 * skipped and count as valid; otherwise the result is true only when every check below passes.
	 */
	private boolean validateSetReportInfo(SubReport sr, ReportContent content, List<ColumnType> mColTypes, List<String> mUnexposedProp) {
		if(!content.getSetOperationInfo().contains(sr.getContent().getBasicInfo().getBaseTablePrefix()))
			return true;
		
		List<ListField> listFields = sr.getContent().getListFields();
		List<AggregateField> aggregateFields = sr.getContent().getAggregateFields();
		List<GroupField> groupFields = sr.getContent().getGroupFields();
		
		List<ColumnType> uColTypes = new ArrayList<>();
		List<String> uUnexposedProp = new ArrayList<>();
		// Applies the same column-source selection as for the main report, so both type lists are
		// built with the same ordering rules.
		if(sr.getContent().getAggregateFields().size() == 1 && sr.getContent().getAggregateFields().get(0).getName().equals("*") && sr.getContent().getGroupFields().isEmpty()){
			addFieldsInfo(listFields, uColTypes, uUnexposedProp);
		}else{
			if(sr.getContent().getBasicInfo().isSummary()){
				addFieldsInfo(aggregateFields, uColTypes, uUnexposedProp);
				addFieldsInfo(groupFields, uColTypes, uUnexposedProp);
			}else{
				addFieldsInfo(listFields, uColTypes, uUnexposedProp);
			}
		}

		boolean isValidSetReport = false;
		String msg = null;
		//Data types not comparable
		if(mUnexposedProp.isEmpty() && uUnexposedProp.isEmpty()){
			// Column counts are compared first, so the loop can index the sub-report list at the
			// same position as the main report's list.
			if(mColTypes.size() != uColTypes.size()){
				msg = "Union not applied because class[" + content.getBasicInfo().getClassName()+","+sr.getContent().getBasicInfo().getClassName()+"] tables select different column counts["+ mColTypes.size() + "," + uColTypes.size()+ "]";
				logExceptionOrWarn(msg, content);
				return false;
			}
			// Types are compared with != at each position; for example, with three columns each, a
			// mismatch at index 1 stops the loop there and reports the sub-report property found
			// at position 1.
			for(int index=0; index<mColTypes.size(); index++){
				if(mColTypes.get(index) != uColTypes.get(index)){
					// getPropertyName maps the position back to the sub-report field so the
					// message names a property.
					String property = getPropertyName(sr, listFields, aggregateFields, groupFields, index);
					msg = "Union not applied because property:" + property + " in class[" + content.getBasicInfo().getClassName()+","+sr.getContent().getBasicInfo().getClassName()+"] tables are of different types["+ mColTypes.get(index) + "," + uColTypes.get(index)+ "]";
					logExceptionOrWarn(msg, content);
					return false;
				}
			}
			//Check if rank property is a part of select field or order by
			if(content.getRankInfo().getField().isReadFromStream()){
				msg = "Union not applied because rank property:" + content.getRankInfo().getField().getPropertyName() + " is not optimized in class " + content.getBasicInfo().getClassName();
				logExceptionOrWarn(msg, content);
				return false;
			}
			if(sr.getContent().getRankInfo().getField().isReadFromStream()){
				msg = "Union not applied because rank property:" + sr.getContent().getRankInfo().getField().getPropertyName() + " is not optimized in class " + sr.getContent().getBasicInfo().getClassName();
				logExceptionOrWarn(msg, content);
				return false;
			}
			isValidSetReport = true;
		}else{
			// When both reports have stream-read properties, the sub-report message replaces the
			// main one. isValidSetReport stays false on this path.
			if(!mUnexposedProp.isEmpty()){
				msg = "Union not applied because properties" + mUnexposedProp.toString() + " are not optimized in "+ content.getBasicInfo().getClassName();
			}
			if(!uUnexposedProp.isEmpty()){
				msg = "Union not applied because properties" + uUnexposedProp.toString() + " are not optimized in " + sr.getContent().getBasicInfo().getClassName(); 
			}
			logExceptionOrWarn(msg, content);
		}
		return isValidSetReport;
	}

	private void logExceptionOrWarn(String msg, ReportContent content) {
		// For metadata unions the mismatch becomes an exception via ValidationUtils; other reports
		// get a forced warning, and the caller's false result drives the content update.
		if(content.getBasicInfo().isMetadataUnion()){
			ValidationUtils.throwException(msg, content);
		}else{
			oLog.warnForced(msg);
		}
	}

	/**
	 * Rank fields add nothing to either list; every other field appends its column type, and its
	 * property name too when read from stream. Both lists are appended to, never cleared.
	 */
	private void addFieldsInfo(List<? extends ProjectionField> fields, List<ColumnType> colType, List<String> exposedProp) {
		for(ProjectionField field: fields){
			if(!field.isRank()){
				colType.add(field.getColumnType());
				if(field.isReadFromStream()){
					exposedProp.add(field.getPropertyName());
				}
			}
		}
		
	}

	/**
	 * index is a position in the projected column list; in summary mode positions past the
	 * aggregates map into group fields, e.g. with 2 aggregates, index 3 gives groupFields.get(1).
	 */
	private String getPropertyName(SubReport sr, List<ListField> listFields, List<AggregateField> aggregateFields, List<GroupField> groupFields, int index) {
		String property ;
		if(sr.getContent().getAggregateFields().size() == 1 && sr.getContent().getAggregateFields().get(0).getName().equals("*") && sr.getContent().getGroupFields().isEmpty()){
			property = listFields.get(index).getPropertyName();
		}else{
			if(sr.getContent().getBasicInfo().isSummary()){
				if(index + 1 > aggregateFields.size())
					property = groupFields.get(index-aggregateFields.size()).getPropertyName();
				else 
					property = aggregateFields.get(index).getPropertyName();
			}else{
				property = listFields.get(index).getPropertyName();
			}
		}
		return property;
	}

	/**
	 * SqlReportResolver uses this name as the validation section key in validation mode.
	 */
	@Override
	public String getName() {
		return "SetQueryValidation";
	}

}
