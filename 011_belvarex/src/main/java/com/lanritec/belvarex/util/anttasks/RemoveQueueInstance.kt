/*
 * Gives the base mapped-table task a delete of the agent-queue instances whose pzInsKey starts
 * with the import/export key prefix, but only when the mapped table exists in the data schema.
 */
package com.lanritec.belvarex.util.anttasks

import com.lanritec.belvarex.util.deploy.doesTableExist
import java.sql.Connection

class RemoveQueueInstance : AbstractMappedTableQueryTask() {

    companion object {
        private const val DATA_AGENT_QUEUE_CLASS = "Data-Agent-Queue"
        const val DATA_AGENT_QUEUE_KEY = "DATA-AGENT-QUEUE PEGA-IMPORTEXPORT%"
    }

    override val className = DATA_AGENT_QUEUE_CLASS

    override val errorMessage = "Error deleting $DATA_AGENT_QUEUE_KEY"

    /**
     * Logs and returns null when the table is missing; otherwise it returns a LIKE delete in which
     * the trailing % matches any suffix after the prefix.
     */
    override fun generateQueryWithTableName(tableName: String, conn: Connection): String? {
        return if (!doesTableExist(dataSchema, tableName, conn, dbTypeAsEnum)) {
            log("The table storing $DATA_AGENT_QUEUE_KEY is not accessible. Instances will not be cleared")
            null
        } else
            "delete from ${dataSchema}.$tableName where pzInsKey like '$DATA_AGENT_QUEUE_KEY'"
    }
}
