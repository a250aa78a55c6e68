/*
 * Rule table that uses PXRULESETVERSION and PXRULESET as its version and ruleset columns.
 */
package com.lanritec.belvarex.cleanscript

internal class PrSysDecchg(name: String, pegaVersion: String, schemaName: String, ruleSetsToClean: Set<String>) : DefaultRuleTable(name, pegaVersion, schemaName, ruleSetsToClean) {
    override val versionField: String = "PXRULESETVERSION"
    override val ruleSetNameField: String = "PXRULESET"
}
