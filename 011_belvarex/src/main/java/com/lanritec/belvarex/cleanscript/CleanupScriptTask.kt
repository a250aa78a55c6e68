/*
 * Database task that makes sure the output directory exists, opens a JDBC connection and passes it
 * to CleanupScriptGenerator, which receives the directory, the rules schema and the database type;
 * the log messages report PRPC-RulesetCleanup.sql being created there. cleanupScriptDir must be
 * set before executeDBTask runs, and the connection is closed once generation finishes or fails.
 */
package com.lanritec.belvarex.cleanscript

import com.lanritec.belvarex.cleanscript.exception.CleanScriptException
import com.lanritec.belvarex.util.anttasks.DatabaseTask
import com.lanritec.belvarex.util.anttasks.throwPropertyNotSetException
import com.lanritec.belvarex.util.deploy.UpgradeDataModelImpl
import java.io.File
import kotlin.use

class CleanupScriptTask : DatabaseTask() {
    lateinit var cleanupScriptDir: File

    public override fun executeDBTask() {
        if (!::cleanupScriptDir.isInitialized)
            // The property reference lets the failure name the missing field, and reading a
            // lateinit field before this check would throw UninitializedPropertyAccessException.
            throwPropertyNotSetException(::cleanupScriptDir)

        if (!cleanupScriptDir.exists()) {
            cleanupScriptDir.mkdirs()
        }

        // One connection feeds both UpgradeDataModelImpl and generateScript, so it must stay open
        // for the whole block, and use closes it even when generation throws.
        getJdbcUtils().getConnection(url, getConnectionProperties()).use {
            log("Generating Cleanup Script: $cleanupScriptDir/PRPC-RulesetCleanup.sql")

            try {
                CleanupScriptGenerator(
                        cleanupScriptDir = cleanupScriptDir,
                        schemaName = rulesSchema,
                        upgradeDataModel = UpgradeDataModelImpl(it, rulesSchema, dataSchema),
                        dbType = dbTypeAsEnum).generateScript(it)
            } catch (e: CleanScriptException) {
                // CleanScriptException is rethrown as a RuntimeException that keeps it as the
                // cause.
                throw RuntimeException("Failure while generating cleanup scripts", e)
            }

            log("The script 'PRPC-RulesetCleanup.sql' has been created in the specified directory")
        }
    }
}
