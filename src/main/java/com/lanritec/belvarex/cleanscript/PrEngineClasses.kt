/*
 * Deletes pega-enginecode rows whose PZCODESETVERSION is below the target version, without any
 * ruleset or class filter.
 */
package com.lanritec.belvarex.cleanscript

internal class PrEngineClasses(name: String, pegaVersion: String, schemaName: String) : Table(name, pegaVersion, schemaName) {
    override val versionField: String = "PZCODESETVERSION"

    override val filteredCondition: String
        get() = " WHERE $versionFilter AND (PZCODESET = 'pega-enginecode')"


}
