/*
 * Adds the base class's key properties to a report's selected fields. resolve first checks whether
 * the report's settings allow key properties at all, then looks up the base class definition. For
 * a class mapped to an external table it adds that class's key properties that map to a column;
 * otherwise it adds the report's own row keys. Each key is added only when not already selected,
 * and database failures surface as UnexpectedResolveReportException.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.SortType;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.ClassDefinition;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

import java.util.Iterator;
import java.util.List;

/**
 * This class will build the list fields of the keyproperties of the base tables
 * 	class
 */
public class KeyPropertiesResolver implements Resolver {

	private static final String VERSION = ModuleVersion.register("$Id: KeyPropertiesResolver.java 194395 2016-05-25 09:10:24Z SampleAuthor $");
	static final LogHelper oLog = new LogHelper(KeyPropertiesResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		
		// Stops early, leaving the report unchanged, when the report's settings rule out key
		// properties.
		if(!resolveKeyProperties(content))
			return;
		
		boolean isMappedToExternal = false;
		
		ClassDefinition classDef = thread.getDatabase().getClassDef(content.getBasicInfo().getClassName());
		
		try {
			if (classDef != null && classDef.isMappedToExternalTable()) {
				isMappedToExternal = true;
				addKeysForExternalTable(content, classDef, thread);
			} 
		} catch (DatabaseException ex) {
			// The new exception carries the message and the cause of the DatabaseException, not
			// the exception itself.
			throw new UnexpectedResolveReportException(ex.getMessage(), ex.getCause());
		}
		
		// Also reached when no class definition is found, so a null class definition falls back to
		// the report's row keys.
		if (!isMappedToExternal) {
			try {
				addKeysForInternalTable(content, thread); 
			} catch (DatabaseException e) {
				throw new UnexpectedResolveReportException(e.getMessage(), e.getCause());
			}
		}
		
	}
	
	/**
	 * True only when all of these hold: the report is not a summary without summary-on-report, row
	 * keys are requested or summary-on-report is set, and it is neither insert-with-select,
	 * distinct rows, nor a subreport of a summary report.
	 */
	private boolean resolveKeyProperties(ReportContent content) {		
		//<keyProperties> will not be applied on the report which uses 
		//summary without GROUP BY clause or INSERT WITH SELECT or SELECT DISTINCT
		return 	!(content.getBasicInfo().isSummary() && !content.getBasicInfo().isSummaryOnReport()) &&
				(content.getBasicInfo().getRowKeys() || content.getBasicInfo().isSummaryOnReport()) &&
				!content.getBasicInfo().isInsertWithSelect() && !content.getBasicInfo().isDistinctRows() &&
				!isSubReportFromAggreagte(content);
	}
	
	private boolean isSubReportFromAggreagte(ReportContent content) {
		// The null check on the subreport source keeps reports with no source from failing.
		return content.getSubreportFrom() != null && content.getSubreportFrom().getContent().getBasicInfo().isSummary();
	}
	
	private void addKeys(ReportContent content, PRThread thread) {
	}

	private void addKeysForExternalTable(ReportContent content,
			ClassDefinition classDef, PRThread thread) throws DatabaseException {
		
		Iterator it = classDef.getKeyPropertyList().iterator();
		while (it.hasNext()) {
			// The key property list is read through a raw iterator, so each entry is cast to
			// String.
			String propertyName = (String) it.next();
			// Only key properties mapped to a column are added
			if (thread.getDatabase().getColumnForProperty(classDef.getName(), propertyName) != null)
				addKeysForTable("." + propertyName, propertyName, content);
		}
	}

	private void addKeysForInternalTable(ReportContent content, PRThread aThread)
			throws DatabaseException {
		
		for (String rowKey : content.getRowKeys())
			addKeysForTable(rowKey, rowKey, content);
	}
	
	private void addKeysForTable(String propertyName, String label, ReportContent content) {
		
		// Both branches add to the list fields; only the lists checked for an existing selection
		// differ between plain and aggregate reports.
		if(!content.getBasicInfo().isSummaryOnReport()) {
			//Non Aggregate report usual case
			if(!isPropertySelected(content.getListFields(), propertyName))
				content.getListFields().add(new ListField(propertyName, label, 99999, SortType.ASC));
		}else {
			//Aggregate Report
			if(!isPropertySelected(content.getAggregateFields(),propertyName) && !isPropertySelected(content.getGroupFields(),propertyName))
				content.getListFields().add(new ListField(propertyName, label, 99999, SortType.ASC));
		}
	}
	
	private boolean isPropertySelected(List<? extends ProjectionField> fields, String propertyName) {
		
		boolean found = false;
		
		// Matches by exact, case-sensitive name and stops at the first hit; an empty list yields
		// false.
		for(ProjectionField f: fields) {
			if(f.getName().equals(propertyName)) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	@Override
	public String getName(){
		return "KeyProperty";
	}
	
}
