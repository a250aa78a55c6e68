/*
 * Describes the field mapping for the "work" search index. Case identifiers and metadata are
 * mapped as analyzed, stored strings with the shared multi fields, with a standard date-time field
 * for the resolved timestamp and an unstored class-group field. Attachments are indexed as a
 * nested "_attachments" document whose body text is analyzed but not stored.
 */
package com.lanritec.platform.pegasearch.internal;

import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.search.nextgen.IndexRequestContent;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.Field;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.NestedField;
import com.lanritec.belvarex.priv.search.nextgen.datatypes.StringField;

import java.util.ArrayList;
import java.util.List;

public class WorkIndexBuilder extends AbstractIndexBuilder {

	private static final String VERSION = ModuleVersion.register("$Id:$");
	/**
	 * Eager single instance; the private constructor below prevents any other.
	 */
	private static final WorkIndexBuilder INSTANCE = new WorkIndexBuilder();

	private WorkIndexBuilder() {
	};

	public static IndexBuilder getInstance() {
		return INSTANCE;
	}

	@Override
	protected IndexRequestContent addPropertyMapping(IndexRequestContent builder, boolean useDataTypes,
			boolean storeAllProps) {
		// Computed once from useDataTypes and storeAllProps and shared by the first five string
		// fields. The later fields get no multi fields.
		List<Field> multiFields = createStringMultiFields(useDataTypes, storeAllProps);
		// Only pyID, pyLabel and pyStatusWork enable field data. The other string fields leave it
		// at the default.
		builder.addField(new StringField("pyID").analyzeField(true).storeField(true).enableFieldData(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyLabel").analyzeField(true).storeField(true).enableFieldData(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyStatusWork").analyzeField(true).storeField(true).enableFieldData(true).addMultiFields(multiFields));
		builder.addField(new StringField("pyOrigUserID").analyzeField(true).storeField(true).addMultiFields(multiFields));
		builder.addField(new StringField("pxUpdateOpName").analyzeField(true).storeField(true).addMultiFields(multiFields));
		// The date-time field comes from the base class helper, which receives useDataTypes, so
		// its mapping follows the same flag as the multi fields.
		builder.addField(addDateTimeStandardField("pyResolvedTimestamp", useDataTypes));

		// Analyzed for searching but not stored, and with no multi fields.
		builder.addField(new StringField("_classgroup").analyzeField(true).storeField(false));

		// attachment fields are indexed as a nested document
		List<Field> attachmentFields = new ArrayList<>();
		// Attachment sub-fields carry no multi fields. All are analyzed and stored except
		// _attachmentContent.
		attachmentFields.add(new StringField("pzInsKey").analyzeField(true).storeField(true));
		attachmentFields.add(new StringField("_attachmentKey").analyzeField(true).storeField(true));
		attachmentFields.add(new StringField("_attachmentTitle").analyzeField(true).storeField(true));
		attachmentFields.add(new StringField("_attachmentMemo").analyzeField(true).storeField(true));
		attachmentFields.add(new StringField("_attachmentContent").analyzeField(true).storeField(false));
		// Wrapping the list in a NestedField makes each attachment its own sub-document under
		// "_attachments", rather than flattening the sub-fields into the work document.
		builder.addField(new NestedField("_attachments").addFields(attachmentFields));

		return builder;
	}

	@Override
	public String getIndexName() {
		// Index name for work content, alongside "rule" in RuleIndexBuilder.
		return "work";
	}
}
