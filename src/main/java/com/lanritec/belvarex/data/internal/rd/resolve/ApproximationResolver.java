/*
 * Decides whether a report can be run with approximation and, if it can, rewrites the report
 * content to do so. resolve first calls skipApproximation, which combines the UI flag, a fallback
 * flag, row-level security, the database type, the database holding the class's table, and the
 * reference types of fields and filters. If any of these gives a reason to skip, resolve clears
 * the approximation flag and leaves the content unchanged. Otherwise it runs runtime resolution,
 * updates filter and class info for the aggregates, and resolves filters again. It then appends
 * one list field per group field and one per aggregate field, resolves those list fields, and
 * copies each source field's column alias onto them.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import org.apache.commons.lang.StringUtils;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.constants.DatabaseType;
import com.lanritec.belvarex.data.external.rd.constants.ReportConstants;
import com.lanritec.belvarex.data.external.rd.model.GroupField;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.internal.access.DatabaseImpl;
import com.lanritec.belvarex.data.internal.dictionary.ClassDefinitionImpl;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.ReferenceType;
import com.lanritec.belvarex.priv.database.sqlgen.model.AggregateField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;

/**
 * Inserts list fields for getting actual tabular data for the approximation RD
 */

public class ApproximationResolver extends AbstractFieldResolver implements Resolver {
    private static final String VERSION = ModuleVersion.register("$Id: ApproximationResolver.java 161649 2017-14-06 14:37:55Z asmith $");

    static final LogHelper oLog = new LogHelper(ApproximationResolver.class);

    @Override
    public void resolve(ReportContent content, ParameterPage paramPage, PRThread thread)
    {
        // On any skip reason, resolve only sets the flag false and returns. No resolver runs and
        // no list field is added.
        if (skipApproximation(content, paramPage, thread))
        {
            content.getBasicInfo().setApproximationAllowed(false);
            return;
        }

        // Runtime and filter resolution run again here, around the switch to the aggregate classes
        new RuntimeResolver().resolve(content, paramPage, thread);

        // Filter info and class info are both updated before FiltersResolver runs, so that
        // resolver sees the updated info.
        content.getBasicInfo().setApproximationAllowed(true);
        ResolverUtils.updateFilterInfoForAggregates(content);
        ResolverUtils.updateClassInfoForAggregates(content);
        new FiltersResolver().resolve(content, paramPage, thread);

        // List fields are appended only after filters are resolved. Group fields come first and
        // aggregate fields follow, and updateAliasesOfListFields depends on that order.
        addListFieldsForAggregates(content);

        // handles properties data conversion if required.
        resolveFields(content.getListFields(), content, thread);
        // Aliases are copied after resolveFields, so these aliases are the ones left on the list
        // fields.
        updateAliasesOfListFields(content);
    }

	private boolean skipApproximation(ReportContent content, ParameterPage paramPage, PRThread thread) {
        // The checks short-circuit, so evaluation stops at the first true one. For example, when
        // row-level security applies, the external-database lookup and the non-standard-property
        // warning never run.
        return !content.getBasicInfo().isApproximationCheckedFromUI() ||
               content.getBasicInfo().isFallbackFromAppxAggrgate() ||
               isAnySecurityAppliedOnClass(content, thread) ||
               isTableInNoSQLDB(content) ||
               isTableInExternalDB(content) ||
               areNonStandardPropPresent(content, paramPage, thread);
        }

    private boolean isTableInNoSQLDB(ReportContent content) {
        DatabaseType dBType = content.getBasicInfo().getDatabaseType();
        // Only Cassandra and Couchbase count as NoSQL here. Any other database type lets this
        // check pass.
        return dBType.equals(DatabaseType.CASSANDRA) || dBType.equals(DatabaseType.COUCHBASE);
    }

	private boolean areNonStandardPropPresent(ReportContent content, ParameterPage paramPage, PRThread thread) {
        // The three loops share one message. Only the first offending field or filter logs it,
        // because the method returns at once.
        String warningMsg = "SQL generation will be on original tables and not on pr_aggregates table as the RD has non Standard properties in it";

        for (final GroupField field : content.getGroupFields()) {
            if (!ReferenceType.STANDARD.equals(field.getReferenceType())) {
                oLog.warnForced(warningMsg);
                return true;
            }
        }

        for (final AggregateField field : content.getAggregateFields()) {
            if (!ReferenceType.STANDARD.equals(field.getReferenceType())) {
                oLog.warnForced(warningMsg);
                return true;
            }
        }

        for (Filter filter : content.getFilterInfo().getFilters()) {

            ReferenceType leftOperandRefType = filter.getLeftOperand().getReferenceType();
            ReferenceType rightOperandRefType = filter.getRightOperand().getReferenceType();
           // A filter passes only when its left operand is STANDARD and its right operand is
           // STANDARD or LITERAL. For example, STANDARD vs LITERAL passes, while a non-STANDARD
           // left operand makes the whole method return true.
           if (!(ReferenceType.STANDARD.equals(leftOperandRefType) &&
                              (ReferenceType.STANDARD.equals(rightOperandRefType) || ReferenceType.LITERAL
                                            .equals(rightOperandRefType)))) {
               oLog.warnForced(warningMsg);
               return true;
           }
        }

        return false;
    }

    private boolean isTableInExternalDB(ReportContent content) {
        // The class definition is looked up by the report's current class name and cast to the
        // implementation type so its table can be read.
        ClassDefinitionImpl classDef = (ClassDefinitionImpl) PREngineProvider.getData().getClass(content.getBasicInfo().getClassName());
        String dBName = null;
        try {
            dBName = classDef.getTable().getDBName();
        }
        catch (DatabaseException e) {
            // A DatabaseException is only logged. dBName then stays null, the blank check below
            // fails, and the table is treated as not external.
            oLog.error("Exception while getting DB name", e);
        }
        JdbcConnectionManager connMgr = (JdbcConnectionManager) DatabaseImpl.getConnectionManager();
        // A blank database name counts as not external. Otherwise the connection manager compares
        // it with the fixed data database name given as a literal.
        if (!StringUtils.isBlank(dBName) && !connMgr.areSameDatabase("PegaDATA", dBName)) {
        	oLog.warnForced("SQL generation will be on original tables and not on pr_aggregates table as the class is mapped to a table which is in an external Database");
            return true;
        }
        return false;
    }

	private boolean isAnySecurityAppliedOnClass(ReportContent content, PRThread thread) {

		// Only the row-level security flag in the basic info is checked here.
		if (content.getBasicInfo().isRowLevelSecurityApplied()) {
			oLog.warnForced("SQL generation will be on original tables and not on pr_aggregates table as there are row level securities in place");
			return true;
		}
		return false;
	}

    private void updateAliasesOfListFields(ReportContent content) {

        if (oLog.isDebugEnabled()) {
            oLog.debug("Allowed Approximation was set. Updating aliases for List fields in Report Content");
        }
        // The index starts at -1 and is incremented before each use, so the first list field read
        // is index 0. With 2 group fields and 1 aggregate field, list fields 0 and 1 take group
        // aliases and list field 2 takes the aggregate alias. This assumes the list holds exactly
        // the entries appended by addListFieldsForAggregates, in that order.
        int listFieldIdx = -1;
        for(int i=0; i<content.getGroupFields().size(); i++)
        {
            listFieldIdx++;
            ListField listField = content.getListFields().get(listFieldIdx);
            listField.setColumnAlias(content.getGroupFields().get(i).getColumnAlias());
        }
        for(int i=0; i<content.getAggregateFields().size(); i++)
        {
            listFieldIdx++;
            ListField listField = content.getListFields().get(listFieldIdx);
            listField.setColumnAlias(content.getAggregateFields().get(i).getColumnAlias());
        }

    }

    private void addListFieldsForAggregates(ReportContent content)
    {
        if(oLog.isDebugEnabled())
        {
            oLog.debug("Allowed Approximation was set. Adding List fields in Report Content");
        }

        for(int i=0; i<content.getGroupFields().size(); i++)
        {
            // The i-th group field takes the i-th name from the group-by value list with a leading
            // dot. The same name is passed as both of the first two constructor arguments. Sort
            // order, sort type and the order-by flag are copied from the group field.
            String name = "." + ReportConstants.GROUPBY_FIELD_VALUE_LIST.get(i);
            ListField listField = new ListField(name,name,content.getGroupFields().get(i).getSortOrder(), content.getGroupFields().get(i).getSortType(), content.getGroupFields().get(i).isOrderByFiled());

            content.getListFields().add(listField);
        }
        for(int i=0; i<content.getAggregateFields().size(); i++)
        {
            // Aggregate fields use their own name list, indexed from 0 again, so the i-th
            // aggregate field takes the i-th aggregate name.
            String name = "." + ReportConstants.AGGREGATE_FIELD_VALUE_LIST.get(i);
            ListField listField = new ListField(name,name,content.getAggregateFields().get(i).getSortOrder(), content.getAggregateFields().get(i).getSortType(), content.getAggregateFields().get(i).isOrderByFiled());

            content.getListFields().add(listField);
        }

    }

    @Override
    public String getName()
    {
        return "Approximation";
    }

	/**
	 * Left empty, so this resolver does nothing for sub-report direct references.
	 */
	@Override
	protected void handleSubReportDirectReference(ProjectionField field, PRThread thread, ReportContent rdContent) {
	}

}
