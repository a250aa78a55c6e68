/*
 * Filters index rows by referencing ruleset name and version, and keeps only rows whose PXOBJCLASS
 * is exactly Index-Reference rather than any Rule- class.
 */
package com.lanritec.belvarex.cleanscript

internal class PrIndexReferece(name: String, pegaVersion: String, schemaName: String, ruleSetsToClean: Set<String>) : DefaultRuleTable(name, pegaVersion, schemaName, ruleSetsToClean) {
    override val versionField: String = "PXREFERENCINGRULESETVERSION"
    override val ruleSetNameField: String = "PXREFERENCINGRULESETNAME"
    override val classPredicate: String = "= 'Index-Reference'"
}
