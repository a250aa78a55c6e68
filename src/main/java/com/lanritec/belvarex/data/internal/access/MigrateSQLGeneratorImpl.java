/*
 * Builds an INSERT ... SELECT that copies one class's rows from a source table into a target
 * table, along with the checks a caller runs before asking for that SQL. The shared column list is
 * built on first use from the target's column names, keeping only those also in the source, and is
 * then cached in commonColumns. Every check and the SQL builder read from that list. If it holds
 * both pxObjClass and pzInsKey, ignoring case, the where clause filters by class and skips rows
 * whose pzInsKey is already in the target. Otherwise it skips rows that match the target on the
 * class's key columns.
 */
package com.lanritec.belvarex.data.internal.access;

import com.google.common.collect.Lists;
import com.lanritec.belvarex.data.external.access.TableInformation;
import com.lanritec.belvarex.data.internal.store.rdbms.JdbcConnectionManager;
import com.lanritec.belvarex.priv.LogHelper;
import com.lanritec.belvarex.priv.ModuleVersion;
import com.lanritec.belvarex.priv.factory.StringBuilderFactory;
import com.lanritec.belvarex.pub.database.Column;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * General implementation of the SQL generator for migrating the data.
 */
public class MigrateSQLGeneratorImpl implements MigrateSQLGenerator
{
    private static final String VERSION = ModuleVersion.register("$Id:$");
    private static final LogHelper oLog = new LogHelper(MigrateSQLGeneratorImpl.class);

    // List of common columns
    protected final List<String> commonColumns = new ArrayList<>();
    /**
     * Used only to decide whether two database names refer to the same database.
     */
    protected final JdbcConnectionManager connMgr;
    protected final String className; 
    /**
     * Drives the external where clause and the key check; an empty list makes
     * doTablesShareKeyColumns false unless the migration is internal.
     */
    protected final List<String> keyColumns; 
    protected final TableInformation sourceTable;
    protected final TableInformation targetTable;

    // -------------------------------------------------------------------------
    // CONSTRUCTORS
    // -------------------------------------------------------------------------

    public MigrateSQLGeneratorImpl(String className, List<String> keyColumns,
            TableInformation sourceTable, TableInformation targetTable,
            JdbcConnectionManager connMgr)
    {
        this.className = className;
        this.keyColumns = keyColumns;
        this.sourceTable = sourceTable;
        this.targetTable = targetTable;
        this.connMgr = connMgr;
    }

    // -------------------------------------------------------------------------
    // PUBLIC METHODS
    // -------------------------------------------------------------------------

    @Override
    public boolean areTablesInSameDatabase()
    {
        // Compares only the database names of the two tables, not the tables themselves.
        return connMgr.areSameDatabase(sourceTable.getName().getDBNameString(), targetTable.getName().getDBNameString());
    }

    @Override
    public boolean areTablesSameTable()
    {
        // Plain String equality, so names differing only in case do not match.
        return getFullyQualifiedTableName(sourceTable).equals(getFullyQualifiedTableName(targetTable));
    }

    private String getFullyQualifiedTableName(TableInformation table)
    {
        return table.getName().getFullyQualifiedTableName();
    }

    @Override
    public boolean doTablesShareAnyColumns() {
        return !getCommonColumns().isEmpty();
    }

    /**
     * Check the list of columns shared between the 2 tables to see if they both
     * contain the key columns for the classes
     */
    @Override
    public boolean doTablesShareKeyColumns()
    {
        // The && binds tighter than ||, so internal tables pass without a key check. Otherwise the
        // keys must be non-empty and all present, ignoring case: keys [ID] with common columns
        // [id, NAME] gives true.
        return isInternalMigration() ||
                !keyColumns.isEmpty() && lowerCaseList(getCommonColumns()).containsAll(lowerCaseList(keyColumns));
    }

    private List<String> lowerCaseList(List<String> listToLowerCase){
        return listToLowerCase.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    private List<String> getCommonColumns()
    {
        // An empty intersection is not cached, so it is recomputed on every call. retainAll
        // compares names case-sensitively and keeps the target's order: target [A,B,C] and source
        // [C,A] give [A,C].
        if(commonColumns.isEmpty()){
            commonColumns.addAll(getColumnsForTable(targetTable));
            commonColumns.retainAll(getColumnsForTable(sourceTable));
        }
        return commonColumns;
    }

    private List<String> getColumnsForTable(TableInformation table){
        return table.getColumnList().stream().map(Column::getName).collect(Collectors.toList());
    }

    /**
     * Based on the tables and classes, create the prepared statement for the instance migration
     */
    @Override
    public String getInstanceMigrationSQL()
    {
        // The insert list and the select list come from the same common list in the same order, so
        // each selected value lands in the column at the same position.
        StringBuilder sb = StringBuilderFactory.acquire();

        // Copy all common columns; the where clause depends on the kind of migration
        sb.append(getInsertSQL(getInsertColumns(getCommonColumns()),getSelectColumnsWithCommitTime(getCommonColumns())));
        if (isInternalMigration()) {
            sb.append(getWhereSQLForInternalMigration());
        } else {
            sb.append(getWhereSQLForExternalMigration());
        }

        return StringBuilderFactory.exchangeForString(sb);
    }

    private String getInsertColumns(List<String> commonColumns){
        return String.join(",", commonColumns);
    }

    private String getSelectColumnsWithCommitTime(List<String> commonColumns){
        List<String> selectColumns = new ArrayList<>();
        commonColumns.forEach(column ->{
            // The commit time is replaced by the database clock, so migrated rows carry the time
            // of the insert. The column stays in the insert list, so positions still line up.
            if(column.equalsIgnoreCase("pxCommitDateTime")){
                selectColumns.add(getCurrentTimeString());
            }else{
                selectColumns.add(column);
            }
        });
        return String.join(",", selectColumns);
    }

    private String getCurrentTimeString() {
        return "CURRENT_TIMESTAMP";
    }

    private String getInsertSQL(String insertColumns, String selectColumns){
        // Opens the SELECT with "(" and the alias src. Both where clauses close it with "))", one
        // paren for the NOT EXISTS subquery and one for the SELECT: INSERT INTO T (A,K) (SELECT
        // A,K FROM S src WHERE NOT EXISTS (SELECT 1 FROM T tgt WHERE src.K=tgt.K )).
        StringBuilder sb = StringBuilderFactory.acquire().append("INSERT INTO ")
                .append(getFullyQualifiedTableName(targetTable))
                .append(" (").append(insertColumns).append(") ")
                .append("(SELECT ").append(selectColumns)
                .append(" FROM ")
                .append(getFullyQualifiedTableName(sourceTable)).append(" src ");
        return StringBuilderFactory.exchangeForString(sb);
    }

    // Based on this check, we decide on a special case for internal (prpc) tables.
    // The table already has pzInsKey, pxObjClass columns and we would move all records, 
    // that are not already present in target, for this class
    private boolean isInternalMigration()
    {
        // Upper-cases both sides, so pxobjclass and PXOBJCLASS both count.
        Set<String> upperCasedColumns = getCommonColumns().stream().map(String::toUpperCase).collect(Collectors.toSet());
        return upperCasedColumns.contains("pxObjClass".toUpperCase()) &&
                upperCasedColumns.contains("pzInsKey".toUpperCase());
    }

    private String getWhereSQLForInternalMigration(){
        // The class name is placed inside a quoted literal as it stands. Only pzInsKey decides
        // whether a row already exists in the target.
        StringBuilder sb = StringBuilderFactory.acquire().append("WHERE ")
                .append("pxObjClass").append(" IN ('").append(className).append("') ")
                .append("AND NOT EXISTS (SELECT 1 FROM ")
                .append(getFullyQualifiedTableName(targetTable)).append(" tgt ")
                .append("WHERE ")
                .append(getEqualsStringForColumns(Lists.newArrayList("pzInsKey")))
                .append("))");
        return StringBuilderFactory.exchangeForString(sb);
    }
    private String getWhereSQLForExternalMigration(){
        StringBuilder sb = StringBuilderFactory.acquire().append("WHERE NOT EXISTS (SELECT 1 FROM ")
                .append(getFullyQualifiedTableName(targetTable)).append(" tgt ")
                .append("WHERE ")
                .append(getEqualsStringForColumns(keyColumns))
                .append("))");
        return StringBuilderFactory.exchangeForString(sb);
    }

    /**
     * Each pair is joined by AND, so two keys K1,K2 give "src.K1=tgt.K1 AND src.K2=tgt.K2 ".
     */
    private String getEqualsStringForColumns(List<String> columns){
        StringBuilder sb = StringBuilderFactory.acquire();
        columns.forEach(col ->{
            // The builder is empty only before the first pair, so AND goes between pairs and never
            // leads.
            if (sb.length() > 0) {
                sb.append("AND ");
            }
            sb.append("src.").append(col).append("=").append("tgt.").append(col).append(" ");
        });
        return StringBuilderFactory.exchangeForString(sb);
    }
}
