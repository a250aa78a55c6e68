/*
 * Answers which tables and columns the schema comparison checks. Both sets are case-insensitive
 * TreeSets, so lookups ignore case. isNotRequired builds on isRestrictedToRequiredColumns to skip
 * columns outside REQUIRED_COLUMNS, and isShippedDADN tests a database name against
 * SHIPPED_DATABASES.
 */
package com.lanritec.platform.schemageneration.internal.table;

import com.lanritec.belvarex.priv.database.PegaTableTypes;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

/**
 * What the schema comparison requires of tables by their type. The engine's core tables and the
 * history tables are shared by every application, so only the columns the engine itself reads and
 * writes are compared for them; their other columns, keys and indexes are the site's own.
 */
public final class TableRequirements {

    /** The databases (Data-Admin-DB-Names) that the product ships. */
    private static final Set<String> SHIPPED_DATABASES = caseInsensitiveSet("PegaRULES", "PegaDATA", "BelvaRex");

    /** The columns the engine reads and writes on every table it persists instances in. */
    private static final Set<String> REQUIRED_COLUMNS = caseInsensitiveSet("pzInsKey", "pxObjClass", "pzPVStream", "pxInsName",
            "pxCreateDateTime", "pxUpdateDateTime", "pxCommitDateTime", "pxSaveDateTime", "pzTenantId");

    private TableRequirements() {
    }

    private static Set<String> caseInsensitiveSet(String... values) {
        // CASE_INSENSITIVE_ORDER makes contains ignore case, so "PZINSKEY" is found in
        // REQUIRED_COLUMNS; values that differ only in case collapse into one entry.
        Set<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(Arrays.asList(values));
        return Collections.unmodifiableSet(set);
    }

    /**
     * @return true when only the required columns of tables of this type are compared
     */
    public static boolean isRestrictedToRequiredColumns(@Nullable PegaTableTypes tableType) {
        // A null table type matches neither constant, so the result is false and every column is
        // compared.
        return tableType == PegaTableTypes.CORE || tableType == PegaTableTypes.HISTORYDATA;
    }

    /**
     * @return true when the column is not compared for tables of this type
     */
    public static boolean isNotRequired(@Nullable PegaTableTypes tableType, Column column) {
        // For example, a CORE table's column pyLabel gives true and its pzInsKey gives false; any
        // column of another table type gives false.
        return isRestrictedToRequiredColumns(tableType) && !REQUIRED_COLUMNS.contains(column.getName());
    }

    /**
     * @return true when the database is one the product ships
     */
    public static boolean isShippedDADN(@Nullable String databaseName) {
        // Null is checked first because contains(null) on a TreeSet with this comparator would
        // throw.
        return databaseName != null && SHIPPED_DATABASES.contains(databaseName);
    }
}
