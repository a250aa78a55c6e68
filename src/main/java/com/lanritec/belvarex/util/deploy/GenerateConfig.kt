/*
 * Builds a small key=value result file for the deploy scripts and chooses its lines by tool type.
 * Every run starts from a fixed test line. Install, upgrade and pre-upgrade add the codeset
 * version read from the deploy jar. Pre-upgrade also tests the database connection, reads the
 * version being upgraded from, and records whether a zero downtime upgrade applies. Database
 * properties and the result path are resolved lazily, so tools that add nothing never read
 * setupDatabase.properties and never need a result path.
 */
package com.lanritec.belvarex.util.deploy

import com.lanritec.belvarex.util.anttasks.BasePropertyFileReader
import com.lanritec.belvarex.util.anttasks.GetUpgradeFromVersion
import com.lanritec.belvarex.util.anttasks.TestConnectionInfo
import com.lanritec.belvarex.util.anttasks.condition.versioncomparison.Version
import com.lanritec.belvarex.util.anttasks.getCodesetFromJar
import java.io.File

/**
 * Generates configuration data needed for the deployment via deploy scripts
 */
class GenerateConfig(
  private val tool: ToolType,
  private val args: GenerateConfigArgs,
  private val prDeployJarLocation: File = PRDEPLOY_JAR
) {
  private val setupDbProps: SetupDatabaseProperties by lazy {
    val reader = BasePropertyFileReader(
      "setupDatabase.properties", null, false
    )

    val props = reader.readPropertiesFromFile("setupDatabase.properties", true)

    // A rules schema given on the command line overrides rules.schema.name from the file before
    // the properties are wrapped.
    args.rulesSchema?.let { props.setProperty("rules.schema.name", it) }

    SetupDatabaseProperties(props)
  }

  private val resultFile: File by lazy {
    val path = args.resultFilePath

    // This is thrown at first access, and that access happens only when there is content to write.
    if (path.isNullOrEmpty()) {
      throw IllegalArgumentException("Please pass value for '$RESULT_FILE_ARG' ")
    }

    File(path)
  }

  fun run() {
    populateResultFile()
  }

  private fun populateResultFile() {

    // This line sets the baseline length: output is written only if something was appended after
    // it.
    val testLine = "test=test${System.lineSeparator()}"

    val resultFileContents = StringBuilder(testLine)

    // The codeset version is computed at most once, and only when a branch below reads it.
    val codesetVersion by lazy { getCodesetFromJar(prDeployJarLocation) }

    when (tool) {
      ToolType.INSTALL, ToolType.UPGRADE, ToolType.PRE_UPGRADE -> {
        // Determine the codeset version
        resultFileContents.append("prdeploy_codeset_version=$codesetVersion${System.lineSeparator()}")
      }
      else -> {
      }
    }

    when (tool) {
      ToolType.PRE_UPGRADE -> {
        // Test the database connection
        val testConnectionTask = TestConnectionInfo()
        testConnectionTask.dbType = setupDbProps.dbType.propString
        testConnectionTask.driverClass = setupDbProps.driverClass
        testConnectionTask.drivers = setupDbProps.driverJar
        testConnectionTask.url = setupDbProps.jdbcUrl
        testConnectionTask.user = setupDbProps.jdbcUser
        testConnectionTask.password = setupDbProps.jdbcPassword
        testConnectionTask.properties = setupDbProps.databaseConnectionProperties
        testConnectionTask.rulesSchema = setupDbProps.rulesSchema
        testConnectionTask.dataSchema = setupDbProps.dataSchema
        testConnectionTask.requireSchema = true

        // Ensure there is a schema table
        testConnectionTask.execute()

        // Determine the previous version
        val getVersionTask = GetUpgradeFromVersion()
        setupDbProps.fillOutDatabaseTaskConnectionInfo(getVersionTask)
        getVersionTask.dataOnly = false
        getVersionTask.prdeployJarPath = "prdeploy.jar"
        val prevVersion = getVersionTask.determineUpgradeFromVersion()
        val previousVersionForZeroDowntime = Version(prevVersion)
        val currentVersion = Version(codesetVersion)

        // Now determine if the previous version and the new version are sufficiently close to tell the difference
        // between Zero Downtime and 2-Phase Upgrade.
        val isZeroDowntimeUpgradeCurrent = Version(prevVersion) >= Version("08-04-01")
          // The result is "true" only when the previous version is at least 08-04-01, has the same
          // major as the current version, and does not have both a greater minor and a greater
          // patch; every other case gives "NA". Example: with the same major, previous minor 5
          // patch 2 against current minor 4 patch 1 gives "NA", while previous minor 5 patch 0
          // gives "true".
          val isZeroDowntimeUpgrade = if (isZeroDowntimeUpgradeCurrent && previousVersionForZeroDowntime.major == currentVersion.major
          ) {
            if (previousVersionForZeroDowntime.minor > currentVersion.minor && previousVersionForZeroDowntime.patch > currentVersion.patch
            ) {
              "NA"
            } else {
              "true"
            }
          } else {
            "NA"
          }


        resultFileContents.append("is_zeroDowntime_upgrade=$isZeroDowntimeUpgrade${System.lineSeparator()}")
      }
      else -> {
      }
    }

    // If we have actually written any properties, we flush them to the result file. Otherwise, we don't update it.
    if (resultFileContents.length > testLine.length) {
      // Tools that append nothing skip this step. The result path is then never resolved, so a
      // missing --resultFile is not an error for them.
      resultFile.writeText(resultFileContents.toString())
    }
  }
}
