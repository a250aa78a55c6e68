/*
 * Static helpers that adjust a ReportContent before and after query resolution.
 * resolveFilterValueForOpEqNeq checks a literal filter value against the left operand's type. It
 * then either lets DateTimeValue resolve date-like values onto the filter or turns the literal
 * into a prepared bind value. The approximation helpers move the content onto the Data-Aggregate
 * class with three fixed filters and later restore the class saved in appliesToClass, so
 * updateClassInfoForAggregates must run before revertMetaDataForAggregates.
 * updateMainReportContent strips subreport, union and rank state and can rerun the resolvers in a
 * fixed order. getDescendantClasses runs a native query for the concrete classes under a class
 * that belong to the current application's rulesets.
 */
package com.lanritec.belvarex.data.internal.rd.utils;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.rd.model.Association;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.sqlapi.NativeSQLBuilder;
import com.lanritec.belvarex.data.internal.rd.convert.ReportContentJSONConverter;
import com.lanritec.belvarex.data.internal.rd.resolve.AggregateResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.DateTimeValue;
import com.lanritec.belvarex.data.internal.rd.resolve.GroupResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.ListResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.RankResolver;
import com.lanritec.belvarex.data.internal.rd.resolve.SubReportResolver;
import com.lanritec.belvarex.data.internal.rd.service.Services;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.INativeSQLBuilder;
import com.lanritec.belvarex.priv.database.sqlgen.NativeSQL;
import com.lanritec.belvarex.priv.database.sqlgen.constants.AggregateType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.PropertyType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResolverUtils {
    private static final String VERSION = ModuleVersion.register("$Id: ResolverUtils.java 193982 2016-05-23 09:07:22Z DevUser $");

    private static final LogHelper oLog = new LogHelper(ResolverUtils.class);

    /**
     * There are two outcomes and callers must handle both. Date, datetime and time-of-day operands
     * return null, because DateTimeValue writes their value onto the filter itself. Every other
     * type returns a Value that has also been appended to the content's prepared values.
     */
    public static Value resolveFilterValueForOpEqNeq(ReportContent content, String filterValue, Filter f, PRThread thread) {

        Filter.SelectionField leftOperand = f.getLeftOperand();
        PropertyType propertyType = leftOperand.getPropertyType();
        // COUNT, COUNTDISTINCT, SUM and AVG yield numbers whatever the column type, so the literal
        // is checked and bound as DECIMAL. For example, COUNT over a text column compared with '5'
        // passes the numeric check.
        if (leftOperand.getAggregateType() == AggregateType.COUNT ||
                leftOperand.getAggregateType() == AggregateType.COUNTDISTINCT ||
                leftOperand.getAggregateType() == AggregateType.SUM || leftOperand.getAggregateType() == AggregateType.AVG) {
            propertyType = PropertyType.DECIMAL;
        }

        // On a type mismatch, the message names the operand and the literal, adds localized text,
        // and is handed with the content to ValidationUtils.throwException.
        if (!isTypeCompatibleForLiteralFilterValue(propertyType, filterValue, thread)) {
            String message = "Name: " + leftOperand.getName() + ", Literal Value: " + filterValue + " - "
                    + thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzNotSameType");
            ValidationUtils.throwException(message, content);
        }

        if (propertyType == PropertyType.DATE || propertyType == PropertyType.DATETIME || propertyType == PropertyType.TIMEOFDAY) {
            DateTimeValue dtFilter = new DateTimeValue();
            dtFilter.resolve(filterValue, f, content, thread);
            // When DateTimeValue has produced runtime values, the original literal is also kept as
            // the right operand's composite value.
            if (!f.getRuntimeValues().isEmpty()) {
                f.getRightOperand().setComposite(filterValue);
            }
            return null;
        }
        else {
            // Operands that read from a stream or are a source stream get no property type here. A
            // numeric type is still restored by the check below.
            PropertyType propType = !leftOperand.isReadFromStream() && !leftOperand.isSourceStream() ? propertyType : null;
            // A null property type is logged together with the content's JSON form, and processing
            // still continues with that null type.
            if (propertyType == null) {
                oLog.infoForced("The JSON format of the content object is " + ReportContentJSONConverter.from(content));
            }
            if (ValidationUtils.isNumericProperty(propertyType)) {
                propType = propertyType;
            }
            // The Value is chosen from the literal, the operand's column type, the report's
            // database type and the resolved property type. It is appended to the content's
            // prepared values and also returned.
            Value runTimeFilterValue = PrepValUtils.getAppropriateValue(filterValue, content, f.getLeftOperand().getColumnType(), content.getBasicInfo().getDatabaseType(), propType, 'A');
            PrepValUtils.addPreparedValue(runTimeFilterValue, content);
            return runTimeFilterValue;
        }
    }

    public static boolean isTypeCompatibleForLiteralFilterValue(PropertyType fnPropertyType, String literalValue, PRThread thread) {
        // Delegates to the default resolver service, so the actual compatibility rules live there.
        return Services.getDefaultResolverService().isTypeCompatibleForLiteralFilterValue(fnPropertyType, literalValue, thread);
    }


    /**
     * Runs only when approximation is allowed. It appends three equality filters labelled A, B and
     * C, on the record key, object class and update date-time. It then overwrites the
     * approximation logic with 'A AND B AND C'.
     */
    public static void updateFilterInfoForAggregates(ReportContent content) {
        if (content.getBasicInfo().isApproximationAllowed()) {
            addFilterForApproxAggregates(content.getFilterInfoForApproxAggregates(), ".pxRDInsKey", "=", content.getBasicInfo().getPzInsKey(), "A");
            addFilterForApproxAggregates(content.getFilterInfoForApproxAggregates(), ".pxObjClass", "=", "Data-Aggregate", "B");
            addFilterForApproxAggregates(content.getFilterInfoForApproxAggregates(), ".pxRDUpdateDateTime", "=", content.getBasicInfo().getRdUpdateDateTime(), "C");
            content.getFilterInfoForApproxAggregates().setLogic("A AND B AND C");
            if (oLog.isDebugEnabled()) {
                oLog.debug("Allowed Approximation was set. Added filters on Data-Aggregate class in ReportContent");
            }
        }
    }

    private static void addFilterForApproxAggregates(FilterInfo filterInfo, String leftOperand, String operator, String rightOperand, String logic) {
        // The left operand is named with the property path and the right operand with the literal
        // value. The logic string is the label this filter has in the combined logic expression.
        Filter f = new Filter();
        f.getLeftOperand().setName(leftOperand);
        f.getRightOperand().setName(rightOperand);
        f.setOperationType(OperationType.enumOf(operator));
        f.setLogic(logic);
        filterInfo.getFilters().add(f);
    }


    public static void updateClassInfoForAggregates(ReportContent content) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Allowed Approximation was set. Updating class Info in Report Content");
        }
        // The current class is saved in appliesToClass before being replaced, and that saved value
        // is what revertMetaDataForAggregates reads back. The PC0 prefix is also remapped to the
        // aggregate class.
        content.getBasicInfo().setAppliesToClass(content.getBasicInfo().getClassName());
        content.getBasicInfo().setClassName("Data-Aggregate");
        content.getPrefixToClassMap().put("PC0", "Data-Aggregate");

    }


    public static void revertMetaDataForAggregates(ReportContent content) {
        if (oLog.isDebugEnabled()) {
            oLog.debug("Allowed Approximation was set. Reverting class Info in Report Content");
        }
        // Restores the saved class and maps the base table prefix back to it. It then drops the
        // list fields, approximation filters and prepared values so the next resolution rebuilds
        // them, and switches approximation off.
        content.getBasicInfo().setClassName(content.getBasicInfo().getAppliesToClass());
        content.getPrefixToClassMap().put(content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getAppliesToClass());
        content.getListFields().clear();
        content.getFilterInfoForApproxAggregates().getFilters().clear();
        content.getPreparedValues().clear();
        content.getBasicInfo().setApproximationAllowed(false);
        removeAutoAddedFilter(content);
    }

    private static void removeAutoAddedFilter(ReportContent content) {
        List<Filter> filters = content.getFilterInfo().getFilters();
        // The index advances only when a filter is kept, because a removal shifts the next filter
        // into the same position. Kept filters lose their runtime values, and the runtime logic is
        // reset to empty afterwards.
        for (int i = 0; i < filters.size(); ) {
            Filter f = filters.get(i);
            if (f.getLogic().contains("AutoAddedObjClass")) {
                content.getFilterInfo().getFilters().remove(i);
            }
            else {
                f.getRuntimeValues().clear();
                ++i;
            }
        }
        content.getFilterInfo().setRuntimeLogic("");
    }

    /**
     * Clears implementation-class, descendant, set-query, summary and metadata-union state. After
     * that, the class name and page classes are recomputed for this content, and doResolve reruns
     * the resolvers.
     */
    public static void updateMainReportContent(ReportContent content, boolean isSubReport, PRThread thread, ParameterPage paramPage, boolean doResolve) {
        content.getBasicInfo().setUseImplemenationClass(false);
        content.getBasicInfo().setIncludeAllDescendantClasses(false);
        content.getSetQueries().clear();
        content.setSetOperationInfo("");
        content.getBasicInfo().setSummaryOnReport(false);
        content.getBasicInfo().setMetadataUnion(false);
        // A top-level call on a subreport that has no subreports of its own resets the parent
        // instead. The parent call passes doResolve false, so only this call can rerun resolvers,
        // and the class update below still runs for this content.
        if (!isSubReport && content.getBasicInfo().isSubReport() && content.getSubreports().isEmpty()) {
            updateMainReportContent(content.getBasicInfo().getParent(), false, thread, paramPage, false);
        }
        else {
            content.getBasicInfo().setUnionNotApplied(true);
            // In every other case union is marked not applied. A subreport also loses its
            // generated filters in the main, having and join filter infos, plus its association
            // joins.
            if (content.getBasicInfo().isSubReport()) {
                content.getFilterInfo().setClassOverride(null);
                updateGeneratedFilters(content, content.getFilterInfo());
                updateGeneratedFilters(content, content.getHavingInfo());
                for (Join join : content.getJoins()) {
                    updateGeneratedFilters(content, join.getFilterInfo());
                }
                removeAssociationRelatedJoins(content, content.getAssociations());
            }

            if (content.getBasicInfo().isRanked()) {
                removeRankField(content);
            }
        }
        content.getFilterInfo().setUnionClassOverride(null);
        // The class name is derived from appliesToClass and the runtime work pool. It is then
        // recorded for the empty page name in pages-and-classes and used to refresh the class
        // information.
        String className = CommonUtils.getWorkPoolforAbstractClass(content.getBasicInfo().getAppliesToClass(), content.getRuntimeInfo().getWorkPool(), content, thread);
        content.getBasicInfo().setClassName(className);
        CommonUtils.updatePagesAndClasses("", className, content.getPagesAndClasses());
        CommonUtils.updateClassInformation(content.getBasicInfo(), thread);
        if (doResolve) {
            // Prepared values are cleared so the resolvers rebuild the bind values from scratch.
            // The base prefix is remapped to the new class, and the tenant-id step runs before any
            // resolver adds values.
            content.getPreparedValues().clear();
            content.getPrefixToClassMap().put(content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName());
            PrepValUtils.addTenantIdToPreparedValuesForMT(content, thread);
            // Resolvers run in a fixed sequence on the same content: subreports, list fields,
            // grouping, aggregates, then rank.
            new SubReportResolver().resolve(content, paramPage, thread);
            new ListResolver().resolve(content, paramPage, thread);
            new GroupResolver().resolve(content, paramPage, thread);
            new AggregateResolver().resolve(content, paramPage, thread);
            new RankResolver().resolve(content, paramPage, thread);
        }

    }

    private static void removeAssociationRelatedJoins(ReportContent content, List<Association> associations) {
        // A join is removed when its prefix equals or contains an association's purpose, or begins
        // with ASJ. If there are no associations, nothing is removed, not even ASJ joins. Removal
        // goes through the iterator so the join list can shrink while it is being walked.
        for (Association asn : content.getAssociations()) {
            String prefix = asn.getPurpose();
            for (Iterator it = content.getJoins().iterator(); it.hasNext(); ) {
                Join jn = (Join) it.next();
                if (jn.getPrefix().equals(prefix) || jn.getPrefix().contains(prefix) || jn.getPrefix().startsWith("ASJ")) {
                    it.remove();
                }
            }
        }
    }


    private static void removeRankField(ReportContent content) {
        // Only the first list field flagged as rank is removed, because the loop stops there.
        for (Iterator it = content.getListFields().iterator(); it.hasNext(); ) {
            ListField field = (ListField) it.next();
            if (field.isRank()) {
                it.remove();
                break;
            }
        }
    }

    private static void updateGeneratedFilters(ReportContent content, FilterInfo filterInfo) {
        // Filters whose label contains AutoAddedObjClass are removed, and their label is cut from
        // the logic left by any earlier removal. Other filters stay but lose their runtime values.
        // A remaining 'A AND B' becomes the runtime logic '(A AND B)', while an EMPTY_STRING
        // result clears both logic strings.
        for (Iterator it = filterInfo.getFilters().iterator(); it.hasNext(); ) {
            Filter filter = (Filter) it.next();
            if (filter.getLogic().contains("AutoAddedObjClass")) {
                it.remove();
                String newLogic = LogicUtils.removeTokenFromExpression(filterInfo.getLogic(), filter.getLogic());
                if (newLogic.equals("EMPTY_STRING")) {
                    filterInfo.setLogic("");
                    filterInfo.setRuntimeLogic("");
                }
                else {
                    filterInfo.setLogic(newLogic);
                    filterInfo.setRuntimeLogic("(" + newLogic + ")");
                }
            }
            else {
                filter.getRuntimeValues().clear();
            }
        }
    }


    /**
     * This method returns the descendant classes(Concrete classes) of the given classname.
     *
     * @param className name of the class whose descendants should be returned
     */
    public static List<String> getDescendantClasses(String className, PRThread thread) {
        // The class-ancestor query is embedded as a WITH query in the concrete-class query, which
        // is then executed. An empty result gives an empty list.
        return getDescendantClassesListForBuilder(buildDescendantClassesQuery(getAppClassesBuilder(className), thread), thread);
    }

    private static List<String> getDescendantClassesListForBuilder(INativeSQLBuilder queryBuilder, PRThread thread) {
        List<StringMap> results = PREngineProvider.getData().executeNativeSQL(queryBuilder, thread);
        String descendantClass = null;
        List<String> concreteDescendantClasses = new ArrayList<String>();
        // Each row adds its pxLeafClassName in result order; duplicate rows are not collapsed.
        for (StringMap map : results) {
            descendantClass = map.get("pxLeafClassName").toString();
            concreteDescendantClasses.add(descendantClass);
        }
        return concreteDescendantClasses;
    }

    /**
     * This method builds following call to database on the Rule-Obj-Class table
     *
     * select  AC.pxLeafClassName as pxLeafClassName from Rule-Obj-Class r , ((select  CA.pxLeafClassName as pxLeafClassName from Data-Rule-ClassAncestor CA where 1=1
     * and  CA.pxClassName = 'Work-Admin-Administrator-Workgroups'  ) ) AC , ((select AR.pzRuleSetName as pzRuleSetName from
     * System-Application-Hierarchy-Flat PC0AH INNER JOIN  System-Application-RuleSetIndex  PC0AR ON (  PC0AR.pzAppHash = PC0AH.pzAppHash  )
     * where 1=1 AND ( PC0AH.pzTopAppHash = 'acc56276878f275827d1e796a22b08a6' ))) AR where 1=1 AND ( ( AC.pxLeafClassName = r.pyClassName ) )
     * AND   r.pyClassType = 'Concrete' AND   ( ( AR.pzRuleSetName = r.pyRuleSet ) ) ;
     */
    private static INativeSQLBuilder buildDescendantClassesQuery(INativeSQLBuilder appClasses, PRThread thread) {
        // Get Application RuleSets.
        INativeSQLBuilder appRuleSets = ((NativeSQLBuilder) ((NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder()).setSecurityEnabled(false).
                select(NativeSQL.<String>field("PC0AR", "pzRuleSetName", "pzRuleSetName")).
                from("System-Application-Hierarchy-Flat", "PC0AH").
                join("PC0AR", "System-Application-RuleSetIndex", JoinType.INNER, "A", NativeSQL.<String, String>filter("A", "PC0AH.pzAppHash", OperatorType.EQ, "PC0AR.pzAppHash", false))
        ).where(NativeSQL.<String, String>filter("A", "PC0AH.pzTopAppHash", OperatorType.EQ, getApplicationHash(thread), true)).
                filterLogic("A");


        // Get and return Concrete classes.
        INativeSQLBuilder sqQueryBuilder = ((NativeSQLBuilder) PREngineProvider.getData().
                getNativeSQLBuilder()).setSecurityEnabled(false)
                .select(NativeSQL.<String>field("AC", "pxLeafClassName", "pxLeafClassName")).
                        from("Rule-Obj-Class", "r").
                        addWithQuery(appRuleSets, "app_rulesets").
                        addWithQuery(appClasses, "app_classes").
                        join("AC", "app_classes", true, JoinType.INNER, "A", NativeSQL.<String, String>filter("A", "r.pyClassName", OperatorType.EQ, "AC.pxLeafClassName", false)).
                        join("AR", "app_rulesets", true, JoinType.INNER, "A", NativeSQL.<String, String>filter("A", "r.pyRuleSet", OperatorType.EQ, "AR.pzRuleSetName", false)).
                        setMaxRecords(0).
                        where(NativeSQL.<String, String>filter("A", "r.pyClassType", OperatorType.EQ, "Concrete", true)).
                        filterLogic("A");

        // The returned builder selects leaf class names from the class table joined to both WITH
        // queries. It keeps rows whose class type is Concrete and whose ruleset belongs to the
        // current application. In each filter, the last argument is true when the right side is a
        // literal and false when it names a column.
        return sqQueryBuilder;
    }


    private static INativeSQLBuilder getAppClassesBuilder(String className) {
        // Security is disabled here, as on the other two builders. This query is never executed on
        // its own; it only becomes the app_classes WITH query.
        INativeSQLBuilder appClasses = ((NativeSQLBuilder) ((NativeSQLBuilder) PREngineProvider.getData().getNativeSQLBuilder()).setSecurityEnabled(false).
                select(NativeSQL.<String>field("CA", "pxLeafClassName", "pxLeafClassName")).
                from("Data-Rule-ClassAncestor", "CA")
        ).where(NativeSQL.<String, String>filter("A", "CA.pxClassName", OperatorType.EQ, className, true)).
                filterLogic("A");

        return appClasses;
    }


    private static String getApplicationHash(PRThread thread) {
        // The hash is read from the thread's security snapshot page, and it limits the ruleset
        // query to the application current for this thread.
        String applicationHash = thread.getPublicAPI().findPage("pxThread.pxSecuritySnapshot").getString(".pxTopConcreteAppHash");
        return applicationHash;
    }

    /**
     * Returns the hashed prefix mapped to the given prefix, or the prefix itself when none is mapped.
     */
    public static String getHashedPrefix(ReportContent content, String prefix) {
        if (content.getPrefixToHashedPrefixMap().containsKey(prefix)) {
            return content.getPrefixToHashedPrefixMap().get(prefix);
        }
        return prefix;
    }
}
