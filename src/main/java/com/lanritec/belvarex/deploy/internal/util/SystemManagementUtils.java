/*
 * Static helpers for deployment and import work, grouped around a few tasks. They build SQL IN
 * clauses split into OR-joined groups and read, write or check rule, operator, history and
 * migration-point rows. They also stamp create and update audit fields onto pages, vet generated
 * DDL before an import may proceed, read files and inspect jar or zip archives, and check upgrade
 * versions and path names. Methods that open a connection borrow it from the engine's connection
 * manager and close statements and return the connection in a finally block. The only shared state
 * is the static logger and the constant fragments and predicates, and queryForRuleSets is the only
 * method that needs an instance.
 */
package com.lanritec.belvarex.deploy.internal.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.lanritec.belvarex.common.PREngineProvider;
import com.lanritec.belvarex.data.external.PRDataProvider;
import com.lanritec.belvarex.data.external.access.ClassSQL;
import com.lanritec.belvarex.data.external.access.ConnectionManager;
import com.lanritec.belvarex.data.external.access.DatabaseConnection;
import com.lanritec.belvarex.data.external.access.DatabasePreparedStatement;
import com.lanritec.belvarex.data.external.access.DatabaseResultSetAPI;
import com.lanritec.belvarex.data.external.access.DatabaseTableKey;
import com.lanritec.belvarex.data.external.access.EngineDatabase;
import com.lanritec.belvarex.data.external.access.EngineDatabaseTable;
import com.lanritec.belvarex.data.external.access.PageDatabaseMapper;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageAPI;
import com.lanritec.belvarex.data.external.clipboard.ClipboardPageFactory;
import com.lanritec.belvarex.data.external.dictionary.EngineClassDefinition;
import com.lanritec.belvarex.deploy.external.schema.SharedSchemaMigrationUtils;
import com.lanritec.belvarex.deploy.external.util.IFileHolder;
import com.lanritec.belvarex.deploy.internal.archive.importer.ProductInfoGenerator;
import com.lanritec.belvarex.deploy.internal.archive.importer.ProductInfoGeneratorImpl;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.priv.rulemgmt.schema.DDLWrapper;
import com.lanritec.belvarex.pub.PRException;
import com.lanritec.belvarex.pub.clipboard.ClipboardPage;
import com.lanritec.belvarex.pub.clipboard.InvalidStreamError;
import com.lanritec.belvarex.pub.context.PRThread;
import com.lanritec.belvarex.pub.context.ThreadContainer;
import com.lanritec.belvarex.pub.database.ConfigurationException;
import com.lanritec.belvarex.pub.database.Database;
import com.lanritec.belvarex.pub.database.DatabaseException;
import com.lanritec.belvarex.pub.database.DatabaseTable;
import com.lanritec.belvarex.pub.util.BuildInfo;
import com.lanritec.belvarex.pub.util.EmptyUtils;
import com.lanritec.belvarex.pub.util.HashStringMap;
import com.lanritec.belvarex.pub.util.PRFile;
import com.lanritec.belvarex.pub.util.StringMap;
import com.lanritec.belvarex.pub.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Predicate;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Holds no per-instance state, so the single instance method can be called on any freshly
 * constructed object.
 */
public class SystemManagementUtils {

    private static final LogHelper oLog = new LogHelper(SystemManagementUtils.class);
    @SuppressWarnings("unused")
    private static final String VERSION = ModuleVersion.register("$Id: SystemManagementUtils.java 201878 2016-07-04 13:37:04Z AlexSample $");

    /**
     * Chunk size for IN lists: once a running counter reaches this value, a new "column IN ("
     * group is opened and joined to the previous one with OR.
     */
    private static final Integer MAX_IN_CLAUSE = 998;

    private static final String PZ_IS_PEGA_SHIPPED_RULESET = "pzIsPegaShippedRuleset";

    /**
     * Convenience overload that builds the clause into a new builder and returns it; the result is
     * identical to calling the builder-taking overload below on an empty builder.
     */
    public static StringBuilder generateWhereINClause(final Iterable<String> keys, final String columnName, final boolean includeWhereFlag) {
        final StringBuilder whereClause = new StringBuilder();
        generateWhereINClause(whereClause, keys, columnName, includeWhereFlag);
        return whereClause;
    }

    /**
     * Appends "(" + column + " IN (" and then each key as a quoted literal followed by a comma.
     * For three keys a, b, c with the WHERE flag set the result is " WHERE (col IN ('a','b','c'
     * ))". The extra outer parenthesis keeps all OR-joined groups together as one condition, so
     * the clause can be combined with other predicates.
     */
    public static void generateWhereINClause(final StringBuilder clause, final Iterable<String> keys, final String columnName,
            final boolean includeWhereFlag) {
        if (includeWhereFlag) {
            clause.append(SystemManagementUtils.WHERE);
        }
        clause.append("(");
        clause.append(columnName).append(IN);
        // Counts keys since the last group break. With 998 keys the first group holds 997 literals
        // and the 998th key opens the second group. After the reset, later groups hold 998 each:
        // the next break happens at key 1996.
        int index = 0;
        for (final Iterator<String> itr = keys.iterator(); itr.hasNext();) {
            // escape embedded quotes so a key can't break out of its SQL literal
            final String key = String.valueOf(itr.next()).replace("'", "''");
            index++;
            if (index == MAX_IN_CLAUSE.intValue()) {
                index = 0;
                // remove last comma and add space
                clause.replace(clause.length() - 1, clause.length(), " ");
                clause.append(OR).append(columnName).append(IN).append("'" + key + "'").append(",");
            } else {
                clause.append("'" + key + "'").append(",");
            }
        }
        // Replaces the comma left after the final literal, then closes the last IN list and the
        // outer parenthesis opened above.
        clause.replace(clause.length() - 1, clause.length(), " ");
        clause.append(")");
        clause.append(")");
    }

    /**
     * Returns a new builder holding the placeholder form of the clause, with one "?" per key; the
     * caller must bind the values in the same iteration order.
     */
    public static StringBuilder generateWhereINClauseWithQuestionMark(final Iterable<String> keys, final String columnName) {
        final StringBuilder whereClause = new StringBuilder();
        generateWhereINClauseWithQuestionMark(whereClause, keys, columnName);
        return whereClause;
    }

    /**
     * Accepts any mix of objects and closes only result sets and prepared statements; nulls and
     * other types are skipped. Each element has its own try, so a failure on one is logged and the
     * rest are still closed.
     */
    public static void close(final Object... closedObject) {
        for (final Object element : closedObject) {
            try {
                if (EmptyUtils.isNull(element)) {
                    continue;
                }
                if (element instanceof DatabaseResultSetAPI) {
                    ((DatabaseResultSetAPI) element).close();
                }
                if (element instanceof DatabasePreparedStatement) {
                    ((DatabasePreparedStatement) element).close();
                }
            } catch (final SQLException sqlEx) {
                oLog.error("Error while closing statements:" + sqlEx);
            }
        }
    }

    /**
     * Hands the connection back to the engine's connection manager rather than closing it
     * directly. A null connection is ignored, and a DatabaseException from the return is logged,
     * not rethrown, so it can be called from finally blocks.
     */
    public static void closeConnection(final DatabaseConnection conn) {
        try {
            if (!EmptyUtils.isNull(conn)) {
                PREngineProvider.getData().getConnectionManager().returnConnection(conn);
            }
        } catch (final DatabaseException sqlEx) {
            oLog.error("Error while closing connection:" + sqlEx);
        }
    }

    /**
     * Renders the full printed stack trace, including causes, into a string; the auto-flushing
     * PrintWriter ensures the StringWriter holds everything before it is read.
     */
    public static String getCompleteStackTrace(final Throwable ex) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw, true);
        ex.printStackTrace(pw);
        return sw.getBuffer().toString();
    }

    /**
     * Like the literal variant but emits " ? " placeholders and starts with WHERE directly, with
     * no outer parenthesis, so a multi-group result reads " WHERE col IN ( ? , ... ) OR col IN ( ?
     * ,... )". The keys are only counted here, never read.
     */
    public static void generateWhereINClauseWithQuestionMark(final StringBuilder clause, final Iterable<String> keys,
            final String columnName) {
        clause.append(WHERE).append(columnName).append(IN);
        int index = 0;
        // The iterator is advanced only to count entries; its values are not used.
        for (final Iterator itr = keys.iterator(); itr.hasNext();) {
            itr.next();
            index++;
            if (index == SystemManagementUtils.MAX_IN_CLAUSE.intValue()) {
                index = 0;
                // remove last comma and add space
                clause.replace(clause.length() - 1, clause.length(), " ");
                clause.append(OR).append(columnName).append(IN).append(" ? ").append(",");
            } else {
                clause.append(" ? ").append(",");
            }
        }
        clause.replace(clause.length() - 1, clause.length(), " ");
        clause.append(")");
    }

    /**
     * Same placeholder clause as above, but sized from keys.size() alone; the list's contents are
     * never read, so only its length matters.
     */
    public static StringBuilder generateWhereINClause(final List<String> keys, final String columnName) {
        final StringBuilder whereClause = new StringBuilder();
        whereClause.append(WHERE).append(columnName).append(IN);
        int index = 0;
        // Counter logic matches the other builders: the first group gets 997 placeholders and each
        // later group up to 998.
        for (int i = 0; i < keys.size(); i++) {
            index++;
            if (index == SystemManagementUtils.MAX_IN_CLAUSE.intValue()) {
                index = 0;
                whereClause.replace(whereClause.length() - 1, whereClause.length(), " ");
                whereClause.append(OR).append(columnName).append(IN).append(" ? ").append(",");
            } else {
                whereClause.append(" ? ").append(",");
            }
        }
        whereClause.replace(whereClause.length() - 1, whereClause.length(), " ");
        whereClause.append(")");
        return whereClause;
    }

    /**
     * Always throws, wrapping the cause in a PRException with the given message. Because the
     * return type is void, the compiler still requires callers to return or throw after calling
     * it.
     */
    public static void convertPRException(final String message, final Throwable ex) throws PRException {
        throw new PRException(message, ex);
    }

    /**
     * SQL fragments are compile-time constants, so the methods above can use them even though they
     * are declared further down.
     */
    private static final String FROM = " FROM ";
    private static final String WHERE = " WHERE ";
    private static final String SELECT = "SELECT ";
    private static final String IN = " IN (";
    private static final String OR = ") OR ";
    private static final String PEGA_ENGINE = "Pega-Engine";

    /**
     * Loads the page that a history record points to. The record supplies the table, schema and
     * target class, and its pxHistoryForReference value is bound as the pzInsKey to look up. Only
     * the stream column is selected when the table has one; otherwise all columns are selected.
     */
    public static ClipboardPage getPageFromHistoryReference(final ClipboardPage historyRecord) throws DatabaseException {
        final String migrateFromTableName = historyRecord.getString("pxTableName");
        final String migrateFromSchemaName = historyRecord.getString("pxSchemaName");
        final String className = historyRecord.getString("pxTargetClassName");

        final PRDataProvider prDataProvider = PREngineProvider.getData();
        final DatabaseTable migrateFromDBTable = prDataProvider.ctorDatabaseTable(migrateFromTableName, migrateFromSchemaName, null,
                "BelvaRex", null);
        final StringBuilder sql = StringBuilderFactory.acquire().append(SELECT).append(migrateFromDBTable.hasStream() ? "pzPVStream" : "*")
                .append(FROM).append(migrateFromSchemaName).append(".").append(migrateFromTableName).append(WHERE).append("pzInsKey")
                .append(" = ?");
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        // The builder came from StringBuilderFactory.acquire, so it is turned into a string
        // through exchangeForString, the factory's counterpart to acquire.
        final String query = StringBuilderFactory.exchangeForString(sql);
        try {
            final String pzInsKey = historyRecord.getString("pxHistoryForReference");
            final EngineDatabase database = (EngineDatabase) getDatabase();
            final ConnectionManager cm = prDataProvider.getConnectionManager();
            // Connections are requested by the fixed database name used throughout this class;
            // every connection taken here is handed back in the finally block.
            conn = cm.getConnection("BelvaRex", null, false);
            stmt = conn.prepareStatement(query, className, null, null);
            stmt.setString(1, pzInsKey);
            rs = stmt.executeQuery();
            final EngineClassDefinition.I classDef = prDataProvider.getClass(className);
            final PageDatabaseMapper mapper = prDataProvider.getPageDatabaseMapper();
            // The mapper turns the current result-set row into a page of the target class, using
            // the database's date format to parse date columns.
            return mapper.createPageFromDatabaseResultSet(rs, classDef, true, false, database.getDateFormat(), database);
        } catch (final SQLException sqle) {
            // Only SQLException is rewrapped with the query text; DatabaseException from the calls
            // above passes through unchanged.
            throw new DatabaseException(sqle, "Problems encountered executing query: '" + query + "'");
        } finally {
            SystemManagementUtils.close(rs, stmt);
            SystemManagementUtils.closeConnection(conn);
        }
    }

    /**
     * True when the migration-point table holds the row with the fixed force-disable key.
     * executeStatement takes the select path and reports whether at least one row came back.
     */
    public static boolean isFlagSetToDisableBackgroundProcesses()
            throws DatabaseException {
        return executeStatement("select pzinskey from " + getQualifiedMigrationPointTable() +
                " where pzinskey = 'FORCE-DISABLE-BACKGROUND-PROCESSING'");
    }

    /**
     * Resolves the fully qualified table mapped to the migration-point class, so the flag queries
     * follow whatever table and schema that class is configured to use.
     */
    private static String getQualifiedMigrationPointTable() throws DatabaseException {
        return getDatabase()
                .getClassDef("Data-MigrationPoint").getTable()
                .getFullyQualifiedTableName();
    }

    /**
     * Inserting and deleting one fixed key row is how the flag is stored. When disabling, the
     * existence check comes first so that a repeated call does not insert the same key twice. When
     * enabling, the delete runs unconditionally and removes nothing if the row is absent.
     */
    public static void setFlagToDisableBackgroundProcesses(boolean disableBackgroundProcesses)
            throws DatabaseException {
        if (disableBackgroundProcesses) {
            if (!isFlagSetToDisableBackgroundProcesses()) {
                executeStatement("insert into " + getQualifiedMigrationPointTable() +
                        " (pzinskey) values ('FORCE-DISABLE-BACKGROUND-PROCESSING')");
            }
            oLog.infoForced("Disabled background processing. Background processes WILL NOT run when starting nodes on this cluster.");
        } else {
            executeStatement("delete from " + getQualifiedMigrationPointTable() +
                    " where pzinskey = 'FORCE-DISABLE-BACKGROUND-PROCESSING'");
            oLog.infoForced("Enabled background processing. Background processes WILL run when starting nodes on this cluster.");
        }
    }

    /**
     * Reads every stored ruleset-name instance for the class, decodes each row's stream column
     * into a page, and collects the ruleset names that pass addRuleSet's filter. The set removes
     * duplicate names, and the result set, statement and connection are released even when
     * decoding fails.
     */
    public Set<String> queryForRuleSets(final boolean isShippedRuleSets) throws DatabaseException, SQLException {
        final EngineClassDefinition.I classDef = PREngineProvider.getData().getClass("Rule-RuleSet-Name");
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        DatabaseResultSetAPI rs = null;
        final StringBuilder sql = new StringBuilder();
        final Set<String> rsList = new HashSet<>();
        final ConnectionManager cm = PREngineProvider.getData().getConnectionManager();
        sql.append(SystemManagementUtils.SELECT);
        sql.append("pzPVStream");
        sql.append(SystemManagementUtils.FROM);
        sql.append(classDef.getTable().getFullyQualifiedTableName());
        sql.append(SystemManagementUtils.WHERE);
        sql.append("pxObjClass");
        sql.append(" = '");
        sql.append(classDef.getName());
        sql.append("'");
        try {
            conn = cm.getConnection("BelvaRex", null, false);
            stmt = conn.prepareStatement(sql.toString(), "Rule-RuleSet-Name", null, null);
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column 1 is the only selected column (the stream). The decoded value is cast to
                // ClipboardPageAPI because addRuleSet needs its boolean and string getters.
                final ClipboardPageAPI page = (ClipboardPageAPI) PREngineProvider.getData().getPageDatabaseMapper()
                        .populatePageOrStringMapFromStreamColumn(rs, 1, 2, false, false, false, "Rule-RuleSet-Name");
                addRuleSet(isShippedRuleSets, page, rsList);
            }
        } finally {
            SystemManagementUtils.close(rs, stmt);
            SystemManagementUtils.closeConnection(conn);
        }
        return rsList;
    }

    /**
     * With isShippedRuleSets true, only pages whose shipped flag is set are added; with it false,
     * only pages whose flag is not set. Each page therefore lands in exactly one of the two
     * possible result sets.
     */
    private void addRuleSet(final boolean isShippedRuleSets, final ClipboardPageAPI page, final Set<String> rsList) {
        if (isShippedRuleSets) {
            if (page.getBoolean(SystemManagementUtils.PZ_IS_PEGA_SHIPPED_RULESET)) {
                rsList.add(page.getString("pyRuleSet"));
            }
        } else if (!page.getBoolean(SystemManagementUtils.PZ_IS_PEGA_SHIPPED_RULESET)) {
            rsList.add(page.getString("pyRuleSet"));
        }
    }

    /**
     * Opens the operator instance whose class and user identifier match and returns its user name.
     * Returns null when no such operator exists. A null thread or empty user ID fails in the
     * EmptyUtils checks before any lookup.
     */
    public static String getOperatorNameFromUserID(final PRThread aThread, final String userID) throws PRException {
        EmptyUtils.notNull(aThread, "Thread is required.");
        EmptyUtils.notEmpty(userID, "UserID is required.");

        final StringMap operatorMap = new HashStringMap();
        operatorMap.putString("pxObjClass", "Data-Admin-Operator-ID");

        operatorMap.putString("pyUserIdentifier", userID);

        final ClipboardPage operatorPage = aThread.getDatabase().open(operatorMap, false);

        if (!EmptyUtils.isNull(operatorPage)) {
            return operatorPage.getString("pyUserName");
        }

        return null;
    }

    /**
     * Existence check by opening the ruleset-name instance keyed by class and name; a null page
     * from open means no such ruleset.
     */
    public static boolean isRuleSetNameExists(final PRThread aThread, final String ruleSetName) throws PRException {
        EmptyUtils.notNull(aThread, "Thread is required.");
        EmptyUtils.notEmpty(ruleSetName, "RuleSet Name is required.");

        final StringMap ruleSetMap = new HashStringMap();
        ruleSetMap.put("pxObjClass", "Rule-RuleSet-Name");

        ruleSetMap.put("pyRuleSetName", ruleSetName);

        final ClipboardPage ruleSetPage = aThread.getDatabase().open(ruleSetMap, false);

        return ruleSetPage != null;
    }

    /**
     * Same existence pattern keyed by ruleset name and version ID; both must be non-empty or the
     * argument checks fail first.
     */
    public static boolean isRuleSetVersionExists(final PRThread aThread, final String ruleSetName, final String ruleSetVersion)
            throws PRException {
        EmptyUtils.notNull(aThread, "Thread is required.");
        EmptyUtils.notEmpty(ruleSetName, "RuleSet Name is required.");
        EmptyUtils.notEmpty(ruleSetVersion, "RuleSet Version is required.");

        final StringMap ruleSetVersionMap = new HashStringMap();
        ruleSetVersionMap.putString("pxObjClass", "Rule-RuleSet-Version");

        ruleSetVersionMap.putString("pyRuleSetName", ruleSetName);
        ruleSetVersionMap.putString("pyRuleSetVersionID", ruleSetVersion);

        final ClipboardPage ruleSetVersionPage = aThread.getDatabase().open(ruleSetVersionMap, false);

        return ruleSetVersionPage != null;
    }

    /**
     * Looks for a rule-locking instance for the given ruleset name and version; finding one means
     * at least one rule in that version is checked out.
     */
    public static boolean checkedOutRulesExists(final PRThread aThread, final String ruleSetName, final String ruleSetVersion)
            throws PRException {
        EmptyUtils.notNull(aThread, "Thread is required.");
        EmptyUtils.notEmpty(ruleSetName, "RuleSet Name is required.");
        EmptyUtils.notEmpty(ruleSetVersion, "RuleSet Version is required.");

        final StringMap checkOutRuleMap = new HashStringMap();

        checkOutRuleMap.putString("pxObjClass", "Data-Rule-Locking");

        checkOutRuleMap.putString("pyRuleSetName", ruleSetName);
        checkOutRuleMap.putString("pyRuleSetVersionID", ruleSetVersion);

        final ClipboardPage ruleSetVersionPage = aThread.getDatabase().open(checkOutRuleMap, false);

        return ruleSetVersionPage != null;
    }

    /**
     * Returns pxSystemName from the thread's pxProcess page, or "pega" if it isn't available.
     */
    public static String getSystemID(final PRThread thread) {
        // A null thread, or a thread without the process page, falls through to the fixed default
        // below.
        if (thread != null) {
            final ClipboardPage processPage = thread.getPage("pxProcess");
            if (processPage != null) {
                return processPage.getString("pxSystemName");
            }
        }
        return "pega";
    }

    /**
     * Returns the operator identifier from the requestor page, or "System" if it isn't available.
     */
    public static String getOperatorID(final PRThread thread) {
        if (thread != null) {
            final ClipboardPage reqPage = thread.getRequestorPage();
            if (reqPage != null) {
                return reqPage.getString("pyUserIdentifier");
            }
        }
        return "System";
    }

    /**
     * Returns the operator name from the requestor page, or "System" if it isn't available.
     */
    public static String getOperatorName(final PRThread thread) {
        if (thread != null) {
            final ClipboardPage reqPage = thread.getRequestorPage();
            if (reqPage != null) {
                return reqPage.getString("pyUserName");
            }
        }
        return "System";
    }

    /**
     * Fills in default on create values to a page. The operator name & id will be set to the logged in user in the given thread.
     *
     * pxCreateSystemID pxCreateOperator pxCreateOpName pxCreateDateTime pxUpdateSystemID pxUpdateOperator pxUpdateOpName pxUpdateDateTime
     *
     * @param thread
     * @param page
     */
    public static void populateCreateValues(final PRThread thread, final ClipboardPage page) {
        // Create stamps are set first, then populateUpdateValues fills the update stamps. A new
        // page therefore carries both sets, with each timestamp taken from its own new Date()
        // call, so the two may differ slightly.
        page.getProperty("pxCreateDateTime").setValue(new Date());
        page.putString("pxCreateSystemID", getSystemID(thread));
        page.putString("pxCreateOperator", getOperatorID(thread));
        page.putString("pxCreateOpName", getOperatorName(thread));

        populateUpdateValues(thread, page);
    }

    /**
     * Fills in default on update values to a page. The operator name & id will be set to the logged in user in the given thread.
     *
     * pxUpdateSystemID pxUpdateOperator pxUpdateOpName pxUpdateDateTime
     *
     * @param thread
     * @param page
     */
    public static void populateUpdateValues(final PRThread thread, final ClipboardPage page) {
        // Each stamp falls back to the defaults of the three getters above when the thread or its
        // pages are missing, so this works without a logged-in requestor.
        page.getProperty("pxUpdateDateTime").setValue(new Date());
        page.putString("pxUpdateSystemID", getSystemID(thread));
        page.putString("pxUpdateOperator", getOperatorID(thread));
        page.putString("pxUpdateOpName", getOperatorName(thread));
    }

    /**
     * Get the set of Integration Resources class names
     */
    public static Set<String> getIntegrationResourceClassNames() {
        // On a query failure, the error is logged and an empty set is returned instead of
        // throwing, so callers cannot tell a failure from having no such classes.
        Set<String> irClasses = new HashSet<String>();
        ClipboardPage IRPage = ClipboardPageFactory.acquire();
        IRPage.putString("pxObjClass", "Code-Pega-List");
        try {
            // The {Class:...} token names the class instead of a physical table, leaving
            // executeRDB to resolve the table; the result rows are written onto IRPage.
            String sSQL = "SELECT pyClassName AS \"pyClassName\" FROM {Class:Rule-Obj-Class} WHERE pyCategory='Integration-Resources'";
            getDatabase().executeRDB(sSQL, IRPage);
        } catch (DatabaseException de) {
            oLog.error("Error generating Integration Resource class list. " + de.getMessage());
            return irClasses;
        }
        // Walks the result rows that executeRDB placed on the list page and collects each row's
        // class name; the set removes duplicates.
        PXResultsIterator iter = new PXResultsIterator(IRPage);
        while (iter.hasNext()) {
            irClasses.add(iter.next().getString("pyClassName"));
        }
        return irClasses;
    }

    /**
     * Uses the current thread's database when a thread is bound. Otherwise it builds a fresh
     * database object from the data provider, so callers running outside a requestor thread still
     * get one.
     */
    public static Database getDatabase() throws ConfigurationException {
        final PRThread thread = ThreadContainer.get();
        return thread == null ? PREngineProvider.getData().ctorDatabaseImpl(null) : thread.getDatabase();
    }

    /**
     * Only checks the DDL statements and does not execute any of them. For each wrapper in list
     * order, the checks run in a fixed sequence, and the first failing check logs to both the
     * management log and the class logger and then throws. A single problem statement therefore
     * stops the whole import.
     */
    public static void validateSchemaChanges(final List<DDLWrapper> ddl, final Database database, final IMgmtLog log) throws PRException {
        for (final DDLWrapper ddlWrapper : ddl) {

            if (ddlWrapper.isTypeChange()) {
                log.logError(database, "Import Schema", "Column type", "Import failed due to an unallowed change");

                oLog.error("The following SQL Statement contains a change to a column type. Type Change Not allowed");
                oLog.error(ddlWrapper.getStatement());
                throw new PRException("Import failed due to an unallowed type change\n" + ddlWrapper.getStatement());
            }

            // Page-size failures are reported per table: the loop below scans the whole list for
            // other oversized statements on the same table before throwing.
            if (ddlWrapper.exceedsPageSize()) {
                final String pageErrorMessage = "Import failed because applying the schema changes would cause the table '"
                        + ddlWrapper.getTableName() + "'to exceed its current page size";
                log.logError(database, "Import Schema", ddlWrapper.getTableName(), pageErrorMessage);

                oLog.error("Cannot execute ddl for table " + ddlWrapper.getTableName());
                oLog.error("The following SQl Statement(s) would cause the table to exceed its current page size");

                for (final DDLWrapper wrapper : ddl) {
                    if (wrapper.exceedsPageSize() && ddlWrapper.getTableName().equals(wrapper.getTableName())) {
                        oLog.error(ddlWrapper.getStatement());
                    }
                }
                throw new PRException(pageErrorMessage);
            }

            // A statement that explicitly names a schema the current connection cannot modify is
            // rejected, and the log tells the user how to remove that reference at the source.
            if (!ddlWrapper.isChangeInAccessibleSchema()) {
                final String msg1 = StringUtils.concat(0, "The following SQL statement targets the named schema '",
                        ddlWrapper.getTargetSchemaName(), "' explicitly.  This schema can't be modified from the current database connection.");
                log.logError(database, "Import Schema", ddlWrapper.getTargetSchemaName(), "Import failed due to inaccessible schema");
                oLog.error(msg1);
                oLog.error(ddlWrapper.getStatement());
                final String msg2 = StringUtils.concat(0,
                        "Remove the explicitly named schema reference in the Data-Admin-DB-Table entry(s) referencing schema ",
                        ddlWrapper.getTargetSchemaName(),
                        " on the source system if they aren't required, re-export this application and then re-import it.");
                oLog.error(msg2);
                throw new PRException("Import failed due to inaccessible schema " + ddlWrapper.getTargetSchemaName());
            }

            // A non-null value here names the database entry whose setting must be configured
            // before new tables can be created on that platform.
            if (ddlWrapper.getMissingDB2DatabaseName() != null) {
                final String missingDBName = ddlWrapper.getMissingDB2DatabaseName();
                final String tableName = ddlWrapper.getTableName();

                oLog.error("Cannot execute ddl for table " + tableName);
                oLog.error("When importing new tables on db2zos the setting database/databases/" + missingDBName + "/db2zos/dbname must be set");
                oLog.error("to the name of the DATABASE where imported tables should be created");

                throw new PRException("When importing new tables on db2zos the setting database/databases/" + missingDBName
                        + "/db2zos/dbname must be set");
            }

            // database type 3 is z/OS
            if (ddlWrapper.isRequiredChange()
                    && PREngineProvider.getData().getDatabaseInformationMap().get(ddlWrapper.getDatabaseName(), null, null)
                            .getDatabaseType() == 3) {
                // Reached only for changes flagged as required on a database whose type code is 3;
                // the statement is logged in full for the DBA.
                final String sStatement = ddlWrapper.getStatement();
                final String sTableName = ddlWrapper.getTableName();
                log.logError(database, "Import Schema", ddlWrapper.getStatement(), "Import failed, statement not valid on Zos");
                oLog.error("Cannot execute ddl for table " + sTableName);
                oLog.error("The following statement contains a column requirement change.  Please consult your DBA or System Administrator.");
                oLog.error("     " + sStatement);
                throw new PRException("Import failed, statement not valid on Zos\n" + sStatement);
            }

            // A generation error means the wrapper's DDL could not be built at all, so its
            // statement is never considered.
            if (ddlWrapper.getGenerationError() != null) {
                log.logError(database, "Import Schema", ddlWrapper.getTableName(), "There was a problem generating DDL for table "
                        + ddlWrapper.getTableName() + ": " + ddlWrapper.getGenerationError());
                throw new PRException("There was a problem generating DDL for table " + ddlWrapper.getTableName() + ": "
                        + ddlWrapper.getGenerationError());
            }

            // Cross-vendor DDL is rejected only when it also contains constructs marked
            // non-importable; portable DDL from another vendor passes this check.
            if (!ddlWrapper.wasExportedFromSameDBVendor() && ddlWrapper.containsNonImportableObjects()) {
                final String srcDBType = SharedSchemaMigrationUtils.getDBTypeDescription(ddlWrapper.getSourceDBType());
                final String tgtDBType = SharedSchemaMigrationUtils.getDBTypeDescription(ddlWrapper.getTargetDBType());
                oLog.error("This schema change can't be applied automatically because it contains potentially vendor specific constructs ");
                oLog.error("that were exported from a different database vendor that may not be portable on your database platform: ");
                oLog.error("");
                oLog.error("\t" + ddlWrapper.getStatement());
                oLog.error("");
                oLog.error("(Export Platform: " + srcDBType + ", Import Platform: " + tgtDBType + ")");
                oLog.error("");
                oLog.error("Please manually reconcile and apply schema changes and re-import this application archive.");
                throw new PRException("Import failed, could not apply database vendor specific change from a different vendor\n"
                        + ddlWrapper.getStatement());
            }

        }

    }

    /**
     * Looks up the table mapped to the class through the class map and wraps it in a table key.
     */
    public static DatabaseTableKey fetchTableKeyForClass(final String className) throws DatabaseException {
        final EngineDatabaseTable table = PREngineProvider.getData().getClassMap().getTableName(className, null);
        return new DatabaseTableKey(table);
    }

    /**
     * Writes a page straight through the class's generated INSERT or UPDATE SQL. The key is built
     * as the upper-cased class name, a space and the instance name, so class "Data-Foo" with
     * instance "ABC" gets pzInsKey "DATA-FOO ABC". Any failure, including runtime exceptions, is
     * rethrown as a DatabaseException.
     */
    public static void savePageWithoutDatabase(final String insName, final TableInformation info, final boolean isInsert, final ClipboardPage page,
            final String className) throws DatabaseException {

        // Stamps, key and name are written onto the page before the statement is filled, so they
        // are included in both the stream and the column values.
        page.getProperty("pxSaveDateTime").setValue(new Date());

        page.putString("pzInsKey", className.toUpperCase() + " " + insName);
        page.putString("pxInsName", insName);

        final ConnectionManager manager = PREngineProvider.getData().getConnectionManager();
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        try {
            final ClassSQL sql = PREngineProvider.getData().getClassMap().getSQL(className, null);
            conn = manager.getConnection("BelvaRex", null, false);
            stmt = conn.prepareStatement(isInsert ? sql.getInsertStatement() : sql.getUpdateStatement(), className, isInsert ? "INSERT" : "UPDATE",
                    sql.getTableName());
            // The page's stream form is compressed by getCompressedStream and passed alongside the
            // page; the column list matches the chosen statement so the values line up with the
            // placeholders.
            PREngineProvider.getData().getPageDatabaseMapper().fillInStatementFromPageWithStream(page, getCompressedStream(page), null,
                    isInsert ? sql.getInsertColumnList() : sql.getUpdateColumnList(), info, stmt, null);
            stmt.executeUpdate();
        } catch (final Exception e) {
            throw new DatabaseException(e, e.getMessage());
        } finally {
            // Cleanup goes through PRIOUtils rather than the close helpers above, but it follows
            // the same rule: the statement is closed and the connection returned on every path.
            PRIOUtils.close(stmt);
            PRIOUtils.returnConnection(conn);
        }
    }

    /**
     * Deflates the page's serialized stream form; the cast requires the page to implement
     * ClipboardPageAPI.
     */
    static byte[] getCompressedStream(final ClipboardPage page) throws InvalidStreamError {
        return PREngineProvider.getData().getCompress().deflate(((ClipboardPageAPI) page).getStreamForm(), null);
    }

    /**
     * Null or empty input gives an empty set. Otherwise the string is split on commas without
     * trimming, and duplicates collapse: "a,b,a" gives {a, b}, "a, b" gives {"a", " b"}, and
     * trailing empty pieces such as in "a,," are dropped by split.
     */
    public static Set<String> parseCommaSeparatedStringToSet(final String csv) {
        if (Strings.isNullOrEmpty(csv)) {
            return new HashSet<>();
        }
        return new HashSet<>(Arrays.asList(csv.split(",")));
    }

    /**
     * True for the import class itself or any class it is an ancestor of. A page without a class
     * name is rejected before the thread's database is consulted.
     */
    public static boolean isValidImportWizardPage(final ClipboardPage page, final PRThread thread) {
        final String className = page.getClassName();
        if (Strings.isNullOrEmpty(className)) {
            return false;
        }

        return "PegaAccel-Management-Import".equals(className) || thread.getDatabase()
                .getClassDef("PegaAccel-Management-Import").isAncestorOf(className);
    }

    public static String getMessage(final String value) {
        return value + " cannot be null (Or) empty";
    }

    /**
     * Returns a new factory-acquired page set to the list class, with pyMaxRecords written as the
     * string "0".
     */
    public static ClipboardPage getListPage() {
        final ClipboardPage aListPage = ClipboardPageFactory.acquire();
        aListPage.putString("pxObjClass", "Code-Pega-List");
        aListPage.putString("pyMaxRecords", "0");
        return aListPage;
    }

    /**
     * Wraps the PRFile in a holder so both overloads share one reading path.
     */
    public static String readFile(final PRFile file) throws IOException {
        return readFile(new PRFileHolder(file));
    }

    /**
     * Reads the stream as UTF-8 line by line and appends lines without separators, so "a\nb" comes
     * back as "ab". Try-with-resources closes the reader chain and the stream even if reading
     * fails.
     */
    public static String readFile(final IFileHolder file) throws IOException {
        final StringBuilder builder = new StringBuilder();
        try (final InputStream stream = file.getFileAsStream();
             final InputStreamReader inputStreamReader = new InputStreamReader(stream, StandardCharsets.UTF_8);
             final BufferedReader br = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = br.readLine()) != null) {
                builder.append(line);
            }
        }
        return builder.toString();
    }

    /**
     * True when executeRDB reports at least one matching row for the key in the class's table.
     * String.valueOf turns a null key into the text "null" instead of throwing.
     */
    public static boolean doesInstanceExist(final String key, final String className) throws DatabaseException {
        final Database db = PREngineProvider.getData().ctorDatabaseImpl(null);
        final ClipboardPage listPage = ClipboardPageFactory.acquire();
        // escape embedded quotes so the key can't break out of its SQL literal
        final String escapedKey = String.valueOf(key).replace("'", "''");
        return db.executeRDB("select pzinskey from {class:" + className + "} where pzinskey = '" + escapedKey + "'", listPage) > 0;
    }

    /**
     * Runs one statement on a borrowed connection. A statement whose lower-cased text starts with
     * "select" returns whether any row came back; any other statement returns the JDBC execute
     * result, which is false for inserts and deletes. Leading whitespace before "select" would
     * route a query to the execute path.
     */
    private static boolean executeStatement(final String sql) throws DatabaseException {
        final ConnectionManager manager = PREngineProvider.getData().getConnectionManager();
        DatabaseConnection conn = null;
        DatabasePreparedStatement stmt = null;
        try {
            conn = manager.getConnection("BelvaRex", null, false);
            stmt = conn.prepareStatement(sql, null, null, null);
            if (sql.toLowerCase().startsWith("select")) {
                final ResultSet results = stmt.executeQuery().getResultSet();
                return results.next();
            } else {
                return stmt.execute();
            }
        } catch (final SQLException e) {
            throw new DatabaseException(e, "Unable to run query: " + sql);
        } finally {
            PRIOUtils.close(stmt);
            PRIOUtils.returnConnection(conn);
        }
    }

    public static String maskRuleMgmtDirectory(final String input) {

        final String from = "RuleMgmt/";
        final String to = "/";
        final char replaceChar = '*';
        // Any exception, including the NullPointerException from a null input, is logged and the
        // input is returned unchanged.
        try {
            if (!input.contains(from)) {
                return input;
            }

            final int index1 = input.indexOf(from) + from.length();
            int index2 = input.indexOf(to, index1);

            if (index2 == -1) {
                index2 = input.length();
            }

            final String toBeMaskd = input.substring(index1, index2);

            String toBeReplaced = "";
            final int number = toBeMaskd.length();
            final char[] repeat = new char[number];
            Arrays.fill(repeat, replaceChar);
            toBeReplaced += new String(repeat);

            // replaceAll treats the segment as a regular expression and replaces every match
            // across the whole input, not only the one after the marker.
            return input.replaceAll(toBeMaskd, toBeReplaced);
        } catch (final Exception ex) {
            oLog.infoForced("Unable to mask the requestor ID : " + input);
        }

        return input;
    }

    /**
     * The caller owns the returned archive and must close it.
     */
    public static JarFile getJarFile(PRFile file) throws IOException {
        return getArchiveFile(file, JarFile::new);
    }

    public static ZipFile getZipFile(PRFile file) throws IOException {
        return getArchiveFile(file, ZipFile::new);
    }

    /**
     * Rejects a null file or a directory with IllegalArgumentException, then resolves the file's
     * real filesystem path and lets the supplied constructor open it. This lets one method serve
     * both JarFile and ZipFile.
     */
    private static <T> T getArchiveFile(final PRFile file, ArchiveFileConstructor<T> constructor) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("Can't create a PRJarFile from a null PRFile");
        }

        if (file.isDirectory()) {
            final String errMsg = "Cannot create a PRJarFile from a directory: " + file.getAbsolutePath();
            oLog.error(errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        final String filePath = PREngineProvider.getExec().getFileStorageUtils().getRealPathForFile(file);
        return constructor.construct(new File(filePath));
    }

    /**
     * Needed because the standard function interfaces cannot throw the IOException that the
     * JarFile and ZipFile constructors declare.
     */
    @FunctionalInterface
    private interface ArchiveFileConstructor<T> {
        T construct(File file) throws IOException;
    }

    /**
     * The META-INF/ prefix is matched case-sensitively, while the .sf, .dsa or .rsa extension is
     * matched in any case: "META-INF/CERT.RSA" matches, "meta-inf/cert.rsa" does not.
     */
    private static final Predicate<String> isSignedPredicate = name -> {
        String lowerName = name.toLowerCase();
        return name.startsWith("META-INF/") && (lowerName.endsWith(".sf") || lowerName.endsWith(".dsa") || lowerName.endsWith(".rsa"));
    };
    /**
     * Matches the single marker entry by exact name ignoring case.
     */
    private static final Predicate<String> isForceExtractPredicate = entryName -> "META-INF/pega.force.extract".equalsIgnoreCase(entryName);

    public static boolean isSigned(final IFileHolder file) throws IOException {
        return scanJarEntries(file, isSignedPredicate);
    }

    public static boolean isForceExtract(final IFileHolder file) throws IOException {
        return scanJarEntries(file, isForceExtractPredicate);
    }

    /**
     * Combines both predicates with or, so one pass over the entries answers both questions.
     */
    public static boolean isSignedOrForceExtract(final IFileHolder file) throws IOException {
        return scanJarEntries(file, isForceExtractPredicate.or(isSignedPredicate));
    }

    /**
     * The jar comes from the holder and is closed by try-with-resources. anyMatch stops at the
     * first matching entry name, so a match near the start avoids reading the rest.
     */
    private static boolean scanJarEntries(final IFileHolder file, final Predicate<String> test) throws IOException {
        try (JarFile jar = file.getJarFile()) {
            return jar.stream().map(ZipEntry::getName).anyMatch(test);
        }
    }

    /**
     * Wraps the iterator in a sequential, ordered stream of unknown size. The stream consumes the
     * iterator lazily, so the iterator must not be advanced elsewhere while the stream is in use.
     */
    public static <T> Stream<T> getStreamFromIterator(final Iterator<T> iterator) {
        return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
    }

    // Determine if last upgrade was a major or minor upgrade.
    public static boolean wasLastUpgradeMajorOrMinor() {
        return wasLastUpgradeMajorOrMinor(new ProductInfoGeneratorImpl());
    }

    // Added to allow test to inject a mock ProductInfoGenerator
    @VisibleForTesting
    static boolean wasLastUpgradeMajorOrMinor(ProductInfoGenerator productInfo) {
        try {
            // A DatabaseException while reading the previous version is logged and treated as "not
            // major or minor", the same answer an invalid version gets.
            final String upgradeFromVersion = productInfo.getUpgradeFromVersion();

            //if last upgrade is invalid, we can't make a ruling
            if (!VersionUtils.isVersionValid(upgradeFromVersion)) {
                oLog.warn("Previous upgrade version is not valid: " + upgradeFromVersion + ". Assuming last upgrade was not major or minor.");
                return false;
            }

            // consider a major or minor upgrade if the previous version is older than the first patch of the current minor release
            final String currentVersionAtFirstPatch = BuildInfo.getMajorVersion() + "-" + BuildInfo.getMinorVersion() + "-01";
            // With a major version of 8 and a minor of 5 the threshold is "8-5-01"; a previous
            // version that VersionUtils orders before it, such as one from the 8-4 line, counts as
            // a major or minor upgrade.
            return VersionUtils.versionIsLessThan(upgradeFromVersion, currentVersionAtFirstPatch);
        } catch (DatabaseException e) {
            oLog.error("Could not get previous upgrade version. Assuming last upgrade was not major or minor.", e);
            return false;
        }
    }

    /**
     * Allows only a single path component. One trailing separator is removed first, so "abc/"
     * passes as "abc". Any remaining separator ("a/b") or the exact name ".." (including "../")
     * throws IllegalArgumentException, while "..." is allowed. A null path throws
     * NullPointerException at the first check.
     */
    public static void checkForPathTraversal(String path) {
        // catches directory traversal by disallowing / or \, then the parent directory
        String pathToCheck;
        if (path.endsWith(File.separator) || path.endsWith("/")) {
            pathToCheck = path.substring(0, path.length() - 1);
        } else {
            pathToCheck = path;
        }

        // Forward slash is checked separately from File.separator, so it is rejected even where
        // the platform separator is a backslash.
        if (pathToCheck.contains(File.separator) || pathToCheck.contains("/") || "..".equals(pathToCheck)) {
            throw new IllegalArgumentException("Detected path traversal attempt");
        }
    }
}
