/*
 * Builds deferred database actions for purge and table maintenance work. Each get method returns a
 * Supplier whose lambda does its work only when invoked. It builds a QueryDefinition through a
 * matching build method and logs it when debug logging is on. It then asks the injected Provider
 * for a Transaction and runs the query with doExecute, doUpdate or doQuery. The build methods wrap
 * their arguments, together with this instance, in one of the MigrateTransactionsClosure types,
 * which are the QueryDefinition objects handed to the transaction. toValueString turns a key list
 * into a comma-separated run of quoted literals.
 */
package com.lanritec.platform.logicaldatastore.databroker.internal;

import com.google.common.annotations.VisibleForTesting;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.platform.datastore.query.QueryDefinition;
import com.lanritec.platform.logicaldatastore.PurgeMetadataDescriptor;
import com.lanritec.platform.logicaldatastore.transaction.Transaction;

import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Provider;

public class MigrateTransactions
{
    /**
     * Public, static and non-final under VisibleForTesting, so tests can replace it; every action
     * logs through it and checks isDebugEnabled first, so the string concatenation of queries and
     * key lists happens only when debug is on.
     */
    @VisibleForTesting
    public static LogHelper oLogPurge = new LogHelper("datastoreexecutor.purger.PurgerImpl");
    /**
     * Registered with ModuleVersion when the class is loaded.
     */
    private static final String VERSION = ModuleVersion.register("$Id:$");
    static final String PEGADATA = "PegaDATA";

    /**
     * Read with get() inside each lambda rather than when the supplier is built, so a transaction
     * is taken from the provider each time a supplier runs.
     */
    private final Provider<Transaction> txn;

    @Inject
    MigrateTransactions(Provider<Transaction> txn) {
        this.txn = txn;
    }

    /**
     * Returns the Boolean from doExecute; no query is built or run until the supplier's get() is
     * called.
     */
    Supplier<Boolean> getReorgTableAction(String schemaName, String tableName) {

        return () -> {
            final QueryDefinition q = buildReorgTableActionQuery(schemaName, tableName);

            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("getReorgTableAction query "+q);
            }
            return txn.get().doExecute(q);
        };
    }

    /**
     * className is used only in the debug message; the query is built from the metadata schema,
     * table, keys and timeout.
     */
    Supplier<Integer> getPurgeMetaDataAction(String className, String mdSchemaName,
                                             String mdTableName, List<String> insKeys, int queryTimeout) {

        return () -> {
            final QueryDefinition q = buildMetaDataPurgeActionQuery(mdSchemaName, mdTableName, insKeys,
                queryTimeout);
            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("PurgeMetaDataAction query "+q+" with class = " + className + " and pzInsKeys " + insKeys);
            }
            return txn.get().doUpdate(q);
        };

    }

    /**
     * Same pattern as the metadata purge, returning the Integer from doUpdate; className again
     * appears only in the log line.
     */
    Supplier<Integer> getPurgeAction(String className, String schemaName,
                                     String tableName, String keyColumnName, List<String> insKeys, int queryTimeout) {


        return () -> {
            final QueryDefinition q = buildPurgeActionQuery(schemaName, tableName, keyColumnName, insKeys, queryTimeout);

            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("getPurgeAction query "+q+" with class = " + className + " and pzInsKeys " + insKeys);
            }
            return txn.get().doUpdate(q);
        };
    }

    /**
     * doQuery maps the rows of the lookup to PurgeMetadataDescriptor objects.
     */
    Supplier<List<PurgeMetadataDescriptor>> getClassLookupAction(String mdSchemaName, String mdTableName, int queryTimeout) {

        return () -> {
            final QueryDefinition q = buildClassLookupActionQuery(mdSchemaName, mdTableName, queryTimeout);

            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("getClassLookupAction query "+q);
            }
            return txn.get().doQuery(q,PurgeMetadataDescriptor.class);
        };
    }

    /**
     * Unlike the lookup, className is not given to the query builder but passed to doQuery as an
     * extra argument.
     */
    Supplier<List<PurgeMetadataDescriptor>> getClassDetailAction(String mdSchemaName, String mdTableName, String className, int queryTimeout) {

        return () -> {
            final QueryDefinition q = buildClassDetailActionQuery(mdSchemaName, mdTableName, queryTimeout);
            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("getClassDetailAction query "+q+" with class = " + className);
            }
            return txn.get().doQuery(q, PurgeMetadataDescriptor.class, className);
        };
    }

    /**
     * The new status goes into the query definition and is also logged with the schema, table and
     * keys.
     */
    Supplier<Integer> getUpdatePurgeStatusAction(String mdSchemaName, String mdTableName, List<String> insKeys,
                                                 String status, int queryTimeout) {

        return () -> {
            final QueryDefinition q = buildPurgeReadyUpdateActionQuery(mdSchemaName, mdTableName, insKeys, status,
                queryTimeout);
            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("UpdatePurgeReadyAction query "+q+" for = " + mdSchemaName + "."+ mdTableName + " and pzInsKeys " + insKeys + ", changing archive status to " + status);
            }
            return txn.get().doUpdate(q);
        };

    }

    private QueryDefinition buildReorgTableActionQuery(String schemaName, String tableName) {
        return new MigrateTransactionsClosure(this, schemaName, tableName);
    }

    private QueryDefinition buildMetaDataPurgeActionQuery(String mdSchemaName, String mdTableName,
                                                          List<String> insKeys, int queryTimeout) {
        return new MigrateTransactionsClosure2(this, insKeys, mdSchemaName, mdTableName, queryTimeout);
    }

    /**
     * Package-private, like buildPurgeReadyUpdateActionQuery and buildMetaDataInsKeyQuery, so code
     * in the same package can build these queries without running them.
     */
    QueryDefinition buildPurgeActionQuery(String schemaName, String tableName,
                                          String keyColumnName, List<String> insKeys, int queryTimeout) {
        // The closure takes tableName before schemaName, the reverse of this method's parameter
        // order, so keep that order when editing either side.
        return new MigrateTransactionsClosure3(this, insKeys, tableName, schemaName, keyColumnName, queryTimeout);
    }

    private QueryDefinition buildClassLookupActionQuery(String mdSchemaName, String mdTableName,
                                                        int queryTimeout) {
        return new MigrateTransactionsClosure4(this, mdSchemaName, mdTableName, queryTimeout);
    }

    private QueryDefinition buildClassDetailActionQuery(String mdSchemaName, String mdTableName, int queryTimeout) {
        return new MigrateTransactionsClosure5(this, mdSchemaName, mdTableName, queryTimeout);
    }

    QueryDefinition buildPurgeReadyUpdateActionQuery(String mdSchemaName, String mdTableName,
                                                     List<String> insKeys, String status, int queryTimeout) {
        return new MigrateTransactionsClosure6(this, insKeys, mdSchemaName, mdTableName, status, queryTimeout);
    }

    /**
     * Combines a class name, a list of status values and a row limit into one query whose rows map
     * to PurgeMetadataDescriptor.
     */
    Supplier<List<PurgeMetadataDescriptor>> getMetaDataInsKeys(String mdSchemaName, String mdTableName, String className, List<String> status,
                                                    int limit, int queryTimeout) {
        return () -> {
            final QueryDefinition q = buildMetaDataInsKeyQuery(mdSchemaName, mdTableName, className, status,
                    limit, queryTimeout);
            if (oLogPurge.isDebugEnabled()) {
                oLogPurge.debug("getMetaDataInsKeys query "+q);
            }
            return txn.get().doQuery(q, PurgeMetadataDescriptor.class);
        };
    }

    QueryDefinition buildMetaDataInsKeyQuery(String mdSchemaName, String mdTableName, String className, List<String> status,
                                                        int limit, int queryTimeout) {
        // The closure takes the status list first, ahead of the schema and table names.
        return new MigrateTransactionsClosure7(this, status, mdSchemaName, mdTableName, className, limit, queryTimeout);
    }

    // Joins the values into a list of quoted SQL string literals
    String toValueString(List<String> values) {
        StringBuilder sb = new StringBuilder();
        // Each value has its single quotes doubled, so O'Neil becomes O''Neil; a null value stays
        // null.
        List<String> escaped = values.stream()
                .map(value -> value == null ? null : value.replace("'", "''"))
                .collect(Collectors.toList());
        // Wraps the joined run in outer quotes: [a, O'Neil] gives 'a','O''Neil'. An empty list
        // gives '' and a null element becomes 'null', because String.join writes null as that
        // text; a null list fails earlier at values.stream().
        sb.append("'").append(String.join("','", escaped)).append("'");

        return sb.toString();
    }

}
