/*
 * Turns each sub-report of a report into executed SQL content and wires it into the parent report.
 * For each sub-report in turn, it loads and converts the sub-report definition if no content is
 * attached yet and links that content to the parent. It then maps the sub-report's columns to
 * generated SRCOLn aliases, rewrites filters according to the join type and executes the
 * sub-report. For joined types it finally adds a sub-query Join to the parent. A separate
 * "subreport from" entry is executed afterwards and becomes the parent's base table. The code
 * mutates the SubReport objects, the parent's joins, prefix map and basic info, and expects
 * population to run before processing because later steps dereference the sub-report content.
 */
package com.lanritec.belvarex.data.internal.rd.resolve;

import com.lanritec.belvarex.data.external.rd.model.Join;
import com.lanritec.belvarex.data.external.rd.model.Parameter;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.rd.ReportSource;
import com.lanritec.belvarex.data.internal.rd.convert.ModelConverter;
import com.lanritec.belvarex.data.internal.rd.reference.GenericPropertyReferenceResolver;
import com.lanritec.belvarex.data.internal.rd.reference.PropertyReference;
import com.lanritec.belvarex.data.internal.rd.utils.ClipboardUtils;
import com.lanritec.belvarex.data.internal.rd.utils.CommonUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ResolverUtils;
import com.lanritec.belvarex.data.internal.rd.utils.ValidationUtils;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperatorType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ProjectionField;
import com.lanritec.belvarex.priv.database.sqlgen.model.Value;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.List;

/**
 * Holds no instance state, only static fields, so every call works solely on the objects passed
 * in.
 */
public class SubReportResolver implements Resolver {

    private static final String VERSION = ModuleVersion.register("$Id: SubReportResolver.java 192536 2016-05-12 11:49:12Z SamRiley $");

    

    static final LogHelper oLog = new LogHelper(SubReportResolver.class);


    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.rd.resolve.Resolver#resolve(com.lanritec.belvarex.data.external.rd.model.ReportContent, com.lanritec.belvarex.pub.runtime.ParameterPage, com.lanritec.belvarex.pub.context.PRThread)
     */
    public void resolve(final ReportContent content, final ParameterPage paramPage, final PRThread thread) {
        // Each sub-report is fully populated, executed and joined before the next starts, so the
        // prefix check in addSubreportJoinToParent sees joins added by earlier sub-reports.
        for (SubReport sr : content.getSubreports()) {
            populateSubReportInfo(sr, content, paramPage, thread);
            processSubReports(sr, content, paramPage, thread);
        }
        // The "from" sub-report is never passed through populateSubReportInfo, so its content must
        // already be attached when it reaches this point.
        if (content.getSubreportFrom() != null) {
            processSubReportFrom(content.getSubreportFrom(), content, thread, paramPage);
        }
    }

    /**
     * Does nothing for a blank name. The database open happens even when content is already
     * attached; in that case only a missing parent link is filled in before returning.
     */
    private void populateSubReportInfo(SubReport sr, ReportContent content, ParameterPage paramPage, PRThread thread) {
        if (!StringUtils.isBlank(sr.getName())) {
            ClipboardPage subReportPage = openSubReport(sr.getClassName(), sr.getName(), thread);
            if (subReportPage == null) {
                String msg = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "\t[Rule-Obj-Report-Definition.pyMessageLabel]pzInvalidSubReport\t" + sr.getName());
                ValidationUtils.throwException(msg, content);
            }
            if (sr.getContent() != null && sr.getContent().getBasicInfo().getParent() == null) {
                sr.getContent().getBasicInfo().setParent(content);
            }
            if (sr.getContent() != null) {
                return;
            }
            subReportPage.putString(".pyContent.pyIsSubReport", "true");
            // Property copying runs only when the page has no .pxReportVersion value.
            if (subReportPage.getIfPresent(".pxReportVersion") == null) {
                copyPropertiesToContentPage(subReportPage, paramPage, thread);
            }
            // Rewrites the sub-report's .pyContent page in place so the converted content uses the
            // sub-report prefix as both its base table prefix and its page name.
            ClipboardPage subReportContentPage = getUpdatedSubReportContentPage(sr.getPrefix(), subReportPage);
            // Only a true flag is forwarded, written as the string "true".
            if (content.getBasicInfo().isUnionNotApplied()) {
                subReportContentPage.putString("pyUnionNotApplied", "" + content.getBasicInfo().isUnionNotApplied());
            }
            ReportContent subContent = ModelConverter.from(subReportContentPage, thread);
             
            // The alternate-DB setting can only be switched on from the parent, while
            // force-standard-DB is copied whether true or false.
            if (content.getBasicInfo().useAlternateDB()) {
                subContent.getBasicInfo().setUseAlternateDB(true);
            }

            subContent.getBasicInfo().setForceUseStandardDB(content.getBasicInfo().isForceUseStandardDB());
            
            subContent.getBasicInfo().setParent(content);
            sr.setContent(subContent);
        }
    }

    /**
     * Aliases are assigned before execution so the generated SQL uses SRCOLn column names, and the
     * join is added only after execution so execution messages can be checked first.
     */
    private void processSubReports(SubReport sr, ReportContent content, ParameterPage paramPage, PRThread thread) {
        updatePrefixAndAlias(sr);
        if (sr.getType() == JoinType.NONE) {
            processDoNotJoinForSubReport(sr, content, thread);
        }

        if (sr.getType() != JoinType.NONE) {
            processJoinForSubReport(sr);
        }

        executeSubReport(sr, content, paramPage, thread);

        // A row-level-security flag of true propagates to the parent, but false never clears a
        // flag the parent already has.
        boolean rowLevelSecurityApplied = sr.getContent().getBasicInfo().isRowLevelSecurityApplied();

        if (rowLevelSecurityApplied) {
            content.getBasicInfo().setRowLevelSecurityApplied(rowLevelSecurityApplied);
        }

        if (sr.getType() != JoinType.NONE) {
            addSubreportJoinToParent(sr, content, thread);
        }
    }

    /**
     * For a sub-report without a join, its filters compare sub-report fields against parent
     * columns. Each filter's logic label gets the sub-report prefix appended. Its right operand is
     * resolved against the parent's class. When that succeeds, the filter compares against the
     * quoted parent prefix, a dot and the column name instead of a literal.
     */
    private void processDoNotJoinForSubReport(SubReport sr, ReportContent content, PRThread thread) {
        sr.getContent().getBasicInfo().setIgnoreRankField(true);
        boolean noFilters = true;
        for (Filter filter : sr.getFilterInfo().getFilters()) {
            noFilters = false;
            filter.setLogic(filter.getLogic() + sr.getPrefix());
            PropertyReference ref = GenericPropertyReferenceResolver.getInstance().resolve(filter.getRightOperand().getName(), content.getBasicInfo().getClassName(),
                    content, thread);
            if (ref != null) {
                filter.addRuntimeValue(new Value(StringUtils.quote(ref.getPrefix()) + "." + ref.getColumnName()));
                // Element 0 of the runtime info is the operator. LIKE and NOTLIKE are narrowed to
                // EQ and NEQ because the right side is now a column, not a pattern.
                Object[] opInfo = filter.getOperationType().getRuntimePrefixSuffixAndOperation();
                OperatorType runTimeFilterOperation = (OperatorType) opInfo[0];
                if (runTimeFilterOperation == OperatorType.LIKE) {
                    runTimeFilterOperation = OperatorType.EQ;
                }
                if (runTimeFilterOperation == OperatorType.NOTLIKE) {
                    runTimeFilterOperation = OperatorType.NEQ;
                }
                filter.setRuntimeOperation(runTimeFilterOperation);
                filter.setIgnoreRHS(true);
            }
        }

        // With no filters there is nothing to merge, and ignoreFilters only clears the
        // sub-report's own logic.
        if (noFilters) {
            if (sr.isIgnoreFilters()) {
                sr.getContent().getFilterInfo().setLogic(null);
            }
        } else {
            // Tokens are rejoined with single spaces. For example, tokens "A", "AND" and "B" give
            // "A AND B".
            List<String> tokens = LogicUtils.getTokenListFromLogic(sr.getFilterInfo().getLogic(), sr.getFilterInfo().getFilters(), false, sr.getPrefix(), thread);
            StringBuilder updatedLogicBuilder = new StringBuilder();
            String sep = "";
            for (String token : tokens) {
                updatedLogicBuilder.append(sep).append(token);
                sep = " ";
            }
            String updatedLogic = updatedLogicBuilder.toString();
            sr.getFilterInfo().setLogic(updatedLogic);
            // The sub-report's existing logic is ANDed with the rewritten parent logic in
            // parentheses. For example, "1 OR 2" and "X AND Y" give "1 OR 2 AND (X AND Y)". With
            // ignoreFilters only "(X AND Y)" remains.
            String newLogic = sr.getContent().getFilterInfo().getLogic();
            if (sr.isIgnoreFilters()) {
                newLogic = "";
            }
            if (!newLogic.equals("")) {
                newLogic = newLogic + " AND ";
            }
            newLogic = newLogic + "(" + updatedLogic + ")";
            sr.getContent().getFilterInfo().setLogic(newLogic);
            // Parent Table Joins Related Filters Are getting added to subreport.
            for (Filter filter : sr.getFilterInfo().getFilters()) {
                sr.getContent().getFilterInfo().getFilters().add(filter);
            }
        }
    }

    /**
     * For a joined sub-report, its own filter logic is cleared only when ignoreFilters is set. The
     * parent-side conditions are applied later through the Join.
     */
    private void processJoinForSubReport(SubReport sr) {
        if (sr.isIgnoreFilters()) {
            sr.getContent().getFilterInfo().setLogic(null);
        }
    }

    /**
     * Parameter overrides are written to a copy, so the caller's page is left unchanged. The copy
     * is made only when overrides exist. A default value starting with "param." in any case is
     * resolved against the parent's parameters first. An override with an empty name is resolved
     * but not stored.
     */
    protected void executeSubReport(SubReport sr, ReportContent content, ParameterPage paramPage, PRThread thread) {
        ParameterPage overrideParamPage = paramPage;
        List<Parameter> overrideParameters = sr.getParameters();
        if (!overrideParameters.isEmpty()) {
            overrideParamPage = paramPage.copyValues();
            for (Parameter param : overrideParameters) {
                String overrideParamName = param.getName();
                String overrideParamValue = param.getDefaultValue();
                if (overrideParamValue.toLowerCase().startsWith("param.")) {
                    overrideParamValue = ClipboardUtils.resolveParameterReference(overrideParamValue, content.getParameters(), overrideParamPage);
                }
                if (!overrideParamName.equals("")) {
                    overrideParamPage.putParamValue(overrideParamName, overrideParamValue);
                }
            }
        }
        // Registers the parent's base table prefix and class in the sub-report's prefix map before
        // execution.
        CommonUtils.populatePrefixToClassMap(sr.getContent(), content.getBasicInfo().getBaseTablePrefix(), content.getBasicInfo().getClassName());

        // This update receives the caller's original parameter page, not the override copy.
        if (content.getBasicInfo().isUnionNotApplied()) {
            ResolverUtils.updateMainReportContent(sr.getContent(), true, thread, paramPage, false);
        }

        // The executor is chosen by the parent's replace-prepared-values flag, and both executors
        // run the sub-report content against the override page.
        if (!content.getBasicInfo().isReplacePreparedValuesSet()) {
            ReportSource.SQL.getReportExecutor().execute(sr.getContent(), overrideParamPage, thread);
        } else {
            ReportSource.SQL_PREPAREDVALS_REPLACED.getReportExecutor().execute(sr.getContent(), overrideParamPage, thread);
        }

    }

    /**
     * Fails if execution left messages on the sub-report content. It adds at most one Join per
     * prefix and requires at least one filter to form the join condition.
     */
    private void addSubreportJoinToParent(SubReport sr, ReportContent content, PRThread thread) {
        if (sr.getContent().hasMessages()) {
            throw new UnexpectedResolveReportException(sr.getContent().getMessages().toString());
        }
        if (isPrefixAdded(sr.getPrefix(), content.getJoins())) {
            return;
        }
        Join join = new Join(sr.getPrefix(), sr.getClassName(), sr.getType());
        join.setSubQuery(true);
        if (sr.getFilterInfo().getFilters().isEmpty()) {
            String msg = thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSRFilterConditions");
            ValidationUtils.throwException(msg, content);
        }
        // A filter whose echo name and left operand match a sub-report column gets its left
        // operand renamed to the prefix, a dot and that column's runtime alias, for example
        // "SR1.SRCOL2". Any other left operand has the prefix prepended with no separator.
        for (Filter filter : sr.getFilterInfo().getFilters()) {
            boolean found = false;
            for (SubReport.Column column : sr.getColumns()) {
                if (column.getEchoName().equals(filter.getEchoName()) && column.getName().equals(filter.getLeftOperand().getName())) {
                    filter.getLeftOperand().setName(sr.getPrefix() + "." + column.getRuntimeAlias());
                    found = true;
                    break;
                }
            }
            if (!found) {
                filter.getLeftOperand().setName(sr.getPrefix() + filter.getLeftOperand().getName());
            }
        }
        join.setFilterInfo(sr.getFilterInfo());
        content.getJoins().add(join);
    }

    @SuppressWarnings("boxing")
    private ClipboardPage openSubReport(String className, String reportName, PRThread thread) {
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Rule-Obj-Report-Definition");
        keys.put("pyClassName", className);
        keys.put("pyStreamName", reportName);
        ClipboardPage subReportPage = null;
        try {
            subReportPage = thread.getDatabase().open(keys, false);
            return subReportPage;
        } catch (DatabaseException ex) {
            throw new UnexpectedResolveReportException(thread.getPublicAPI().getLocalizedTextForParameterizedString("pxRequestor.pyMessageLabel","\t[Rule-Obj-Report-Definition.pyMessageLabel]pzUnabletoOpenSubReport\t" + className + "\t" + reportName), ex);
        }
    }

    /**
     * Runs the pxCopyPropsToContent activity on the sub-report page. It also sets CopyAlways=true
     * on the caller's parameter page, and that value stays there after the call.
     */
    private void copyPropertiesToContentPage(ClipboardPage subReportPage, ParameterPage paramPage, PRThread thread) {
        StringMap keys = new HashStringMap();
        keys.put("pxObjClass", "Rule-Obj-Activity");
        keys.put("pyClassName", "Rule-Obj-Report-Definition");
        keys.put("pyActivityName", "pxCopyPropsToContent");
        paramPage.putString("CopyAlways", "true");
        thread.getPublicAPI().doActivity(keys, subReportPage, paramPage);
    }

    /**
     * Returns the same .pyContent page it modifies, not a copy. It also marks the page as a
     * sub-report and sets it to ignore ordering.
     */
    private ClipboardPage getUpdatedSubReportContentPage(String subPrefix, ClipboardPage subReportPage) {
        ClipboardPage page = subReportPage.getProperty(".pyContent").getPageValue();
        page.putString("pyBaseTablePrefix", subPrefix);
        page.putString("pyReportContentPageName", subPrefix);
        page.putString("pyIsSubReport", "true");
        page.putString("pzIgnoreOrdering", "true");
        return page;
    }

    /**
     * The counter advances for every column, matched or not, so the alias follows column position;
     * the third column always gets SRCOL3. Summary reports search aggregate fields first and then
     * group fields, while list reports search list fields.
     */
    private void updatePrefixAndAlias(SubReport sr) {
        boolean found = false;
        ReportContent content = sr.getContent();
        int i = 0;
        for (SubReport.Column column : sr.getColumns()) {
            i++;
            column.setAlias(column.getAlias().toUpperCase());
            String newAlias = "SRCOL" + i;
            if (content.getBasicInfo().isSummary()) {
                found = _updatePrefixAndAlias(content.getAggregateFields(), true, newAlias, column, content);
                if (!found) {
                    found = _updatePrefixAndAlias(content.getGroupFields(), false, newAlias, column, content);
                }
            } else {
                found = _updatePrefixAndAlias(content.getListFields(), false, newAlias, column, content);
            }
        }
    }

    /**
     * Takes the first field whose name and label match the column, skipping fields already mapped
     * so duplicate columns land on distinct fields. For aggregates, the aggregate type must also
     * match. Returns false if no field qualifies, which leaves the column without a runtime alias.
     */
    private boolean _updatePrefixAndAlias(List<? extends ProjectionField> fields, boolean aggregate, String newAlias, SubReport.Column column, ReportContent content) {
        for (ProjectionField field : fields) {
            if (field.getName().equals(column.getName()) && field.getLabel().equals(column.getEchoName())) {
                if (field.isMappedColumn()) {
                    continue;
                }
                if (aggregate) {
                    if (field.getAggregateType() != column.getAggregateType()) {
                        continue;
                    }
                }
                updateField(field, column.getPrefix(), column.getAlias(), newAlias);
                column.setRuntimeAlias(newAlias);
                return true;
            }
        }
        return false;
    }

    /**
     * The upper-cased sub-report alias becomes the generated alias, SRCOLn becomes the column
     * alias, and the field takes the column's prefix and is marked as mapped.
     */
    private void updateField(ProjectionField field, String subPrefix, String genAlias, String runtimeAlias) {
        field.setGenColumnAlias(genAlias);
        field.setColumnAlias(runtimeAlias);
        field.setMappedColumn(true);
        field.setPrefix(subPrefix);
    }

    /**
     * A linear scan comparing prefixes with equals, which requires a non-null prefix.
     */
    private boolean isPrefixAdded(String prefix, List<Join> joins) {
        for (Join join : joins) {
            if (prefix.equals(join.getPrefix())) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.lanritec.belvarex.data.internal.rd.resolve.Resolver#getName()
     */
    public String getName() {
        return "Subreport";
    }

    /**
     * The inner content always uses "SRF" as its base table prefix. After execution, the parent's
     * base table prefix is switched to the sub-report's prefix, so the parent reads from the
     * sub-report result. Unlike joined sub-reports, no column aliasing or filter rewriting happens
     * here.
     */
    private void processSubReportFrom(final SubReport sr, final ReportContent content, final PRThread thread, final ParameterPage paramPage) {
        sr.getContent().getBasicInfo().setBaseTablePrefix("SRF");
        sr.getContent().getBasicInfo().setSubReport(true);
        content.getPrefixToClassMap().put(sr.getPrefix(), sr.getContent().getBasicInfo().getClassName());
        sr.getContent().getPrefixToClassMap().put(sr.getPrefix(), sr.getContent().getBasicInfo().getClassName());
        sr.getContent().getBasicInfo().setParent(content);
        executeSubReport(sr, content, paramPage, thread);
        content.getBasicInfo().setBaseTablePrefix(sr.getPrefix());
        content.getPrefixToClassMap().put(sr.getPrefix(), sr.getContent().getBasicInfo().getClassName());
    }
}
