/*
 * Resolves the table mapped to the subclass's class name in the given connection and base table,
 * then lets the subclass build its SQL for that table name. A SQLException during the lookup fails
 * the build.
 */
package com.lanritec.belvarex.util.anttasks

import com.lanritec.belvarex.util.deploy.ClassMappingUtils.getClassMapping
import java.sql.Connection
import java.sql.SQLException

abstract class AbstractMappedTableQueryTask: AbstractQueryTask() {
    
    /**
     * Must be set before the task runs, or reading it throws.
     */
    lateinit var baseTable: String
    
    protected abstract fun getClassName(): String
    
    override fun generateQuery(conn: Connection): String? =
        generateQueryWithTableName(
            try {
                getClassMapping(getClassName(), conn, baseTable)
            } catch (e: SQLException) {
                // This call never returns, so the catch branch fits where a table name is
                // expected.
                logExceptionAndFailBuild("Error caught checking for ${getClassName()} mapping ", e)
            },
            conn)

    abstract fun generateQueryWithTableName(tableName: String, conn: Connection): String?
}
