/*
 * Rule table whose version test also matches rows with PYRULESETVERSIONID set and below the target
 * version, even when PYRULESETVERSION does not match.
 */
package com.lanritec.belvarex.cleanscript

internal class Pr4Rule(name: String, pegaVersion: String, schemaName: String, ruleSetsToClean: Set<String>) : DefaultRuleTable(name, pegaVersion, schemaName, ruleSetsToClean) {

    override val filteredCondition: String
        get() = " WHERE ($versionFilter OR ( PYRULESETVERSIONID is not null  AND PYRULESETVERSIONID < '$pegaVersion' )) AND $classFilter AND $ruleSetFilter"
}
