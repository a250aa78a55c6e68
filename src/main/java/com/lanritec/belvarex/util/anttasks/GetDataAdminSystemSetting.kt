package com.lanritec.belvarex.util.anttasks

import com.google.common.annotations.VisibleForTesting
import com.lanritec.belvarex.util.deploy.JDBCUtils
import java.util.Collections
import org.apache.tools.ant.BuildException

/**
 * <p>This custom Ant task retrieves the data-admin-system-setting. First it finds the pysetting record with pyowner
 * property value equal to the owner scope, and pypurpose equal to setting purpose. If this setting record does not
 * exist then the property is set to an empty string.</p>
 *
 * @see DatabaseTask
 */
class GetDataAdminSystemSetting : DatabaseTask() {
    // The ruleset name.
    lateinit var owner : String
    // Setting purpose in the find clause lookup.
    lateinit var purpose : String
    // Captures the setting found in the database based on the provided search parameters
    lateinit var setting : String

    override fun executeDBTask() {
        var result = ""

        val ju = jdbcUtils
        val connProps = connectionProperties
        // When the table or any required column is missing, result stays empty and the property is
        // still set to an empty string.
        if (doesTableExistWithAllRequiredColumns(ju)) {
            try {
                val customQuery = constructQuery(dataSchema, owner, purpose)
                // A null query result is treated like no matching row and becomes an empty string.
                result = ju.executeQuery(url, connProps, customQuery, true) ?: ""
            } catch (ex: Exception) {
                throw BuildException("Failed to execute the query with the given details. " + ex.message, ex)
            }
        }

        if (result.isEmpty()) {
            log("No DASS setting found in database with Owning ruleset '$owner' and Setting Purpose '$purpose'")
        }
        // The property is set even when empty, so later targets can test for an empty value
        // instead of an unset property.
        project.setNewProperty(setting, result)
    }

    private fun doesTableExistWithAllRequiredColumns(ju: JDBCUtils): Boolean {
        try {
            if (! ju.doesTableExist(url, connectionProperties, dbTypeAsEnum, dataSchema,
                            PR_DATA_ADMIN))
            {
                log("Table $PR_DATA_ADMIN not present -- skipping Data-Admin-System-Settings lookup.")
                return false
            }

            // The check runs before the query so that a schema without these columns is skipped
            // instead of failing with an SQL error.
            val missingColumns = ju.getMissingColumnsForTable(url, connectionProperties, dbTypeAsEnum,
                                                              dataSchema, PR_DATA_ADMIN, REQUIRED_COLUMNS)
            if (missingColumns.isNotEmpty()) {
                log("Table $PR_DATA_ADMIN is missing required columns, skipping Data-Admin-System-Settings lookup.")
                log("Missing columns: ${missingColumns.joinToString(",")}")
                return false
            }

            return true
        } catch (ex: Exception) {
            throw BuildException("Unable to query for Data-Admin-System-Settings.", ex)
        }
    }

    private fun constructQuery(dataSchema: String, owner: String, purpose: String): String {
        // Double single quotes so the values stay inside their SQL string literals
        val safePurpose = purpose.replace("'", "''")
        val safeOwner = owner.replace("'", "''")
        // dataSchema is inserted unquoted, while owner and purpose are placed inside string
        // literals after their quotes are doubled, e.g. O'Brien becomes O''Brien.
        return "select pysetting from $dataSchema.pr_data_admin where pypurpose = '$safePurpose' and pyowner = '$safeOwner'"
    }

    companion object {
        @VisibleForTesting
        internal const val PR_DATA_ADMIN = "pr_data_admin" // table with data-admin-system-settings

        @VisibleForTesting
        internal val REQUIRED_COLUMNS = Collections.unmodifiableSet(setOf("pySetting", "pyPurpose", "pyOwner"))
    }
}
