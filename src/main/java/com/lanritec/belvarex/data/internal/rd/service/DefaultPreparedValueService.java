/*
 * Builds the bind-placeholder strings for new prepared values. Each getPreparedExpression variant
 * picks a results page and a slot number and passes them to format, which appends a type tag when
 * tag returns one. getRootContent climbs parent links so that sub-report values land on the
 * top-level report's page.
 */
package com.lanritec.belvarex.data.internal.rd.service;

import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.service.PreparedValueService;
import com.lanritec.belvarex.data.internal.rd.utils.PrepValUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.platform.datastore.query.def.ResolvedQuery;

/**
 * Prepared value references of a report: [:ResultsPage.pyPreparedValues(n)] with the type tag
 * (Integer, Double, Decimal, Date, DateTime, ...) after a space when the value is not text, the
 * bind form the report's query executors (DatabaseUtils.preProcessQuery) turn into "?". The
 * number n is the next free slot: one past the values the top-level report (or the query) already
 * holds, since sub-reports store their values on the top-level report.
 */
class DefaultPreparedValueService implements PreparedValueService {

    private static final String VERSION = ModuleVersion.register("$Id:$");

    @Override
    public String getPreparedExpression(ReportContent rule) {
        // With no type the placeholder carries no tag.
        return getPreparedExpression(rule, (PropertyType) null);
    }

    @Override
    public String getPreparedExpression(ReportContent rule, PropertyType propType) {
        ReportContent root = getRootContent(rule);
        // Example: a root report with page RH that already holds two values gives
        // [:RH.pyPreparedValues(3)] when no tag applies.
        return format(root.getBasicInfo().getResultsPageName(), root.getPreparedValues().size() + 1, propType);
    }

    /**
     * In query-only mode the tenant values are kept under fixed names: slot 1 the tenant id, slot
     * 2 the shared tenant id (the order PrepValUtils.addTenantIdToPreparedValuesForMT adds them).
     */
    @Override
    public String getPrepValuesFormat(boolean isListExpr, PropertyType propType, int nPkValues, String propName) {
        if (isListExpr) {
            // A list expression gets a fixed name, ignoring propName and propType; any count other
            // than 1 yields the shared id.
            return nPkValues == 1 ? PrepValUtils.AUTO_ADDED_TENANT_ID : PrepValUtils.AUTO_ADDED_TENANT_SHARED_ID;
        }
        // Here nPkValues is used as the slot number itself, not plus one.
        return format(propName, nPkValues, propType);
    }

    @Override
    public String getPreparedExpression(ReportContent rule, ResolvedQuery query) {
        // Uses this report's own page rather than the root's, with the slot after the query's
        // values.
        return format(rule.getBasicInfo().getResultsPageName(), query.getPreparedValues().size() + 1, null);
    }

    private static String format(String pageName, int index, PropertyType propType) {
        StringBuilder sb = new StringBuilder("[:").append(pageName).append(".pyPreparedValues(").append(index).append(')');
        String tag = tag(propType);
        if (tag != null) {
            sb.append(' ').append(tag);
        }
        return sb.append(']').toString();
    }

    private static String tag(PropertyType propType) {
        if (propType == null) {
            return null;
        }
        // Text and any type not listed below get no tag.
        switch (propType) {
            case INTEGER:
            case DOUBLE:
            case DECIMAL:
            case NUMBER:
            case AMOUNT:
            case DATE:
            case DATETIME:
            case TIMEOFDAY:
            case TRUEFALSE:
                return propType.asString();
            default:
                return null;
        }
    }

    private static ReportContent getRootContent(ReportContent content) {
        ReportContent root = content;
        // Stops at the first report with no parent, so a sub-report chain of any depth resolves to
        // the same root.
        while (root.getBasicInfo().getParent() != null) {
            root = root.getBasicInfo().getParent();
        }
        return root;
    }
}
