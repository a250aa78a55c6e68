/*
 * Resolves the aggregate (summary) columns of a report: it fixes each field's property and column
 * type for its aggregate function, turns blank or wildcard names into a COUNT(*) literal, and
 * gives each field a summary alias. resolve drives the work through the inherited resolveFields,
 * which calls back into the overridden resolveField, type, alias and hashing hooks here. An
 * AliasIndex carries separate counters per alias family across all fields of one pass. Each AVG
 * field also adds a paired hidden COUNT and SUM field to the content's aggregate list, and resolve
 * strips those helpers first so a second pass does not duplicate them.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.rd.utils.DatabaseUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ColumnType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class AggregateResolver extends AbstractFieldResolver implements Resolver {
	
	private static final String VERSION = ModuleVersion
			.register("$Id: AggregateResolver.java 161649 2015-11-04 14:37:55Z devuser $");

	static final LogHelper oLog = new LogHelper(AggregateResolver.class);

	@Override
	public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread) {
		// Only summary reports have aggregates to resolve, and a report that has fallen back from
		// the approximate-aggregate path is skipped as well.
		if (!content.getBasicInfo().isSummary() || content.getBasicInfo().isFallbackFromAppxAggrgate())
			return;

		// Drops the AVG helper fields a previous pass added, so each pass rebuilds exactly one
		// count/sum pair per average.
		removeAutoAddedFields(content.getAggregateFields());

		// Aggregate aliases are numbered after the group-by fields, so with 2 group fields the
		// starting index is 3.
		int aliasIndex = content.getGroupFields().size() + 1;

		resolveFields(aliasIndex, content.getAggregateFields(), content, thread);
	}

	private void removeAutoAddedFields(List<AggregateField> list) {
		// Both helper builders below give the COUNT and the SUM helper this same label, so one
		// match removes the whole pair.
		list.removeIf(f -> f.getLabel().equals("automatically added count value for average"));
	}

	@Override
	protected void resolveField(ProjectionField field, AliasIndex index, ReportContent content, PRThread thread) {
		// A blank name is treated like a wildcard reference and handled as COUNT(*), not resolved
		// as a property.
		if (StringUtils.isBlank(field.getName()) || ValidationUtils.isWildcardReference(field.getName()))
			resolveWildcard(field, content, thread);
		else
			super.resolveField(field, index, content, thread);
	}

	@Override
	protected PropertyType resolveAndGetPropertyType(PropertyType propType, ProjectionField field) {
		// The original property type of the field is saved, since it gets modified below.
		((AggregateField) field).setFieldPropertyType(propType);
		PropertyType resolvedPropertyType = propType;
		// COUNT and COUNTDISTINCT yield INTEGER, AVG and SUM yield DECIMAL, and other functions
		// such as MIN and MAX keep the source type; SUM over an INTEGER property therefore becomes
		// DECIMAL.
		switch (field.getAggregateType()) {
		case COUNT:
		case COUNTDISTINCT:
			resolvedPropertyType = PropertyType.INTEGER;
			break;
		case AVG:
		case SUM:
			resolvedPropertyType = PropertyType.DECIMAL;
			break;
		default:
			break;
		}
		return resolvedPropertyType;
	}

	@Override
	protected ColumnType resolveAndGetColumnType(ColumnType colType, DatabaseType dbType, ProjectionField field) {
		// The original column type of the field is saved, since for functions other than min and max it gets
		// modified below.
		((AggregateField) field).setFieldColumnType(colType);
		ColumnType resolvedColumnType = colType;
		// MIN and MAX return a value of the source column's own type, so only the other functions
		// get a column type derived from the field's property type for this database.
		if (field.getAggregateType() != AggregateType.MIN && field.getAggregateType() != AggregateType.MAX)
			resolvedColumnType = DatabaseUtils.getColumnTypeForPegaType(dbType, field.getPropertyType());
		return resolvedColumnType;
	}

	@Override
	protected void handleSubReportDirectReference(ProjectionField field, PRThread thread, ReportContent content) {
		// A sub-report column used directly inside an aggregate is reported as a localized
		// validation error.
		ValidationUtils.throwException(
				thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptColInAggField"),
				content);
	}

	private void resolveWildcard(ProjectionField field, ReportContent content, PRThread thread) {
		// Only COUNT can take a wildcard or blank operand; any other function is reported with its
		// aggregate type in the message.
		if (field.getAggregateType() != AggregateType.COUNT)
			ValidationUtils
					.throwException(thread
							.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel",
									"\t[Rule-Obj-Report-Definition.pyMessageLabel]pzPropForAggFn\t"
											+ field.getAggregateType()),
							content);

		// The field becomes a literal "*" on the base table, typed INTEGER for the property but
		// given the DECIMAL column type for this database.
		field.setName("*");
		field.setPrefix(content.getBasicInfo().getBaseTablePrefix());
		field.setClassName(content.getBasicInfo().getClassName());
		field.setPropertyName("*");
		field.setColumnName("*");
		field.setPropertyType(PropertyType.INTEGER);
		field.setColumnType(DatabaseUtils.getColumnTypeForPegaType(content.getBasicInfo().getDatabaseType(),
				PropertyType.DECIMAL));
		field.setReferenceType(ReferenceType.LITERAL);
	}

	@Override
	protected void setColumnAlias(ProjectionField field, AliasIndex aliasIndex, ReportContent content,
			PRThread thread) {
		String alias = "";
		// Each alias family keeps its own counter, and counters are pre-incremented, so a count
		// counter at 2 gives pySummaryCount(3).
		switch (field.getAggregateType()) {
		case COUNT:
		case COUNTDISTINCT:
			alias = "pySummaryCount(" + ++aliasIndex.count + ")";
			break;

		case MAX:
		case MIN:
			alias = getColumnAliasForMinMax(field.getPropertyType(), aliasIndex);
			break;

		default:
			// SUM, AVG and any other function share the value counter with non-date, non-text
			// MIN/MAX fields.
			alias = "pySummaryValue(" + ++aliasIndex.value + ")";

			// add auto count field for calculating Average because sum is always sum and average
			// is calculated by taking count and sum together.
			if (field.getAggregateType() == AggregateType.AVG
					&& ((!content.getBasicInfo().isSubReport() && !content.getBasicInfo().isInsertWithSelect())
							|| content.getBasicInfo().isSetQuery())) {
				List<AggregateField> aggFields = getAggregateFieldsForAverage((AggregateField) field, aliasIndex,
						content.getBasicInfo().getClassName());
				content.getAggregateFields().addAll(aggFields);
			}
			break;
		}
		
		// Mapped columns keep their column alias and receive the summary alias as a mapped alias
		// instead.
		if(!field.isMappedColumn())
			field.setColumnAlias(alias);
		else
			field.setMappedAlias(alias);

	}

	/**
	 * Left empty, so aggregate aliases stay in the readable form set by setColumnAlias and no
	 * hashing is applied here.
	 */
	@Override
	protected void hashColumnAlias(ProjectionField field, int index) {
	}

	private String getColumnAliasForMinMax(PropertyType propertyType, AliasIndex aliasIndex) {
		String colAlias = "";
		// TEXT, PASSWORD, IDENTIFIER and TEXTENCRYPTED share the text counter; unlisted types fall
		// back to the value counter.
		switch (propertyType) {
		case DATETIME:
			colAlias = "pySummaryDateTime(" + (++aliasIndex.dateTime) + ")";
			break;
		case DATE:
			colAlias = "pySummaryDate(" + (++aliasIndex.date) + ")";
			break;
		case TEXT:
		case PASSWORD:
		case IDENTIFIER:
		case TEXTENCRYPTED:
			colAlias = "pySummaryText(" + (++aliasIndex.text) + ")";
			break;
		case TIMEOFDAY:
			colAlias = "pySummaryTime(" + (++aliasIndex.timeOfDay) + ")";
			break;
		case TRUEFALSE:
			colAlias = "pySummaryBoolean(" + (++aliasIndex.trueFalse) + ")";
			break;
		default:
			colAlias = "pySummaryValue(" + (++aliasIndex.value) + ")";
			break;
		}
		return colAlias;
	}

	private List<AggregateField> getAggregateFieldsForAverage(AggregateField avgField, AliasIndex aliasIndex,
			String baseClassName) {

		List<AggregateField> newFields = new ArrayList<AggregateField>();

		// Count must be built before sum: the count builder advances the average counter and the
		// sum builder reuses it, so the pair shares a number such as pyAverageCount(4) and
		// pyAverageSum(4).
		newFields.add(getCountFieldForAverage(avgField, aliasIndex, baseClassName));
		newFields.add(getSumFieldForAverage(avgField, aliasIndex, baseClassName));

		return newFields;
	}

	private AggregateField getCountFieldForAverage(AggregateField avgField, AliasIndex aliasIndex,
			String baseClassName) {

		AggregateField f = new AggregateField(avgField.getName(), "automatically added count value for average",
				AggregateType.COUNT);

		// Copies the source field's resolved attributes but not its alias, aggregate type or
		// label, which the builder sets itself.
		copy(avgField, f);
		f.setClassName(baseClassName);
		f.setColumnAlias("pyAverageCount(" + ++aliasIndex.average + ")");
		return f;
	}

	private AggregateField getSumFieldForAverage(AggregateField avgField, AliasIndex aliasIndex, String baseClassName) {

		AggregateField f = new AggregateField(avgField.getName(), "automatically added count value for average",
				AggregateType.SUM);

		copy(avgField, f);
		f.setClassName(baseClassName);
		f.setColumnAlias("pyAverageSum(" + aliasIndex.average + ")");
		return f;
	}

	private void copy(AggregateField src, AggregateField dst) {
		dst.setPrefix(src.getPrefix());
		dst.setPropertyName(src.getPropertyName());
		dst.setColumnName(src.getColumnName());
		dst.setPropertyType(src.getPropertyType());
		dst.setColumnType(src.getColumnType());
		dst.setReferenceType(src.getReferenceType());
		dst.setLateResolve(src.isLateResolve());
		dst.setReadFromStream(src.isReadFromStream());
		dst.setFunction(src.getFunction());
		dst.setFieldPropertyType(src.getFieldPropertyType());
	}

	@Override
	public String getName() {
		return "AggregateField";
	}
}
