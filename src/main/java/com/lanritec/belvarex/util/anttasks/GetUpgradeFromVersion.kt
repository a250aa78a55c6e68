/*
 * Ant task that reads the build name from the manifest of the deploy jar. It asks
 * DatabaseContentsChecker for the current version, using the task's connection settings and flags.
 * It logs the version and, when property is set, stores it in the project.
 */
package com.lanritec.belvarex.util.anttasks

import com.lanritec.belvarex.util.ManifestUtils
import com.lanritec.belvarex.util.deploy.DatabaseContentsChecker
import org.apache.tools.ant.BuildException

/**
 * Determines the version a system is upgraded from: the upgrade-from version of the latest product
 * in the data schema (for data-only upgrades, the latest product of this build), falling back to
 * the highest ruleset version. The build is the one named in the manifest of [prdeployJarPath].
 */
class GetUpgradeFromVersion : DatabaseTask() {
    var dataOnly: Boolean = false

    /**
     * When true, only the highest ruleset version is read.
     */
    var checkOnlyHighestRSV: Boolean = false

    lateinit var prdeployJarPath: String

    /**
     * The name of the property to set to the version, e.g. upgrade.from.version.
     */
    var property: String? = null

    fun determineUpgradeFromVersion(): String {
        // Reports the unset path through throwPropertyNotSetException before the property is read,
        // since reading it unset would throw UninitializedPropertyAccessException.
        if (!::prdeployJarPath.isInitialized)
            throwPropertyNotSetException(::prdeployJarPath)
        val buildName = ManifestUtils.getBuildNameFromJar(prdeployJarPath)
        // A null drivers setting is passed as an empty string; a null result fails the build with
        // a BuildException naming the rules schema.
        return DatabaseContentsChecker.checkCurrentPRPCVersion(driverClass, url, drivers ?: "", dbTypeAsEnum,
                user, password, rulesSchema, dataSchema, properties, dataOnly, checkOnlyHighestRSV, buildName)
                ?: throw BuildException("No product and no ruleset version found in schema $rulesSchema to upgrade from")
    }

    override fun executeDBTask() {
        val version = determineUpgradeFromVersion()
        log("Upgrading from version $version")
        // setNewProperty does not overwrite a property that is already set, as Ant properties are
        // immutable; with no property name the version is only logged.
        property?.let { project.setNewProperty(it, version) }
    }
}
