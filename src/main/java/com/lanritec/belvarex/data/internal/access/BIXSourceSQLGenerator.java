/*
 * Builds the select, sort and filter model of a ReportContent for extracting rows of one source
 * class, adding Filter objects and their logic labels rather than writing SQL text. Select fields
 * and ordering are delegated to a BIXSelectClauseGenerator; this class then layers class, date,
 * last-update, criteria and key-range filters onto the content's FilterInfo. One of the initialize
 * overloads must run first, because every later step reads the connection, tenant, table and
 * option state it stores. Each added filter gets a label, and labels are usually joined into the
 * filter logic with AND.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.rd.model.FilterInfo;
import com.lanritec.belvarex.data.external.rd.model.ReportContent;
import com.lanritec.belvarex.data.external.rd.model.SubReport;
import com.lanritec.belvarex.data.internal.DataProviderBridge;
import com.lanritec.belvarex.data.internal.bix.BIXSelectClauseGenerator;
import com.lanritec.belvarex.data.internal.bix.model.ExtractSQLDetails;
import com.lanritec.belvarex.data.internal.bix.util.BIXSourceSQLUtils;
import com.lanritec.belvarex.data.internal.rd.utils.LogicUtils;
import com.lanritec.belvarex.data.internal.store.DatabaseInformationImpl;
import com.lanritec.belvarex.data.internal.store.TableInformationImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.context.PegaNode;
import com.lanritec.belvarex.priv.database.sqlgen.constants.JoinType;
import com.lanritec.belvarex.priv.database.sqlgen.constants.OperationType;
import com.lanritec.belvarex.priv.database.sqlgen.model.Filter;
import com.lanritec.belvarex.priv.database.sqlgen.model.ListField;
import com.lanritec.belvarex.pub.PRRuntimeException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.database.Column;
import com.lanritec.belvarex.pub.util.PRDateFormat;
import com.lanritec.belvarex.pub.util.StringUtils;
import com.lanritec.belvarex.session.external.mgmt.IPRThread;
import com.lanritec.belvarex.session.external.mgmt.util.ITenantInformation;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class BIXSourceSQLGenerator {

    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: BIXSourceSQLGenerator.java 201961 2016-07-05 09:29:03Z jdoe $");

    private static final LogHelper oLog = new LogHelper(ExtractImpl.class);

    private EngineDatabase db = null;

    private boolean isPostgreSQLDB = false;

    /**
     * Content page name used in the prepared-value placeholders that addBindVariables builds.
     */
    private String bixContentPage = "pyBIXContentPage"; // $NON-NLS-1$

    /**
     * Recreated on each addOtherCriteriaFilter call that has no content page;
     * addDebugStmtForFilters only reads it.
     */
    private List mFilterdataTypesAndValuesList = null;

    private ClipboardPage errPage = null;

    private boolean errBool = false;

    /**
     * Key list handed to the select generator and to the order-by step; set only through
     * setExternalKeys.
     */
    private List keysForExternal = null;

    /**
     * One-based index of the next prepared-value placeholder; reset to 1 at the start of every
     * count pass and advanced by addBindVariables.
     */
    private int prepValueCount = 1;

    /**
     * Becomes true only in setExternalKeys; while true, no class-restricting filters are added.
     */
    private boolean isExternal = false;

    // has tenant_id column
    private boolean hasTenantId = false;

    private IPRThread gThread;

    private boolean isMT = false;

    private static final String AND = "AND";

    private static final String SHARED = "shared";

    private static final String VARCHAR = "VARCHAR";

    private static final String CLOB = "CLOB";

    private static final String LESSTHANOREQUAL = " <= "; //$NON-NLS-1$

    private static final String GREATERTHANOREQUAL = " >= "; //$NON-NLS-1$

    /**
     * Exclusive upper bound of the extraction window, fixed once per count pass.
     */
    private Timestamp lastExtractTime;

    /**
     * Inclusive lower bound of the extraction window, taken from the source details; null disables
     * last-update filtering.
     */
    private Timestamp lastUpdateTime;

    /**
     * Tenant hash in multi-tenant mode; stays null if a named tenant is not found in the tenant
     * cache.
     */
    private String mTenantId = null;

    private String mTenantName = null;

    private boolean sourceHasStream = false;

    private List createDateInserts = null;

    private List updateDateInserts = null;

    private List commitDateInserts = null;

    private List keyInserts = null;

    private List classOverrideInserts = null;

    private DatabaseConnection connection = null;

    private boolean isHighSpeedDownload = false;

    /**
     * Identifier forwarded to the select generator on every populateSelectClause call.
     */
    private String mId = null;

    private boolean hasCommitDateTime;

    private ExtractCmdLineArgs args = null;

    private BIXSelectClauseGenerator sourceDetails = null;

    private TableInformationImpl tableInfo = null;

    private boolean useHistoryClasses;

    /**
     * Prefix compared with the upper-cased class name; such history classes are filtered on
     * .pxTimeCreated instead of the create, update or commit columns.
     */
    private static final String BASE_HISTORY = "HISTORY-";

    private static final String DATETIME_TAG = "DateTime ";

    /**
     * Reads its state from the live environment: the connection, database and thread come from the
     * select generator, table capabilities come from tableInfo, and the history setting is read
     * from engine settings with false as the default.
     */
    void initialize(BIXSelectClauseGenerator sourceDetails, ClipboardPage errPage,
            final ExtractCmdLineArgs args, final TableInformationImpl tableInfo) {
        this.connection = sourceDetails.getSourceConnection();
        this.db = sourceDetails.getDatabase();
        this.gThread = sourceDetails.getThread();
        this.isMT = ((PegaNode) (gThread.getRequestor().getNode())).isMultiTenantEnvironment();
        // Only multi-tenant nodes resolve a tenant. An explicit tenant name is looked up in the
        // tenant cache for its hash; without a name, the requesting user's own tenant hash is
        // used.
        if (isMT) {
            if (sourceDetails.getTenantName() != null) {
                mTenantName = sourceDetails.getTenantName();
                ITenantInformation tenantInfo = PREngineProvider.getSession().getTenantInformationCache()
                        .getInfoForName(mTenantName);
                if (tenantInfo != null) {
                    mTenantId = tenantInfo.getTenantHash();
                }
            } else {
                mTenantId = gThread.getRequestor().getTenantIDHash();
            }
        }
        this.errBool = sourceDetails.isErrBool();
        this.errPage = errPage;
        this.args = args;
        this.isHighSpeedDownload = sourceDetails.isHighSpeedDownload();
        this.hasCommitDateTime = tableInfo.hasCommitDateTime();
        this.hasTenantId = tableInfo.hasTenantId();
        // PostgreSQL is detected from the table's database type, not from the connection.
        this.isPostgreSQLDB = DatabaseInformationImpl.DBType.POSTGRES == tableInfo.getDBType();
        this.sourceDetails = sourceDetails;
        this.tableInfo = tableInfo;
        useHistoryClasses = PREngineProvider.getExec().getSettings().getAsBoolean("bix/useHistoryClasses", false);
    }

    /**
     * Test overload that takes every flag directly instead of reading node, settings or table
     * state. The tenantName argument is stored as the tenant hash without any cache lookup, and
     * mTenantName is left unset.
     */
    @VisibleForTesting
    void initialize(BIXSelectClauseGenerator sourceDetails, boolean isMT, String tenantName, boolean errBool,
            ClipboardPage errPage, final ExtractCmdLineArgs args, boolean isHighSpeedDownload,
            boolean hasCommitDateTime, boolean hasTenantId, boolean isPostgreSQLDB, boolean useHistoryClasses,
            final TableInformationImpl tableInfo)

    {
        this.connection = sourceDetails.getSourceConnection();
        this.db = sourceDetails.getDatabase();
        this.gThread = sourceDetails.getThread();
        this.isMT = isMT;
        this.mTenantId = tenantName;
        this.errBool = errBool;
        this.errPage = errPage;
        this.args = args;
        this.isHighSpeedDownload = isHighSpeedDownload;
        this.hasCommitDateTime = hasCommitDateTime;
        this.hasTenantId = hasTenantId;
        this.isPostgreSQLDB = isPostgreSQLDB;
        this.sourceDetails = sourceDetails;
        this.tableInfo = tableInfo;
        this.useHistoryClasses = useHistoryClasses;
    }

    /**
     * Runs in two passes. The non-count pass fills select fields and adds ordering unless sorting
     * is turned off by the arguments or parameters, or high-speed download is on. The count pass
     * builds all filters. Both passes return details holding only the time window and error flag;
     * the window comes from the most recent count pass and is null if none has run yet.
     */
    ExtractSQLDetails createSelectStatement(ReportContent content, ExtractParameters aParam, boolean isClassGroup,
            boolean isCount, boolean sourceHasStream) {
        String aTable = null;
        if (!isCount) {
            populateSelectClause(content, isCount, aParam);
            if (!(args.isNoSort()) && !aParam.skipStandardSorting() && !isHighSpeedDownload) {
                getOrderByClause(content, aParam);
            }
        } else {

            // Each count pass numbers its placeholders from 1 again.
            prepValueCount = 1;
            this.sourceHasStream = sourceHasStream;
            // current time truncated to whole seconds, minus five minutes
            lastExtractTime = new Timestamp((System.currentTimeMillis() / 1000) * 1000 - 300000L);

            // Must follow the lastExtractTime assignment, because populateSelectClause passes that
            // value to the select generator.
            populateSelectClause(content, isCount, aParam);
            boolean skipAutoaddedFilters = aParam.skipAutoaddedFilters();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Skip Autoadded Filters: " + skipAutoaddedFilters + " Is External: " + isExternal
                        + " Is ClassGroup: " + isClassGroup);
            }
            // With auto-added filters skipped, internal sources still get an equality filter on
            // .pxObjClass with an empty right operand, ANDed into the logic.
            if (!skipAutoaddedFilters) {
                populateFiltersForKeys(content, isClassGroup, aParam);
            } else {
                if (!isExternal) {
                    createFilter(content, ".pxObjClass", "", OperationType.EQ);
                }
            }

            // Must be set before appendAdditionalFilters, which reads lastUpdateTime for window
            // and "Last Extraction Time" filters.
            this.lastUpdateTime = sourceDetails.getLastUpdateTime(aParam);
            appendAdditionalFilters(aParam, content);
            populateKeyInserts(content, aParam);
        }
        return new ExtractSQLDetails(null, null, null, lastExtractTime, lastUpdateTime, errBool);
    }

    /**
     * errBool stays true once any call has set it; a later clean call does not clear it.
     */
    private void populateSelectClause(ReportContent content, boolean isCount, ExtractParameters aParam) {
        sourceDetails.initialize(tableInfo, isMT, args, mId, lastExtractTime, errPage);
        sourceDetails.populateContentWithSelectFields(content, isCount, aParam, keysForExternal);
        errBool = errBool || sourceDetails.isErrBool();
    }

    /**
     * Without last-update mode, explicit date bounds and criteria filters are both added. With it,
     * the window filter replaces the date bounds, and criteria are added only when the parameters
     * ask for them.
     */
    private String appendAdditionalFilters(ExtractParameters aParam, ReportContent content) {
        String additionalFilters = null;
        if (!aParam.useLastUpdate()) {
            appendDatesWhenLastUpdateNotSelected(aParam, content);
            addOtherCriteriaFilter(content, aParam);
        } else {
            appendDatesWhenLastUpdateSelected(content, aParam);
            if (aParam.getUseFiltersWhenLastUpdateIsSelected()) {
                addOtherCriteriaFilter(content, aParam);
            }
        }
        return additionalFilters;
    }

    /**
     * Only internal sources are restricted by class. For a class group without children, the
     * filter is .pzInsKey STARTSWITH the upper-cased class name; otherwise it is .pxObjClass EQ
     * the class name.
     */
    private void populateFiltersForKeys(ReportContent content, boolean aIsClassGroup, ExtractParameters aParam) {
        if (!isExternal) {
            FilterInfo fInfo = content.getFilterInfo();
            Filter f = new Filter();
            if (aIsClassGroup && !(args.isChildren())) {
                f.getLeftOperand().setName(".pzInsKey");// $NON-NLS-1$
                f.getRightOperand().setName((aParam.getClassName()).toUpperCase());
                f.setOperationType(OperationType.STARTSWITH);
            } else {
                f.getLeftOperand().setName(".pxObjClass");// $NON-NLS-1$
                f.getRightOperand().setName(aParam.getClassName());
                f.setOperationType(OperationType.EQ);
            }
            String filterLogic = "ExplicitObjClassFilter";// $NON-NLS-1$
            f.setLogic(filterLogic);
            fInfo.getFilters().add(f);
            // Existing logic is parenthesised before the AND so that any OR inside it stays
            // grouped: "A OR B" becomes "(A OR B) AND ExplicitObjClassFilter".
            if (!StringUtils.isBlank(fInfo.getLogic())) {
                fInfo.setLogic("(" + fInfo.getLogic() + ") AND " + filterLogic);
            } else {
                fInfo.setLogic(filterLogic);
            }

            if (aIsClassGroup && !(args.isChildren())) {
                createFilter(content, ".pxObjClass", "", OperationType.EQ);
            }

        }
    }

    /**
     * With the OR-dates option and at least one create bound and one update bound, the bounds
     * become a single create-OR-update clause. Otherwise each of the four bounds is ANDed
     * separately, and a command-line date wins over the parameter date for the same bound.
     */
    private void appendDatesWhenLastUpdateNotSelected(ExtractParameters aParam, ReportContent content) {
        if (args.isOrDates() && isCreateDateTimeParamsSpecified(aParam) && isUpdateDateTimeParamsSpecified(aParam)) {
            getDateRangeClause(aParam, content);
        } else {
            // History classes have only .pxTimeCreated, so every date bound below targets that
            // column for them.
            boolean isHistoryClass = aParam.getClassName().toUpperCase().startsWith(BASE_HISTORY);
            String logic = populateWhereDates(content, null, args.getStartDate(), aParam.getCreateStartDate(), false,
                    false, isHistoryClass);
            appendToFilterLogic(logic, content);

            logic = populateWhereDates(content, null, args.getEndDate(), aParam.getCreateEndDate(), false, true,
                    isHistoryClass);
            appendToFilterLogic(logic, content);

            logic = populateWhereDates(content, null, args.getUpdateStartDate(), aParam.getUpdateStartDate(), true,
                    false, isHistoryClass);
            appendToFilterLogic(logic, content);

            logic = populateWhereDates(content, null, args.getUpdateEndDate(), aParam.getUpdateEndDate(), true, true,
                    isHistoryClass);
            appendToFilterLogic(logic, content);

            // Commit bounds come only from the command line; there is no parameter fallback.
            if (args.getCommitStartDate() != null) {
                createFilter(content, isHistoryClass ? ".pxTimeCreated" : ".pxCommitDateTime",
                        PRDateFormat.formatIDT(args.getCommitStartDate().getTime()), OperationType.GTE);
            }

            if (args.getCommitEndDate() != null) {
                createFilter(content, isHistoryClass ? ".pxTimeCreated" : ".pxCommitDateTime",
                        PRDateFormat.formatIDT(args.getCommitEndDate().getTime()), OperationType.LTE);
            }
        }
    }

    /**
     * A blank label means populateWhereDates added no filter because both dates were null, so the
     * logic is left unchanged.
     */
    private void appendToFilterLogic(String logic, ReportContent content) {
        if (StringUtils.isBlank(logic)) {
            return;
        }

        String filterLogic = content.getFilterInfo().getLogic();
        if (StringUtils.isBlank(filterLogic)) {
            content.getFilterInfo().setLogic(logic);
        } else {
            content.getFilterInfo().setLogic(filterLogic + " AND " + logic);
        }
    }

    /**
     * True if any create bound is given by either the command line or the parameters.
     */
    private boolean isCreateDateTimeParamsSpecified(ExtractParameters aParam) {
        return args.getStartDate() != null || aParam.getCreateStartDate() != null || args.getEndDate() != null
                || aParam.getCreateEndDate() != null;
    }

    /**
     * True if any update bound is given by either the command line or the parameters.
     */
    private boolean isUpdateDateTimeParamsSpecified(ExtractParameters aParam) {
        return args.getUpdateStartDate() != null || aParam.getUpdateStartDate() != null
                || args.getUpdateEndDate() != null || aParam.getUpdateEndDate() != null;
    }

    /**
     * Adds nothing when lastUpdateTime is null. When history classes are enabled and the class has
     * one, a multi-row subreport on that history class, selecting .pxHistoryForReference, is
     * attached to the content.
     */
    private void appendDatesWhenLastUpdateSelected(ReportContent content, ExtractParameters aParam) {
        oLog.infoForced("bix/useHistoryClasses setting has been " + (useHistoryClasses ? "enabled" : "disabled"));
        if (lastUpdateTime != null) {

            boolean bClassHasHistory = false;
            String historyWhereClause = "";
            ReportContent subContent = null;
            if (useHistoryClasses) {

                String historyClassName = DataProviderBridge.get().getHistoryClassName(aParam.getClassName(), db);
                bClassHasHistory = historyClassName != null;
                if (bClassHasHistory) {
                    SubReport sr = new SubReport("sr", "", historyClassName, JoinType.NONE);
                    sr.setIgnoreFilters(false);
                    sr.setMultipleRows(true);
                    subContent = new ReportContent();
                    subContent.getBasicInfo().setClassName(historyClassName);
                    subContent.getListFields()
                            .add(new ListField(".pxHistoryForReference", "pxHistoryForReference"));
                    subContent.getBasicInfo().setParent(content);
                    sr.setContent(subContent);
                    content.getSubreports().add(sr);
                } else {
                    oLog.infoForced("History class is not present for class " + aParam.getClassName()
                            + ". Proceeding without using history info");
                }

            }
            // For history-prefixed classes, the window goes on .pxTimeCreated, in the subreport
            // content when one was created.
            if (aParam.getClassName().toUpperCase().startsWith(BASE_HISTORY)) {

                if (subContent == null) {
                    getUseLastUpdateFilter(content, aParam, ".pxTimeCreated", true);
                } else {
                    getUseLastUpdateFilter(subContent, aParam, ".pxTimeCreated", true);
                }

            } else {
                // Non-history classes need the commit column for the window and fail fast without
                // it.
                if (!hasCommitDateTime) {
                    throw new PRRuntimeException("pxCommitDateTime column does not exist ");
                }
                getUseLastUpdateFilter(content, aParam, ".pxCommitDateTime", true); // $NON-NLS-1$
            }

        }

    }

    /**
     * Adds a half-open window filter, dateTimeCol >= lastUpdateTime and dateTimeCol <
     * lastExtractTime, in that order. Callers rely on the GTE filter being second to last and the
     * LT filter being last. Requires a non-null lastUpdateTime. When updateFilterLogic is false,
     * the labels are not joined into the logic, so the caller must place them.
     */
    private void getUseLastUpdateFilter(ReportContent content, ExtractParameters aParam, String dateTimeCol,
            boolean updateFilterLogic) {
        createFilter(content, dateTimeCol, PRDateFormat.formatIDT(lastUpdateTime.getTime()), OperationType.GTE,
                updateFilterLogic);
        createFilter(content, dateTimeCol, PRDateFormat.formatIDT(lastExtractTime.getTime()), OperationType.LT,
                updateFilterLogic);
        if (aParam.isUseLastExtractTimeForBatchExtract()) {
            aParam.setLastExtractFilterProperty(dateTimeCol);
        }
    }

    /**
     * An empty string means a key bound is unset. For each bound, the command-line key takes
     * precedence and the parameter key is used only when the command-line key is empty. Example:
     * command-line start "" and parameter start "K1" give .pzInsKey >= K1.
     */
    private void populateKeyInserts(ReportContent content, ExtractParameters aParam) {
        String insKeyCol = ".pzInsKey";
        // Start
        if (!("".equals(args.getStartKey()))) {
            createFilter(content, insKeyCol, args.getStartKey(), OperationType.GTE);
        }
        if (!("".equals(aParam.getStartKey()))) {
            if ("".equals(args.getStartKey())) {
                createFilter(content, insKeyCol, aParam.getStartKey(), OperationType.GTE);
            }
        }

        if (!("".equals(args.getEndKey()))) {
            createFilter(content, insKeyCol, args.getEndKey(), OperationType.LTE);
        }
        if (!("".equals(aParam.getEndKey()))) {
            if ("".equals(args.getEndKey())) {
                createFilter(content, insKeyCol, aParam.getEndKey(), OperationType.LTE);
            }
        }
    }

    /**
     * The label is the prefix plus the filter count before the add. For example, with 3 filters
     * present the new label is ExplicitInternalFilter3, so labels stay distinct while filters are
     * only appended.
     */
    private void createFilter(ReportContent content, String leftOperand, String rightOperand, OperationType op,
            boolean updateFilterLogic) {
        String logic = "ExplicitInternalFilter" + (content.getFilterInfo().getFilters().size());
        Filter f = new Filter();
        f.getLeftOperand().setName(leftOperand);
        f.getRightOperand().setName(rightOperand);
        f.setOperationType(op);
        f.setLogic(logic);
        content.getFilterInfo().getFilters().add(f);

        if (updateFilterLogic) {
            if (!StringUtils.isBlank(content.getFilterInfo().getLogic())) {
                content.getFilterInfo().setLogic(content.getFilterInfo().getLogic() + " AND " + logic);
            } else {
                content.getFilterInfo().setLogic(logic);
            }
        }
    }

    /**
     * Convenience form that always ANDs the new label into the logic.
     */
    private void createFilter(ReportContent content, String leftOperand, String rightOperand, OperationType op) {
        createFilter(content, leftOperand, rightOperand, op, true);
    }

    private boolean isHighSpeedDownloadForBlobess() {
        return this.isHighSpeedDownload && !this.sourceHasStream;
    }

    private void getOrderByClause(ReportContent content, ExtractParameters aParam) {
        sourceDetails.getOrderByClause(content, aParam, keysForExternal);
    }

    /**
     * Returns a plain "? " for stream sources or high-speed download. Otherwise it returns a
     * tagged reference to the next prepared value and advances the counter: with the counter at 1
     * and tag "DateTime ", it returns "{pyBIXContentPage.pyPreparedValues(1) DateTime } " and the
     * counter becomes 2.
     */
    private String addBindVariables(String tag) {
        String value = "? ";
        if (!(this.sourceHasStream) && !(this.isHighSpeedDownload)) {
            value = "{" + bixContentPage + ".pyPreparedValues(" + prepValueCount + ") " + tag + "} ";
            prepValueCount++;
        }
        return value;
    }

    /**
     * Resolves "Last Extraction Time" filters and, when no content page is set, adds the filters named by the
     * criteria logic labels.
     * 
     * @param content
     * @param aParam
     */
    private void addOtherCriteriaFilter(ReportContent content, ExtractParameters aParam) {
        Map dbColumnsMap = populateDBColumnMap();
        // Flags the parameters once any filter's right operand is the literal "Last Extraction
        // Time" marker; checking stops at the first match.
        for (Filter f : content.getFilterInfo().getFilters()) {
            if (f.getRightOperand().getName().equals("Last Extraction Time")) {
                aParam.setLastExtractionTime(true);
                break;
            }

        }

        if (aParam.hasLastExtractionFilter()) {
            // Resolve Last Extraction time
            if (lastUpdateTime == null) {
                if (aParam.getContentPage() == null) {
                    BIXSourceSQLUtils.removeLastExtractionFilter(aParam);
                } else {
                    // Set a filter value to blank.
                    for (Filter f : content.getFilterInfo().getFilters()) {
                        if (f.getRightOperand().getName().equals("Last Extraction Time")) {
                            f.getRightOperand().setName("");
                            f.setConvertedValue("");
                        }
                    }
                }
            } else {
                // With a window start, each marker filter is blanked and collected, and its label
                // in the logic is later replaced by a grouped pair of window filters.
                List<Filter> filterList = new ArrayList<Filter>();

                for (Filter f : content.getFilterInfo().getFilters()) {
                    if (f.getRightOperand().getName().equals("Last Extraction Time")) {
                        f.getRightOperand().setName("");
                        f.setConvertedValue("");
                        filterList.add(f);
                    }
                }
                // Tokenised after blanking but before any window filters are appended, so the
                // tokens reflect only the logic as it already stood.
                List<String> tokenList = LogicUtils.getTokenListFromLogic(content.getFilterInfo().getLogic(),
                        content.getFilterInfo().getFilters(), false, "", this.gThread);

                Map<String, String> logicLabelMap = new LinkedHashMap<String, String>();

                for (Filter f : filterList) {
                    getUseLastUpdateFilter(content, aParam, f.getLeftOperand().getName(), false);
                    // The last two filters are the GTE and LT pair just added. Example: marker
                    // label F2 with new labels ExplicitInternalFilter5 and 6 maps to
                    // "(ExplicitInternalFilter5 AND ExplicitInternalFilter6)".
                    int size = content.getFilterInfo().getFilters().size();
                    String filterLogic = "(" + content.getFilterInfo().getFilters().get(size - 2).getLogic() + " AND "
                            + content.getFilterInfo().getFilters().get(size - 1).getLogic() + ")";
                    logicLabelMap.put(f.getLogic(), filterLogic);
                }

                if (!logicLabelMap.isEmpty()) {
                    StringBuilder logic = new StringBuilder();
                    // Rebuilds the logic token by token, joined with single spaces, swapping in
                    // replacements for marker labels; the result keeps a trailing space.
                    for (String token : tokenList) {
                        if (logicLabelMap.containsKey(token)) {
                            logic.append(logicLabelMap.get(token)).append(" ");
                        } else {
                            logic.append(token).append(" ");
                        }
                    }
                    content.getFilterInfo().setLogic(logic.toString());
                }

            }

        }

        // Criteria labels are expanded only when there is no content page. Blank logic is derived
        // from the labels, invalid logic throws, and an empty condition map is only logged before
        // parsing goes on.
        if (aParam.getContentPage() == null) {
            String logicString = aParam.getFilterLogic();
            mFilterdataTypesAndValuesList = new ArrayList();
            if (oLog.isDebugEnabled()) {
                oLog.debug("Logic String::" + logicString);
            }

            if (StringUtils.isBlank(logicString)) {
                logicString = BIXSourceSQLUtils.getFilterLogicFromLabels(aParam);
            }

            if (!LogicUtils.isValidLogicalExpression(logicString)) {
                oLog.error("The criteria logic is not valid."); // $NON-NLS-1$
                throw new PRRuntimeException("The criteria logic is not valid."); // $NON-NLS-1$
            }

            if (aParam.getFilterConditionsMap().isEmpty()) {
                oLog.debug("Logic label is specified as " + logicString
                        + ". But filter criteria is not specified");
            }
            parseFilterLogicAndGetFilters(content, logicString, dbColumnsMap, aParam);
        }
    }

    /**
     * Parse logic and get filters for the corresponding logic labels.
     * 
     * @param content
     * @param logicString
     * @param dbColumnsMap
     * @param aParam
     */
    private void parseFilterLogicAndGetFilters(ReportContent content, String logicString, Map dbColumnsMap,
            ExtractParameters aParam) {

        StringBuilder filterLogic = new StringBuilder(1024);

        // Wrapping the expression makes it one group, so the whole result can be ANDed onto
        // existing logic as a unit.
        logicString = "( " + logicString + " )";
        int length = logicString.length();
        int index = 0;
        // Set when any filter condition is added; the parsed logic is applied only then.
        boolean atleastOneFilterAdded = false;
        while (index < length) {
            String logicWord = "";
            char characterIterator = logicString.charAt(index++);
            switch (characterIterator) {
                // Parentheses are copied as they are and spaces are dropped, so the output keeps
                // the input's grouping.
                case '(':
                case ')':
                    filterLogic.append(characterIterator);
                    break;

                case ' ':
                    // Nothing
                    break;

                default:
                    // A word runs from the character just read (index - 1, since index has already
                    // advanced) to the index returned by determineTheMinIndex, where scanning then
                    // resumes.
                    int minval = BIXSourceSQLUtils.determineTheMinIndex(logicString, index, length);
                    logicWord = logicString.substring(index - 1, minval);
                    index = minval;
            }
            if (!StringUtils.isBlank(logicWord)) {
                // Operators match case-insensitively and are re-emitted with single spaces around
                // them; every other word is treated as a logic label.
                if ("AND".equalsIgnoreCase(logicWord) || "OR".equalsIgnoreCase(logicWord)) {
                    filterLogic.append(" ").append(logicWord).append(" ");
                } else {
                    String newLogicWord = getFilterForGivenLogicLabel(content, aParam, dbColumnsMap, logicWord);
                    filterLogic.append(newLogicWord);
                    // A label with no condition or no column adds nothing; the operators left
                    // around it are removed before the logic is applied.
                    atleastOneFilterAdded = atleastOneFilterAdded || !StringUtils.isBlank(newLogicWord);

                }
            }
        }

        // When no label produced a filter, the existing logic is left unchanged rather than being
        // set to bare parentheses.
        if (atleastOneFilterAdded) {
            String oldFilterLogic = content.getFilterInfo().getLogic();
            String newFilterLogic = removeDanglingOperators(filterLogic.toString());
            if (!StringUtils.isBlank(oldFilterLogic)) {
                newFilterLogic = oldFilterLogic + " AND " + newFilterLogic;
            }

            content.getFilterInfo().setLogic(newFilterLogic);
        }

    }

    /**
     * Repeats the cleanup until a pass changes nothing, because removing one operator can expose
     * another or empty a group. Example: with label L1 giving nothing, "( L1 AND L2 )" yields "(
     * AND ExplicitInternalFilter3)", which becomes "(ExplicitInternalFilter3)". An operator pair
     * like " OR AND " collapses to " OR ".
     */
    private static String removeDanglingOperators(String logic) {
        String previous;
        do {
            previous = logic;
            logic = logic.replaceAll("\\(\\s*\\)", "");
            logic = logic.replaceAll("(?i)\\(\\s*(AND|OR)\\s+", "(");
            logic = logic.replaceAll("(?i)\\s+(AND|OR)\\s*\\)", ")");
            logic = logic.replaceAll("(?i)\\s+OR\\s+(AND|OR)\\s+|\\s+AND\\s+OR\\s+", " OR ");
            logic = logic.replaceAll("(?i)\\s+AND\\s+AND\\s+", " AND ");
        } while (!logic.equals(previous));
        return logic;
    }

    private void addDebugStmtForFilters(StringBuilder whereCondition) {
        if (oLog.isDebugEnabled() && !(mFilterdataTypesAndValuesList.isEmpty())) {
            oLog.debug("Filter data types and values::");
            for (Iterator it = mFilterdataTypesAndValuesList.iterator(); it.hasNext();) {
                oLog.debug((FilterData) it.next());
            }
        }
        if (oLog.isDebugEnabled()) {
            oLog.debug("Where condition is " + whereCondition.toString());
        }
    }

    /**
     * Populates the map of all the column names present in DB.
     * 
     * @return map of upper-case column name to upper-case DB type name
     */
    private Map populateDBColumnMap() {
        // Keys and values are upper-cased so that lookups ignore case.
        Map dbColumnsMap = new HashMap();

        Collection<Column> columns = tableInfo.getColumnList();
        for (Column col : columns) {
            dbColumnsMap.put(col.getName().toUpperCase(), col.getDBTypeName().toUpperCase());
        }

        if (oLog.isDebugEnabled()) {
            oLog.debug("DBColumnsMap size:: " + dbColumnsMap.size());
        }
        return dbColumnsMap;
    }

    /**
     * Return the Filter for a given logic label.
     * 
     * @param content
     * @param aParam
     * @param dbColumnMap
     * @param logicLabel
     * @return the filter logic for the label, or an empty string if no filter was added
     */
    private String getFilterForGivenLogicLabel(ReportContent content, ExtractParameters aParam, Map dbColumnMap,
            String logicLabel) {

        String filterLogic = "";
        String filterName = null;
        // A label missing from the condition map produces an empty result.
        FilterData filterData = (FilterData) aParam.getFilterConditionsMap().get(logicLabel);
        if (filterData != null) {
            // Remove first character or "."

            filterName = filterData.getFilterName().substring(1);

            String colName = getActualColumnName(filterName.trim(), aParam.getClassName());
            // A condition becomes a filter only when its property resolves to an actual column.
            if (dbColumnMap != null && colName != null) {
                filterLogic = getFilterCondition(content, aParam, filterData);
            }
        }

        // The warning covers both a missing condition, where filterName is still null, and an
        // unresolved column.
        if (filterLogic.isEmpty()) {
            oLog.warnForced("The filter with name " + filterName
                    + " is not added to the where condition since the corresponding column is not present in DBColumnMap ");
        } else if (oLog.isDebugEnabled()) {
            oLog.debug("Filter Condition for label '" + logicLabel + "' is: " + filterData.getFilterName()
                    + filterData.getFilterOperation() + filterData.getFilterValue());
        }

        return filterLogic;
    }

    /**
     * 
     * Adds the filter for a Filter Data to the content and returns its filter logic.
     * 
     * @param content
     * @param aParam
     * @param filterData
     * @return
     */
    private String getFilterCondition(ReportContent content, ExtractParameters aParam, FilterData filterData) {
        OperationType filterOperation = null;
        // "<>", "ISNULL" and "ISNOTNULL" are mapped explicitly; any other operator text goes
        // through enumOf after being upper-cased.
        if (filterData.getFilterOperation().toUpperCase().equals("<>")) {
            filterOperation = OperationType.NEQ;
        } else if (filterData.getFilterOperation().toUpperCase().equals("ISNULL")) {
            filterOperation = OperationType.ISNULL;
        } else if (filterData.getFilterOperation().toUpperCase().equals("ISNOTNULL")) {
            filterOperation = OperationType.ISNOTNULL;
        } else {
            filterOperation = OperationType.enumOf(filterData.getFilterOperation().toUpperCase());
        }
        String filterValue = filterData.getFilterValue();
        // For the "Last Extraction Time" marker, GT and GTE become the grouped window pair; any
        // other operator compares against lastUpdateTime formatted as a date-time literal.
        if ("Last Extraction Time".equals(filterValue)) {
            if (filterOperation == OperationType.GT || filterOperation == OperationType.GTE) {
                getUseLastUpdateFilter(content, aParam, filterData.getFilterName(), false);
                int size = content.getFilterInfo().getFilters().size();
                String filterLogic = "(" + content.getFilterInfo().getFilters().get(size - 2).getLogic() + " AND "
                        + content.getFilterInfo().getFilters().get(size - 1).getLogic() + ")";
                return filterLogic;
            } else {
                filterValue = PRDateFormat.formatIDT(lastUpdateTime.getTime());
            }
        }
        // The label is not joined into the logic here; it is returned so that
        // parseFilterLogicAndGetFilters can place it where the user's logic puts it.
        createFilter(content, filterData.getFilterName(), filterValue, filterOperation, false);
        int size = content.getFilterInfo().getFilters().size();
        return (content.getFilterInfo().getFilters().get(size - 1).getLogic());

    }

    /**
     * For each bound, the command-line date wins over the parameter date. The create bounds are
     * ANDed together, the update bounds are ANDed together, and the two groups are ORed, e.g. "(
     * (ExplicitInternalFilter4) OR (ExplicitInternalFilter5 ) )". The caller enters here only when
     * each group has at least one bound, so neither side is null.
     */
    private void getDateRangeClause(ExtractParameters aParam, ReportContent content) {
        boolean isHistory = aParam.getClassName().toUpperCase().startsWith(BASE_HISTORY);
        @SuppressWarnings("unused")
        DelimitedStrings ds = new DelimitedStrings(AND);
        String createClauseLogic = null;
        if (args.getStartDate() != null) {
            createClauseLogic = populateWhereDates(content, createClauseLogic, args.getStartDate(), args.getStartDate(),
                    false, false, isHistory);
        } else if (aParam.getCreateStartDate() != null) {
            createClauseLogic = populateWhereDates(content, createClauseLogic, aParam.getCreateStartDate(),
                    aParam.getCreateStartDate(), false, false, isHistory);
        }
        if (args.getEndDate() != null) {
            createClauseLogic = populateWhereDates(content, createClauseLogic, args.getEndDate(), args.getEndDate(),
                    false, true, isHistory);
        } else if (aParam.getCreateEndDate() != null) {
            createClauseLogic = populateWhereDates(content, createClauseLogic, aParam.getCreateEndDate(),
                    aParam.getCreateEndDate(), false, true, isHistory);
        }
        String updateClauseLogic = null;
        if (args.getUpdateStartDate() != null) {
            updateClauseLogic = populateWhereDates(content, updateClauseLogic, args.getUpdateStartDate(),
                    args.getUpdateStartDate(), true, false, isHistory);
        } else if (aParam.getUpdateStartDate() != null) {
            updateClauseLogic = populateWhereDates(content, updateClauseLogic, aParam.getUpdateStartDate(),
                    aParam.getUpdateStartDate(), true, false, isHistory);
        }
        if (args.getUpdateEndDate() != null) {
            updateClauseLogic = populateWhereDates(content, updateClauseLogic, args.getUpdateEndDate(),
                    args.getUpdateEndDate(), true, true, isHistory);
        } else if (aParam.getUpdateEndDate() != null) {
            updateClauseLogic = populateWhereDates(content, updateClauseLogic, aParam.getUpdateEndDate(),
                    aParam.getUpdateEndDate(), true, true, isHistory);
        }

        String dateRangeClause = " ( (" + createClauseLogic + ") OR (" + updateClauseLogic + " ) ) ";
        if (!StringUtils.isBlank(content.getFilterInfo().getLogic())) {
            content.getFilterInfo().setLogic(content.getFilterInfo().getLogic() + " AND " + dateRangeClause);
        } else {
            content.getFilterInfo().setLogic(dateRangeClause);
        }
    }

    /**
     * Adds at most one filter: none when both dates are null, in which case the incoming logic is
     * returned unchanged. The column depends on history, update and create status, isEnd selects
     * LTE over GTE, and date takes precedence over paramDate. The new label is ANDed onto the
     * logic passed in.
     */
    private String populateWhereDates(ReportContent content, String logic, Timestamp date, Timestamp paramDate,
            boolean isUpdate, boolean isEnd, boolean isHistoryClass) {
        if (date != null || paramDate != null) {
            Filter f = new Filter();
            if (isHistoryClass) {
                f.getLeftOperand().setName(".pxTimeCreated");
            } else {
                f.getLeftOperand().setName(isUpdate ? ".pxUpdateDateTime" : ".pxCreateDateTime");
            }
            f.setOperationType((isEnd ? OperationType.LTE : OperationType.GTE));
            if (date != null) {
                f.getRightOperand().setName(PRDateFormat.formatIDT(date.getTime()));
            } else {
                f.getRightOperand().setName(PRDateFormat.formatIDT(paramDate.getTime()));
            }
            String filterLogic = "ExplicitInternalFilter" + (content.getFilterInfo().getFilters().size());
            f.setLogic(filterLogic);
            content.getFilterInfo().getFilters().add(f);
            if (!StringUtils.isBlank(logic)) {
                logic = logic + " AND " + filterLogic;
            } else {
                logic = filterLogic;
            }
        }
        return logic;
    }

    /**
     * Must be called before createSelectStatement, since it switches off class filters and
     * supplies the keys for select and order-by.
     */
    void setExternalKeys(List externalKeys) {
        this.isExternal = true;
        this.keysForExternal = externalKeys;
    }

    /**
     * Takes effect at the next populateSelectClause call.
     */
    void setId(String id) {
        this.mId = id;
    }

    /**
     * Resolves a property to its column through the select generator; a null result means the
     * property has no column.
     */
    private String getActualColumnName(String propName, String className) {
        return sourceDetails.getActualColumnName(propName, className);
    }

    @SuppressWarnings("unused")
    private String getDecortaedColumnName(String colName) {
        return sourceDetails.getDecortaedColumnName(colName);
    }
}
