/*
 * Fills the mapping on a results page for native SQL. Delete-from-where, update,
 * insert-with-values and merge-with-value statements return no columns, so their mapping is
 * cleared and only max records and the class name are set. Other statements use the base mapping.
 * Group names there come from the field prefix, and property names from the mapped alias or,
 * failing that, the column alias.
 */
package com.lanritec.belvarex.data.internal.sqlapi.exec;

import com.lanritec.belvarex.data.external.sqlapi.model.NativeSQLContent;
import com.lanritec.belvarex.data.internal.rd.MappingsUpdater;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;

public class NativeSQLMappingsUpdater extends MappingsUpdater<NativeSQLContent> {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	
	@Override
	public void setMappingInResultsPage(ClipboardPage resultsPage, NativeSQLContent content) {
		// These four statement kinds map no projected columns, so the base mapping is replaced by
		// a cleared .pyMapping.
		if (content.isDeleteFromWhere() || content.isUpdateStatement() || content.isInsertWithValues() || content.isMergeWithValue()) {
			resultsPage.getProperty(".pyMapping").clearValue();
			setMaxRecordsInResultsPage(resultsPage, content);
			resultsPage.putString(".pyObjClass", content.getBasicInfo().getClassName());
		} else {
		super.setMappingInResultsPage(resultsPage, content);
	}
	}

	@Override
	protected void updateMappingForGroupNameForOthers(ClipboardPage resultsPage, ProjectionField field, String mappingPrefix) {
		updateGroupName(resultsPage, mappingPrefix, field.getPrefix());
	}

	@Override
	protected void updatePropertyName(ProjectionField field, ClipboardPage resultsPage, String mappingPrefix) {
		// The mapped alias wins over the column alias when both are set.
		updatePropertyName(resultsPage, mappingPrefix, (field.getMappedAlias() != null) ? field.getMappedAlias() : field.getColumnAlias());
	}

}
