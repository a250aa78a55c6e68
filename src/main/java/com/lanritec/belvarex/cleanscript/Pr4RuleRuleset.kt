/*
 * Ruleset table that tests versions on PYRULESETVERSIONID, keeps only Rule-RuleSet-Version rows,
 * and first deletes the matching summary-table rows by PZINSKEY.
 */
package com.lanritec.belvarex.cleanscript

internal class Pr4RuleRuleset(name: String, pegaVersion: String, schemaName: String, private val summaryTable: String, ruleSetsToClean: Set<String>) : DefaultRuleTable(name, pegaVersion, schemaName, ruleSetsToClean) {
    override val versionField: String = "PYRULESETVERSIONID"

    override fun generateWhere(): String {
        return super.generateWhere() + " AND PXOBJCLASS = 'Rule-RuleSet-Version'"
    }

    override fun build(): String {
        // The summary DELETE must come first, because its subquery reads keys from rows the main
        // DELETE removes.
        return "DELETE FROM $schemaName.$summaryTable WHERE PZINSKEY IN (SELECT PZINSKEY FROM $schemaName.$name$summaryTableFilteredCondition);\n" + super.build()
    }
}
