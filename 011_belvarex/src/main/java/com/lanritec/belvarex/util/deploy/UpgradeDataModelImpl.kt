package com.lanritec.belvarex.util.deploy

import java.sql.Connection
import java.sql.SQLException
import java.util.Collections
import java.util.logging.Filter
import java.util.logging.Level
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.logging.StreamHandler

/**
 * Wraps one JDBC connection and never closes it. The rules and data schema names are pasted into
 * SQL text, so they must be plain identifiers.
 */
class UpgradeDataModelImpl(
    private val mConn: Connection,
    private val mRulesSchema: String,
    private val mDataSchema: String
) : UpgradeDataModel {

    /**
     * The product table in the rules schema is tried first. The admin table in the data schema is
     * read only when the first query fails or returns no rows.
     */
    override fun getLatestProduct(buildName: String?): DataAdminProduct? {
        // First check the pr_data_admin_product table, then fall back to the pr_data_admin table
        return queryTableForProduct(PRODUCT_TABLE, mRulesSchema, buildName)
            ?: queryTableForProduct(ADMIN_TABLE, mDataSchema, buildName)
    }

    // Loop through a table of Data-Admin-Products, collecting release and version information
    // for the given build name. The most recent product is returned, and every product found
    // is logged to stdout.
    private fun  queryTableForProduct(tableName: String, schema: String, buildName: String?): DataAdminProduct? {
        // A null or empty build name drops the pyName filter, so the newest product of any build
        // is returned.
        val includeBuildName = !buildName.isNullOrEmpty()
        val query = buildQueryForProduct(tableName, schema, includeBuildName)

        try {
            // use() closes the statement and result set even on the early return.
            mConn.prepareStatement(query).use { stmt ->
                if (includeBuildName) {
                    // Parameter index 1 matches the single "?" that buildQueryForProduct appends
                    // only when includeBuildName is true.
                    stmt.setString(1, buildName)
                }
                stmt.executeQuery().use { rs ->
                    if (rs.next()) {
                        // We have the most recent product installed
                        val current = DataAdminProduct(rs.getString(1), rs.getString(2), rs.getString(3))

                        oLog.info("Installed Product Versions: ")
                        oLog.info { "$current (current version)" }

                        // Older rows are only logged. They never change the returned value.
                        while (rs.next()) {
                            oLog.info { DataAdminProduct(rs.getString(1), rs.getString(2), rs.getString(3)).toString() }
                        }
                        return current
                    }
                }
            }
        } catch (sqlex: SQLException) {
            // Swallow exceptions such as trying to select from a table that doesn't exist, etc.
        }
        // Reached when no row matched or any SQLException was swallowed. The caller cannot tell
        // these apart.
        return null
    }

    /**
     * Helper for building the actual query to run. The table and schema can't be
     * parameterized in a prepared statement, so they are concatenated into the query,
     * while the build name, when included, is bound as a statement parameter.
     */
    private fun buildQueryForProduct(tableName: String, schema: String, includeBuildName: Boolean): String {
        val sb = StringBuilder()
        sb.append("SELECT pxInsName AS \"pxInsName\", pySetting AS \"pySetting\", pyName \"pyName\"")
            .append(" FROM ")
            .append(schema)
            .append(".")
            .append(tableName)
            .append(" WHERE pxObjClass = 'Data-Admin-Product'")
            .append(" AND pxProductName = 'BelvaRex Process Commander'")
        if (includeBuildName) {
            sb.append(" AND pyName = ?")
        }
        // Descending creation time puts the most recent product in the first row, which
        // queryTableForProduct treats as current.
        sb.append(" ORDER BY pxCreateDateTime DESC")
        return sb.toString()
    }

    /**
     * The RuleSet table is preferred. PR4_RULE is queried only when that lookup gives null.
     */
    override val releaseStringFromRuleSet: String?
        get() = highestVersionFromRulesetTable ?: highestVersionFromRuleTable

    // Find the highest Pega-RULES version from the RuleSet Version table
    // Returns null if the table is not yet populated or does not exist
    private val highestVersionFromRulesetTable: String?
        get() {
            val sqlQuery = StringBuilder()
                .append("SELECT PYRULESETVERSIONID FROM ")
                .append(mRulesSchema)
                .append(".PR4_RULE_RULESET ")
                .append("WHERE PXOBJCLASS='Rule-RuleSet-Version' AND PYRULESETNAME='Pega-RULES' ")
                .append("ORDER BY PYRULESETVERSIONID DESC")
                .toString()

            try {
                // A plain Statement is enough here, because the query contains only the schema
                // name and literals.
                mConn.createStatement().use { stmt ->
                    stmt.executeQuery(sqlQuery).use { rs ->
                        if (rs.next()) {
                            return rs.getString(1)
                        }
                    }
                }
            } catch (e: SQLException) { /* swallow */
            }

            return null
        }

    // Find the highest Pega-RULES version string from the version encoded after the '!'
    // in the RuleSet Version rule names. Known pre-upgrade versions are skipped.
    // Returns null if no matching version is found or the query fails.
    private val highestVersionFromRuleTable: String?
        get() {
            val sqlQuery = StringBuilder()
                .append("SELECT PXINSNAME FROM ")
                .append(mRulesSchema)
                .append(".PR4_RULE ")
                .append("WHERE PXOBJCLASS='Rule-RuleSet-Version' AND PYRULESETNAME='Pega-RULES' ")
                .append("ORDER BY PXINSNAME DESC")
                .toString()

            try {
                mConn.createStatement().use { stmt ->
                    stmt.executeQuery(sqlQuery).use { rs ->
                        while (rs.next()) {
                            val insName = rs.getString(1)
                            // With no '!', indexOf gives -1 and the whole name is used. For
                            // example, "Pega-RULES!07-10-01" yields "07-10-01".
                            val version = insName.substring(insName.indexOf('!') + 1)
                            // Descending name order makes the first version not in
                            // PRE_UPGRADE_VERSIONS the highest remaining one.
                            if (!PRE_UPGRADE_VERSIONS.contains(version)) {
                                return version
                            }
                        }
                    }
                }
            } catch (e: SQLException) {
                return null
            }

            return null
        }

    companion object {
        const val PRODUCT_TABLE = "pr_data_admin_product"
        const val ADMIN_TABLE = "pr_data_admin"

        val oLog: Logger = initializeLogger()

        private fun initializeLogger(): Logger {
            val thisLogger = Logger.getLogger(UpgradeDataModelImpl::class.java.simpleName)
            val frmt = SimpleFormatter()
            val sh = StreamHandler(System.out, frmt)
            // Only records at exactly INFO reach stdout. Higher and lower levels are dropped by
            // this handler.
            sh.filter = Filter { record -> record.level.intValue() == Level.INFO.intValue() }
            thisLogger.addHandler(sh)
            // Turning off parent handlers keeps each message from also printing through the root
            // console handler.
            thisLogger.useParentHandlers = false
            return thisLogger
        }

        internal val PRE_UPGRADE_VERSIONS: Set<String> = Collections.unmodifiableSet(
            hashSetOf("05-04-90", "05-04-06")
        )
    }
}
