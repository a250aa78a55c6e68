/*
 * Prepares the summary (aggregate) columns of a report definition: the pre-condition accepts only
 * steps flagged as summaries, and the content step removes earlier average helper rows and
 * defaults sort orders. It then walks every aggregate page of the primary page, turning link,
 * alias-function, stream or standard properties into a select clause, data type, column type and
 * numbered column alias. Alias numbers come from counters kept on the instance across all
 * aggregates, so one instance serves one pass. Averages outside sub-reports gain hidden COUNT and
 * SUM rows. Any message left on the step page makes the post-condition throw
 * SkipProcessingException.
 */
package com.lanritec.belvarex.data.internal.reports;

import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.internal.reports.model.LinkPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StandardPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.StreamPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.model.SubreportPropertyInfo;
import com.lanritec.belvarex.data.internal.reports.utility.RDClipboardUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDCommonUtils;
import com.lanritec.belvarex.data.internal.reports.utility.RDDatabaseUtils;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.ClipboardProperty;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.runtime.ParameterPage;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.util.Iterator;

/**
 * Instances come only from getInstance, and each one carries its own alias counters.
 */
public class AggregatesResolver extends Resolver {

    private static final String VERSION = ModuleVersion.register("$Id: AggregatesResolver.java 163643 2015-11-17 08:20:01Z SampleAuthor $");

    /**
     * Taken from the context at construction; the database type, class name, base table prefix and
     * sub-report flag are all read from this page.
     */
    private ClipboardPage primaryPage;
    private PRThread thread;
    private Context context;
    private PropertyHandler streamPropertyHandler, linkPropertyHandler;
    private FunctionHandler funcAliasHandler;
    /**
     * Each counter starts at 1 and grows by one per alias of its kind, so two count aggregates
     * become pySummaryCount(1) and pySummaryCount(2); the counters are never reset.
     */
    private int nSummaryCount;
    private int nSummaryDateTime;
    private int nSummaryDate;
    private int nSummaryText;
    private int nSummaryTimeOfDay;
    private int nSummaryTrueFalse;
    private int nSummaryValue;
    private int nAverageCounter;
    private int nAggregateCounter;



    private AggregatesResolver(Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler) {
        this.context = context;
        this.primaryPage = context.getPrimaryPage();
        this.thread = context.getThread();
        this.streamPropertyHandler = streamPropertyHandler;
        this.linkPropertyHandler = linkPropertyHandler;
        this.funcAliasHandler = funcAliasHandler;
        this.nSummaryDate = 1;
        this.nSummaryDateTime = 1;
        this.nSummaryCount = 1;
        this.nSummaryTrueFalse = 1;
        this.nSummaryTimeOfDay = 1;
        this.nSummaryText = 1;
        this.nAggregateCounter = 1;
        this.nAverageCounter = 1;
        this.nSummaryValue = 1;
    }

    /**
     * Builds a fresh instance on every call, so alias numbering restarts at 1 for each report
     * resolved this way.
     */
    public static AggregatesResolver getInstance(final Context context, PropertyHandler streamPropertyHandler, PropertyHandler linkPropertyHandler, FunctionHandler funcAliasHandler) {
        return new AggregatesResolver(context, streamPropertyHandler, linkPropertyHandler, funcAliasHandler);
    }

    @Override
    protected boolean isValidPreConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {

        // Only a case-insensitive "true" passes; any other value, including an empty string,
        // rejects the step.
        String isSummary = stepPage.getString(".pxIsSummary");
        if (isSummary.equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isValidPostConditions(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {

        // Messages added during resolution, such as a missing column name or a sub-report column
        // that changed, turn into a skip here.
        if (stepPage.hasMessages()) {
            throw new SkipProcessingException("AggregatesResolver");
        }
        return true;
    }

    @Override
    protected void resolveContent(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        // Runs first because setColumnAlias treats sort order 99999, the value set here for
        // aggregates left at 0, as "not sorted" and then adds no order-by tag.
        setDefaultSortOrder(stepPage, paramPage);
        resolveAggregates(stepPage, paramPage);

        // A report with no group-by fields yields only summary rows.
        boolean isSummaryOnly = stepPage.getProperty(".pyFields.pyGroupBy").isEmpty();
        stepPage.getProperty(".pxIsSummaryOnly").setValue(isSummaryOnly);
    }

    private void setDefaultSortOrder(ClipboardPage stepPage, ParameterPage paramPage) {

        Iterator iterAggFields = stepPage.getProperty(".pyFields.pyAggregate").iterator();
        while (iterAggFields.hasNext()) {
            ClipboardProperty cpAggProp = (ClipboardProperty) iterAggFields.next();

            ClipboardPage cpAggPage = cpAggProp.getPageValue();
            // Rows carrying the label that setColumnAlias puts on its hidden average COUNT and SUM
            // pages are dropped, so earlier helper rows do not pile up; other rows with sort order
            // 0 get 99999.
            if (cpAggPage.getString(".pyAggregateField.pyFieldLabel").equals("automatically added count value for average")) {
                cpAggProp.removeFromClipboard();
            } else if (cpAggPage.getInteger(".pyAggregateField.pySortOrder") == 0) {
                cpAggPage.putString(".pyAggregateField.pySortOrder", "99999");
            }
        }
    }

    /* AggregateField - Class to hold the Aggregated Field */
    class AggregateField {
        /**
         * After resolution this holds the expression written to the select clause, while
         * dbFieldName holds the bare column or alias it is built from.
         */
        public String fieldName;
        public String dbFieldName;

        public String toString() {
            return "fieldName: " + this.fieldName + ", dbFieldName = " + this.dbFieldName;
        }
    }

    /*
     * Resolves each aggregate field of the primary page: link properties,
     * alias functions, stream properties, column aliases and distinct options.
     */
    private void resolveAggregates(ClipboardPage stepPage, ParameterPage paramPage) throws SkipProcessingException {
        ClipboardProperty aggrInfo = primaryPage.getProperty(".pyFields.pyAggregate");
        Iterator it = aggrInfo.iterator();
        while (it.hasNext()) {
            ClipboardProperty aggr = (ClipboardProperty) it.next();
            ClipboardPage aggrPage = aggr.getPageValue();


            // A new holder per aggregate keeps values from the previous row from leaking into this
            // one.
            AggregateField aggregate = new AggregateField();

            // resolve the link property
            processLinkProperty(aggrPage);

            // processes the Alias function in the Aggregate if any
            processAliasFunction(aggrPage);

            // Exactly one of the next three methods fills the holder: the function path when
            // .pyIsFunction is true, the stream path for unexposed properties, and
            // resolveAggregate otherwise. resolveAggregate relies on .pyIsUnexposed written by
            // resolveStreamProperty, and the column alias needs the data type set by these steps.
            resolveAliasFunction(aggrPage, paramPage, aggregate);
            resolveStreamProperty(aggrPage, aggregate);
            resolveAggregate(aggrPage, aggregate);
            setColumnAlias(aggrPage, aggregate);
            setDistinctOption(aggrPage);
            // Must follow setColumnAlias, because it rewrites the alias that call has just stored.
            setColumnAliasCase(aggrPage);
        }
    }

    private void processLinkProperty(ClipboardPage stepPage) {
        String fieldName = stepPage.getString(".pyAggregateField.pyFieldName");
        // The handler's result is cast to LinkPropertyInfo, so this handler must return that type.
        LinkPropertyInfo linkedPropInfo = (LinkPropertyInfo) linkPropertyHandler.process(fieldName, primaryPage);
        // A valid link yields prefix plus property name as the runtime name; otherwise the field
        // name is used unchanged. Later steps read only the runtime name.
        if (linkedPropInfo.isValidLinkProperty()) {
            String linkedFieldName = linkedPropInfo.getPrefix() + linkedPropInfo.getPropertyName();
            stepPage.putString(".pyAggregateField.pyRuntimeFieldName", linkedFieldName);
        } else {
            stepPage.putString(".pyAggregateField.pyRuntimeFieldName", fieldName);
        }
    }

    private void processAliasFunction(ClipboardPage stepPage) {
        // Names beginning with "@@" refer to alias functions; the handler receives a new parameter
        // page, not the caller's, naming the field and the page pySQLFunction, which
        // resolveAliasFunction later reads.
        if (stepPage.getString(".pyAggregateField.pyRuntimeFieldName").startsWith("@@")) {
            ParameterPage paramPage = PREngineProvider.getSession().ctorParameterPage();
            paramPage.putString("pyFieldName", stepPage.getString(".pyAggregateField.pyRuntimeFieldName"));
            paramPage.putString("pyFunctionPageName", "pySQLFunction");
            paramPage.putString("bIgnoreEmptyParams", "false");

            funcAliasHandler.process(stepPage, paramPage);

        }

    }

    private void resolveAliasFunction(ClipboardPage stepPage, ParameterPage paramPage, AggregateField aggregate) {
        String isFunction = stepPage.getString(".pyIsFunction");
        if (!isFunction.equalsIgnoreCase("true")) {
            return;
        }


        ClipboardPage functionPage = stepPage.getProperty("pySQLFunction").getPageValue();
        // The resolved function SQL serves as both the expression and the column name, since there
        // is no underlying column.
        aggregate.fieldName = funcAliasHandler.resolve(functionPage, paramPage, true);
        aggregate.dbFieldName = aggregate.fieldName;
        stepPage.putString("pyFieldName", aggregate.fieldName);
        stepPage.putString("pySelectClause", aggregate.fieldName);
        String returnType = functionPage.getString(".pyReturnType");
        String fnName = stepPage.getString(".pyAggregateFunction").toLowerCase();
        // contains("count") also matches "countdistinct", so count, distinct count, sum and avg
        // always report DECIMAL, whatever the function's own return type.
        if (fnName.contains("count") || fnName.equals("sum") || fnName.equals("avg")) {
            returnType = "DECIMAL";
        }
        stepPage.putString(".pyDataType", returnType);
        stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), returnType));
        stepPage.putString(".pyClassOfField", primaryPage.getString(".pyClassName"));
    }

    private void resolveStreamProperty(ClipboardPage stepPage, AggregateField aggregate) {
        String isFunction = stepPage.getString(".pyIsFunction");
        if (isFunction.equalsIgnoreCase("true")) {
            return;
        }

        String fieldName = stepPage.getString(".pyAggregateField.pyRuntimeFieldName");
        // The handler's result is cast to StreamPropertyInfo, so this handler must return that
        // type.
        StreamPropertyInfo unexpPropInfo = (StreamPropertyInfo) streamPropertyHandler.process(fieldName, primaryPage);


        // Written as either "true" or "false" so that resolveAggregate can tell whether this path
        // already resolved the field.
        stepPage.putString(".pyIsUnexposed", unexpPropInfo.isValidUnexposedProperty() ? "true" : "false");

        if (unexpPropInfo.isValidUnexposedProperty()) {
            String propDataType = unexpPropInfo.getPropertyType();
            String propPrefix = unexpPropInfo.getPrefix();
            String propAlias = unexpPropInfo.getPropertyName();
            String propDBType = unexpPropInfo.getColumnType();


            String fnName = stepPage.getString(".pyAggregateFunction").toLowerCase();

            // Stream properties cannot be selected as plain columns, so the select expression
            // comes from RDClipboardUtils built from prefix, alias and type.
            aggregate.fieldName = RDClipboardUtils.getSQLForStreamAccess(propPrefix, propAlias, propDataType, primaryPage);
            aggregate.dbFieldName = aggregate.fieldName;

            stepPage.putString(".pySelectClause", aggregate.fieldName);
            stepPage.putString(".pyClassOfField", primaryPage.getString(".pyClassName"));
            stepPage.putString(".pyPreFix", propPrefix);

            if (primaryPage.getBoolean("pyIsSubReport")) {
                // In sub-reports the first character of the alias is dropped, so the alias must
                // not be empty here.
                stepPage.putString(".pyActualPropertyName", propAlias.substring(1));
            }
            // Counting and summing functions return DECIMAL; max and min keep the property's own
            // type and column type.
            if (fnName.contains("count") || fnName.equals("sum") || fnName.equals("avg")) {
                stepPage.putString(".pyDataType", "DECIMAL");
                stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), "DECIMAL"));
            } else {
                stepPage.putString(".pyDataType", propDataType);
                stepPage.putString(".pyColumnDataType", propDBType);
            }
        }
    }

    // This is where we enforce a rule around the name of the column alias and
    // escaped value and what gets
    // added into the report page for further rendering or processing
    private void resolveAggregate(ClipboardPage stepPage, AggregateField aggregate) throws SkipProcessingException {
        String isFunction = stepPage.getString(".pyIsFunction");
        if (isFunction.equalsIgnoreCase("true")) {
            return;
        }

        String isUnexposed = stepPage.getString(".pyIsUnexposed");
        if (isUnexposed.equalsIgnoreCase("true")) {
            return;
        }

        String propertyName;

        // Starts from the runtime name set by processLinkProperty.
        aggregate.fieldName = stepPage.getString(".pyAggregateField.pyRuntimeFieldName");
        String fnName = stepPage.getString(".pyAggregateFunction").toLowerCase();
        if (performValidations(fnName)) {
            // An empty name is allowed only for count, which becomes count(*); other functions get
            // a message, and isValidPostConditions later turns that into a skip.
            if (aggregate.fieldName.equals("")) {
                // Column Name was not given
                if (fnName.equals("count")) {
                    aggregate.fieldName = "*";
                    stepPage.putString(".pyAggregateField.pyFieldName", "*");
                    stepPage.putString(".pyAggregateField.pyRuntimeFieldName", "*");
                    stepPage.putString(".pyDataType", "DECIMAL");
                    stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage
                            .getString(".pyDatabaseType"), "DECIMAL"));
                } else {
                    stepPage.addMessage(fnName + " function cannot be operated without column name");
                }
            }
            stepPage.putString(".pyClassOfField", primaryPage.getString(".pyClassName"));

            String strDot = ".";
            String strPrefix = "";

            // For count(*) there is no prefix and no dot, so the select clause is just "*".
            if (aggregate.fieldName.equals("*")) {
                // count(*)
                strDot = "";
                propertyName = "*";
                aggregate.dbFieldName = "*";
            } else {
                StandardPropertyInfo fieldInfo = RDClipboardUtils.getStandardPropInfo(aggregate.fieldName, primaryPage, context);
                aggregate.dbFieldName = fieldInfo.getColumnName();
                strPrefix = fieldInfo.getPrefix();
                propertyName = fieldInfo.getPropertyName();
                String className = fieldInfo.getClassName();

                // An empty class name means a plain class lookup failed; sub-report column
                // references are then resolved through the sub-report's alias info.
                if (className.equals("")) {
                    String propRefType = RDClipboardUtils.getPropertyReferenceType(aggregate.fieldName, primaryPage);

                    if (propRefType.equals("SubReportColumnReference")) {

                        // Takes the first sub-report entry whose pyPrefix matches, so at least one
                        // such entry must exist.
                        ClipboardPage pyParentName = (ClipboardPage) RDCommonUtils.findInPageList(strPrefix, "pyPrefix", primaryPage.getProperty(".pySource.pySubReportInfo")).get(0);

                        // A sub-report joined with type "none" cannot feed an aggregate, so a
                        // localized message is added.
                        if (pyParentName.getString("pyJoinType").equals("none")) {
                            stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptColInAggField"));
                        }
                        SubreportPropertyInfo colInfo = RDClipboardUtils.getSubReportAliasInfo(aggregate.fieldName, primaryPage, thread);

                        // A null alias info means the referenced sub-report column no longer
                        // resolves.
                        if (colInfo == null) {
                            stepPage.addMessage(thread.getPublicAPI().getLocalizedTextForString("pxRequestor.pyMessageLabel", "pzSubReptChanged"));
                        } else if (fnName.contains("count") || fnName.equals("sum") || fnName.equals("avg")) {
                            stepPage.putString(".pyDataType", "DECIMAL");
                            stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), "DECIMAL"));
                            propertyName = colInfo.getColumnAlias();
                        } else {
                            stepPage.putString(".pyDataType", colInfo.getPropertyType());
                            stepPage.putString(".pyColumnDataType", colInfo.getColumnType());
                            stepPage.putString(".pyActualPropertyName", colInfo.getPropertyName());
                            stepPage.putString(".pySubReportPropertyPrefix", colInfo.getPrefix());
                            propertyName = colInfo.getColumnAlias();
                        }

                    }
                    // For fields without a class, the column name becomes the property name, or
                    // the sub-report column alias when one was found.
                    aggregate.dbFieldName = propertyName;
                } else {
                    if (fnName.contains("count") || fnName.equals("sum") || fnName.equals("avg")) {
                        stepPage.putString(".pyDataType", "DECIMAL");
                        stepPage.putString(".pyColumnDataType", RDDatabaseUtils.getDBColumnType(primaryPage.getString(".pyDatabaseType"), "DECIMAL"));
                    } else {
                        stepPage.putString(".pyDataType", fieldInfo.getPropertyType());
                        stepPage.putString(".pyColumnDataType", fieldInfo.getColumnType());
                    }
                }

                // A prefix other than the base table's is recorded and wrapped in double quotes,
                // so with prefix B and column COL the select clause becomes "B".COL, while the
                // base prefix A stays A.COL.
                if (!strPrefix.equals(primaryPage.getString("pyBaseTablePrefix"))) {
                    stepPage.putString(".pyPreFix", strPrefix);
                    strPrefix = "\"" + strPrefix + "\"";
                }

                // CLOB columns are flagged so that later processing can treat them separately.
                if ("CLOB".equalsIgnoreCase(fieldInfo.getColumnType())) {
                    stepPage.putString(".pyIsClob", "true");
                }
            }

            aggregate.fieldName = strPrefix + strDot + aggregate.dbFieldName;

            // The stored DB field name is always uppercase, for example "*" or COL.
            stepPage.putString(".pyAggregateField.pxDBFieldName", aggregate.dbFieldName.toUpperCase());

            stepPage.putString(".pySelectClause", aggregate.fieldName);
            stepPage.putString(".pyFieldName", propertyName);


        } else { // unsupported aggregate function
            // Unsupported functions both add a message and throw at once, ending this aggregate's
            // resolution.
            String message = StringUtils.concat(0, "The aggregate function : ", fnName, " is not a valid function");
            stepPage.addMessage(message);
            throw new SkipProcessingException(message);
        }
    }

    private void setColumnAlias(ClipboardPage stepPage, AggregateField aggregate) {

        // Hidden average rows are appended to the list that holds this aggregate page.
        ClipboardProperty aggFields = stepPage.getParentPage().getProperty(".pyAggregate");

        String strFunctionName = stepPage.getString(".pyAggregateFunction");
        String baseClassName = primaryPage.getString(".pyClassName");
        String strAlias = "";

        ClipboardPage pgAggregateCount;
        ClipboardPage pgAggregateSum;
        // Count and distinct count share one counter; max and min pick a family by data type with
        // spaces removed, so "Date Time" matches DateTime; any other function uses pySummaryValue.
        if (strFunctionName.equalsIgnoreCase("count") || strFunctionName.equalsIgnoreCase("countdistinct")) {
            strAlias = "pySummaryCount(" + nSummaryCount + ")";
            nSummaryCount++;
        } else if (strFunctionName.equalsIgnoreCase("max") || strFunctionName.equalsIgnoreCase("min")) {
            // Example: count, count, max over a Date field and sum give pySummaryCount(1),
            // pySummaryCount(2), pySummaryDate(1) and pySummaryValue(1).
            String dataType = stepPage.getString(".pyDataType").replace(" ", "");
            if (dataType.equalsIgnoreCase("DateTime")) {
                strAlias = "pySummaryDateTime(" + nSummaryDateTime + ")";
                nSummaryDateTime++;
            } else if (dataType.equalsIgnoreCase("Date")) {

                strAlias = "pySummaryDate(" + nSummaryDate + ")";
                nSummaryDate++;
            } else if (dataType.equalsIgnoreCase("Text") || dataType.equalsIgnoreCase("Password") || dataType.equalsIgnoreCase("Identifier") || dataType.equalsIgnoreCase("TextEncrypted")) {
                strAlias = "pySummaryText(" + nSummaryText + ")";
                nSummaryText++;
            } else if (dataType.equalsIgnoreCase("TimeOfDay")) {
                strAlias = "pySummaryTime(" + nSummaryTimeOfDay + ")";
                nSummaryTimeOfDay++;
            } else if (dataType.equalsIgnoreCase("TrueFalse") || dataType.equalsIgnoreCase("True-False")) {
                strAlias = "pySummaryBoolean(" + nSummaryTrueFalse + ")";
                nSummaryTrueFalse++;
            } else {
                strAlias = "pySummaryValue(" + nSummaryValue + ")";
                nSummaryValue++;
            }
        } else {
            // This branch shares nSummaryValue with max and min fields of other types, so their
            // numbers interleave.
            strAlias = "pySummaryValue(" + nSummaryValue + ")";

            // averages get hidden COUNT and SUM aggregates added alongside them
            if (strFunctionName.equalsIgnoreCase("avg") && !primaryPage.getBoolean(".pyIsSubReport")) {
                stepPage.putString(".pxAverageCounter", nAverageCounter + "");

                pgAggregateCount = thread.createPage("Embed-ReportAggregate", "");
                pgAggregateCount.putString(".pxColumnAlias", "pyAverageCount(" + nAverageCounter + ")");
                pgAggregateCount.putString(".pyClassOfField", baseClassName);
                pgAggregateCount.putString(".pyFieldName", aggregate.fieldName);
                pgAggregateCount.putString(".pySelectClause", aggregate.fieldName);
                pgAggregateCount.putString(".pyAggregateFunction", "COUNT");
                // The helper pages copy both the expression and the DB field name of the average,
                // so all three aggregate the same column.
                pgAggregateCount.putString(".pyAggregateField.pxDBFieldName", aggregate.dbFieldName);
                pgAggregateCount.putString(".pyAggregateField.pyFieldLabel", "automatically added count value for average");
                pgAggregateCount.putString(".pyAggregateField.pyFieldName", aggregate.fieldName);

                aggFields.add(pgAggregateCount);

                pgAggregateSum = thread.createPage("Embed-ReportAggregate", "");

                pgAggregateSum.putString(".pxColumnAlias", "pyAverageSum(" + nAverageCounter + ")");
                pgAggregateSum.putString(".pyClassOfField", baseClassName);
                pgAggregateSum.putString(".pyFieldName", aggregate.fieldName);
                pgAggregateSum.putString(".pySelectClause", aggregate.fieldName);
                pgAggregateSum.putString(".pyAggregateFunction", "SUM");
                pgAggregateSum.putString(".pyAggregateField.pxDBFieldName", aggregate.dbFieldName);
                pgAggregateSum.putString(".pyAggregateField.pyFieldLabel", "automatically added count value for average");
                pgAggregateSum.putString(".pyAggregateField.pyFieldName", aggregate.fieldName);

                aggFields.add(pgAggregateSum);
                nAverageCounter++;
            }
            nSummaryValue++;
        }

        // Mapped columns keep their existing .pxColumnAlias; only the property name takes the
        // generated alias.
        if (!stepPage.getBoolean(".pyIsMappedColumn")) {
            stepPage.putString(".pxColumnAlias", strAlias);
            stepPage.putString(".pyActualPropertyName", strAlias);
        } else {
            stepPage.putString(".pyActualPropertyName", strAlias);
        }

        // Explicit sort orders become order-by tags keyed "A" plus the order; for example the
        // third aggregate with order 2 adds key A2 with value "3", two spaces, then the sort type.
        if (stepPage.getInteger(".pyAggregateField.pySortOrder") != 99999) {
            ClipboardProperty orderByTag = stepPage.getParentPage().getProperty(".pyOrderByTagsForAggregates");
            orderByTag.add("A" + stepPage.getString(".pyAggregateField.pySortOrder"), nAggregateCounter + "  " + stepPage.getString(".pyAggregateField.pySortType"));
        }

        // Grows for every aggregate, sorted or not, so the tag value records the aggregate's
        // position among all aggregates.
        nAggregateCounter++;
    }

    private void setDistinctOption(ClipboardPage stepPage) {
        String aggrFunction = stepPage.getString(".pyAggregateFunction");
        // Runs after setColumnAlias, which still sees "countdistinct", but both spellings map to
        // pySummaryCount, so the alias is the same.
        if (!aggrFunction.equalsIgnoreCase("countdistinct")) {
            return;
        }

        stepPage.putString(".pyIsDistinct", "true");
        // The distinct request moves into .pyIsDistinct, and the function itself becomes a plain
        // COUNT.
        stepPage.putString(".pyAggregateFunction", "COUNT");
    }

    private void setColumnAliasCase(ClipboardPage stepPage) {
        // Only sub-report aliases change case: for PostgreSQL pySummaryCount(1) becomes
        // pysummarycount(1), and for any other database PYSUMMARYCOUNT(1).
        String isSubReport = primaryPage.getString(".pyIsSubReport");
        if (!isSubReport.equalsIgnoreCase("true")) {
            return;
        }

        // current aggregate column alias
        String columnAlias = stepPage.getString(".pxColumnAlias");

        if (primaryPage.getString(".pyDatabaseType").equals("POSTGRESQL")) {
            columnAlias = columnAlias.toLowerCase();
        } else {
            columnAlias = columnAlias.toUpperCase();
        }
        stepPage.putString(".pxColumnAlias", columnAlias);
    }

    private boolean performValidations(String aFnName) {
        // A case-insensitive whitelist of exactly six functions; any other name makes
        // resolveAggregate reject the aggregate.
        return aFnName.equalsIgnoreCase("count") || aFnName.equalsIgnoreCase("countdistinct") || aFnName.equalsIgnoreCase("max") || aFnName.equalsIgnoreCase("min") || aFnName.equalsIgnoreCase("avg") || aFnName.equalsIgnoreCase("sum");
    }
}
