/*
 * Runs one SQL statement as a database task. It opens a connection, asks the subclass for the SQL,
 * prepares it, lets the subclass bind parameters and executes it. A null query means nothing runs.
 * Any SQLException becomes a build failure that carries the subclass's errorMessage.
 */
package com.lanritec.belvarex.util.anttasks

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.SQLException

abstract class AbstractQueryTask : DatabaseTask() {

    protected abstract val errorMessage: String

    override fun executeDBTask() {
        try {
            jdbcUtils.getConnection(
                url,
                connectionProperties
            ).use { conn ->

                generateQuery(conn)?.let {
                    // Statement and connection are both closed by use blocks, even when execution
                    // fails.
                    conn.prepareStatement(it).use { stmt ->
                        populatePreparedStatementParameters(stmt)
                        stmt.execute()
                    }
                }
            }
        } catch (e: SQLException) {
            logExceptionAndFailBuild("$errorMessage : ${e.message}", e)
        }

    }

    /**
     * By default no parameters are bound, so queries without placeholders need no override.
     */
    protected open fun populatePreparedStatementParameters(stmt: PreparedStatement): Unit {}

    protected abstract fun generateQuery(conn: Connection): String?
}
