/*
 * Deletes the engine class rows of one fixed codeset at the version set on the task, from the
 * rules schema's pr_engineclasses table.
 */
package com.lanritec.belvarex.util.anttasks

import java.sql.Connection
import java.sql.PreparedStatement

class ClearCodesetVersion: AbstractQueryTask() {
    
    companion object {
        private const val CODESET_NAME = "pega-enginecode"
    }
    
    /**
     * Must be set before the task runs; it is bound as the query's only parameter.
     */
    lateinit var codesetVersion: String
    
    override val errorMessage: String
        get() = "Error clearing codeset $CODESET_NAME:$codesetVersion"
    
    /**
     * The codeset name is a constant in the SQL text, while the version is left as a placeholder
     * for binding.
     */
    override fun generateQuery(conn: Connection): String? = "DELETE FROM ${rulesSchema}.pr_engineclasses WHERE pzcodeset = '${CODESET_NAME}' AND pzcodesetversion = ?"

    override fun populatePreparedStatementParameters(stmt: PreparedStatement) {
        stmt.setString(1, codesetVersion)
    }
}
