/*
 * Builds an SQL cleanup script for the rules schema and writes it to a fixed file in the output
 * directory. generateScript drives the flow. It opens the writer, derives the shipped version
 * prefix from the upgrade model, and queries PR4_BASE for the rule tables and the
 * Data-Rule-Summary table. It then reads the rule set lists of a fixed group of applications and
 * prints one built block per rule table. Every SQL, file or lookup failure surfaces as a
 * CleanScriptException.
 */
package com.lanritec.belvarex.cleanscript

import com.lanritec.belvarex.cleanscript.exception.CleanScriptException
import com.lanritec.belvarex.util.deploy.DBType
import com.lanritec.belvarex.util.deploy.UpgradeDataModel
import com.lanritec.belvarex.util.deploy.wrapBlobFromResultSet
import java.io.File
import java.io.FileNotFoundException
import java.io.PrintWriter
import java.sql.Connection
import java.sql.SQLException

/**
 * Writes the cleanup statements built for each rule table to the SQL script file.
 */
class CleanupScriptGenerator(private val outputDir: File, private val rulesSchema: String, private val model: UpgradeDataModel, private val dbType: DBType) {
    /**
     * Identifies an application row by product name and product version, the two values bound into
     * the PR4_RULE_APPLICATION query.
     */
    private data class RuleApplication(val name: String, val version: String)

    @Throws(CleanScriptException::class)
    fun generateScript(connectionObj: Connection) {
        /**
         * The writer is opened, and an existing file truncated, before any query runs, so a
         * failing lookup still leaves the file behind; use closes the writer on both success and
         * failure.
         */
        getPrintWriter().use { printWriter ->
            val shippedMajorVersion = getHighestVersion()
            val tables = getRuleTables(connectionObj, rulesSchema)
            val drsTable = getDataRuleSummaryTable(connectionObj, rulesSchema)
            val shippedRuleSets = getShippedRuleSets(connectionObj, rulesSchema, shippedMajorVersion)
            write(printWriter, tables, drsTable, shippedMajorVersion, rulesSchema, shippedRuleSets)
        }
    }

    private fun write(writer: PrintWriter, ruleTables: Set<String>, drsTable: String,
                      shippedMajorVersion: String, rulesSchema: String, ruleSetsToClean: Set<String>
    ) {
        // The same version prefix, summary table and rule set names are passed for every table,
        // and each table's built text is printed with no separator added.
        for (table in ruleTables) {
            val tableObj = constructTable(table, shippedMajorVersion, rulesSchema, drsTable, ruleSetsToClean)
            writer.print(tableObj.build())
        }
    }

    @Throws(CleanScriptException::class)
    internal fun getDataRuleSummaryTable(connectionObj: Connection, rulesSchema: String): String {
        // The schema name is spliced into the SQL text, while the class names are bound as
        // parameters.
        val sqlQuery = """SELECT PYTABLENAME FROM $rulesSchema.PR4_BASE WHERE PYCLASSNAME = ? and pxobjclass=?"""
        try {
            connectionObj.prepareStatement(sqlQuery).use { pStmt ->
                pStmt.setString(1, "Data-Rule-Summary")
                pStmt.setString(2, "Data-Admin-DB-Table")
                // Only the first matching row is used; returning from inside use still closes the
                // result set and statement.
                pStmt.executeQuery().use { rSet ->
                    if (rSet.next()) return rSet.getString(1)
                }
            }
        } catch (sqlEx: SQLException) {
            throw CleanScriptException("Exception while getting table for class [Data-Rule-Summary] :\n", sqlEx)
        }
        // Reached only when the query returned no rows.
        throw CleanScriptException("Unable to find table for class [Data-Rule-Summary]")
    }

    @Throws(CleanScriptException::class)
    internal fun getRuleTables(connectionObj: Connection, rulesSchema: String): Set<String> {
        // A HashSet drops duplicate table names, and its iteration order in write does not follow
        // the query's descending ORDER BY.
        val sRuleTables: MutableSet<String> = HashSet()
        val ruleTablesQuery =
            "SELECT PYTABLENAME FROM $rulesSchema.PR4_BASE " +
                    "WHERE (PYCLASSNAME like 'Rule-%' OR PYCLASSNAME = " + "'System-Declare-Changes' OR PYCLASSNAME = 'Index-Reference' OR " +
                    "PYCLASSNAME = 'System-Runtime-Code' OR " + "PYCLASSNAME = 'Data-Rule-Summary') " +
                    "AND PYTABLENAME IS NOT NULL " + "AND PYTABLENAME NOT LIKE 'pr4_rule_sysgen' " + "AND PYTABLENAME NOT LIKE 'pr4_base' " + "ORDER BY PYTABLENAME DESC"

        try {
            connectionObj.createStatement().use { stmt ->
                stmt.executeQuery(ruleTablesQuery).use { rSet ->
                    while (rSet.next()) {
                        sRuleTables.add(rSet.getString(1))
                    }
                }
            }
        } catch (sqlEx: SQLException) {
            throw CleanScriptException("Exception while loading list of rule tables :\n", sqlEx)
        }

        return sRuleTables
    }

    /**
     * Collects the rule set names of the checked applications whose version starts with [highestVersion].
     * Entries of the rule set list have the form name:version.
     */
    @Throws(CleanScriptException::class)
    internal fun getShippedRuleSets(connectionObj: Connection, rulesSchema: String, highestVersion: String): Set<String> {
        // Each application must resolve to a row, or the whole lookup fails with the exception
        // from getApplicationRuleSets.
        return APPLICATIONS_TO_CHECK.asSequence()
                .flatMap { getApplicationRuleSets(connectionObj, rulesSchema, it) }
                .filter { it.isNotEmpty() }
                .map { it.split(":") }
                .filter { it[1].startsWith(highestVersion) }
                .map { it[0] }
                .toSet()
    }

    @Throws(CleanScriptException::class)
    private fun getApplicationRuleSets(connectionObj: Connection, rulesSchema: String, application: RuleApplication): Sequence<String> {
        try {
            val ruleSetsQuery = "SELECT PZPVSTREAM FROM $rulesSchema.PR4_RULE_APPLICATION WHERE PXOBJCLASS = 'Rule-Application' AND PYPRODUCTNAME = ? AND PYPRODUCTVERSION = ?"
            connectionObj.prepareStatement(ruleSetsQuery).use { statement ->
                statement.setString(1, application.name)
                statement.setString(2, application.version)
                statement.executeQuery().use { rs ->
                    if (!rs.next()) {
                        // A missing application is treated as an error rather than as having no
                        // rule sets.
                        throw CleanScriptException("Failed to find application $application")
                    }
                    // The rule set list is read from the blob in the first column, decoded
                    // according to dbType.
                    val wrapper = wrapBlobFromResultSet(rs, 1, dbType) ?: throw CleanScriptException("Could not read blob for $application")
                    return wrapper.getStringListAsSequence(".pyRuleSetList")
                }
            }
        } catch (e: SQLException) {
            throw CleanScriptException("Exception while loading shipped rule sets", e)
        }
    }

    @Throws(CleanScriptException::class)
    internal fun getPrintWriter(): PrintWriter {
        try {
            // A FileNotFoundException here is rewrapped so callers see only CleanScriptException.
            return PrintWriter(outputFile)
        } catch (ex: FileNotFoundException) {
            throw CleanScriptException(ex)
        }
    }

    internal val outputFile: File
        get() = File(outputDir, SQL_FILE_NAME)

    @Throws(CleanScriptException::class)
    internal fun getHighestVersion(): String {
        val highestVersion = model.getReleaseStringFromRuleSet()
        if (highestVersion != null) {
            val majorMinorVersionPrefix = getVersionPrefix(highestVersion)
            // Versions "05-02" and "05-03" are folded into "05-01"; for example, "05-03-07" gives
            // the prefix "05-03" and then "05-01".
            return when (majorMinorVersionPrefix) {
                "05-02", "05-03" -> "05-01"
                else -> majorMinorVersionPrefix
            }
        } else {
            throw CleanScriptException("Unable to load major/minor versions")
        }
    }

    /**
     * Returns the major or major-minor version prefix based on the version format.
     */
    internal fun getVersionPrefix(fullVersion: String): String {
        // For example, "08-05-01" has major 8, so it gives "08", while "07-10-25" has major 7, so
        // it gives "07-10".
        return if (isV8OrHigher(fullVersion)) getMajorVersionPrefix(fullVersion) else getMajorMinorVersionPrefix(
                fullVersion)
    }

    private fun isV8OrHigher(fullVersion: String): Boolean {
        val majorVersion = fullVersion.substring(0, fullVersion.indexOf("-"))
        // The text before the first dash is parsed as an integer, so a leading zero as in "08"
        // still reads as 8.
        return majorVersion.isNotEmpty() && majorVersion.toInt() >= 8
    }

    private fun getMajorVersionPrefix(fullVersion: String): String {
        return fullVersion.substring(0, fullVersion.indexOf("-"))
    }

    private fun getMajorMinorVersionPrefix(fullVersion: String): String {
        return fullVersion.substring(0, fullVersion.lastIndexOf("-"))
    }

    companion object {
        /**
         * Name of the file under outputDir that outputFile points at and getPrintWriter
         * overwrites.
         */
        const val SQL_FILE_NAME = "PRPC-RulesetCleanup.sql"
        /**
         * Each entry is looked up by exact product name and version, and its rule sets are merged
         * into one set of names.
         */
        private val APPLICATIONS_TO_CHECK = setOf(
                RuleApplication("BelvaRex", "8"),
                RuleApplication("PegaDM", "8"),
                RuleApplication("DMSample", "01.01.01")
        )
    }
}
