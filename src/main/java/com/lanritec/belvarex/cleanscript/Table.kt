/*
 * Base of every cleanup table, where build emits one DELETE statement built from the schema, the
 * table name and the subclass condition.
 */
package com.lanritec.belvarex.cleanscript

abstract class Table(protected val name: String, protected val pegaVersion: String, protected val schemaName: String) {
    protected abstract val versionField: String
    protected abstract val filteredCondition: String


    /**
     * This is a SQL string comparison, so target '08.10' deletes '07.10' but keeps '08.10' and
     * null versions.
     */
    protected val versionFilter: String
        get() = "($versionField is not null AND $versionField < '$pegaVersion')"


    open fun build(): String {
        return "DELETE FROM $schemaName.$name$filteredCondition;\n"
    }
}
