/*
 * Checks its inputs and picks the Table subclass that builds the cleanup DELETE for a table name.
 * Names match without regard to case, and the upper-cased name is passed on, so the generated SQL
 * always uses it. Unknown names fall back to DefaultRuleTable.
 */
package com.lanritec.belvarex.cleanscript

internal fun constructTable(
        name: String,
        pegaVersion: String,
        schemaName: String,
        summaryTable: String,
        ruleSetsToClean: Set<String>): Table {

    if (name.isEmpty())
        throw IllegalArgumentException("TableName cannot be empty")
    if (pegaVersion.isEmpty())
        throw IllegalArgumentException("PegaVersion cannot be empty")
    if (schemaName.isEmpty())
        throw IllegalArgumentException("SchemaName cannot be empty")
    // summaryTable is required for every name although only PR4_RULE_RULESET uses it, and
    // ruleSetsToClean is required even for PR_ENGINECLASSES, which ignores it.
    if (summaryTable.isEmpty())
        throw IllegalArgumentException("SummaryTable cannot be empty")
    if (ruleSetsToClean.isEmpty())
        throw IllegalArgumentException("RulesetsToClean cannot be empty")

    // Example: "pr4_rule_vw" becomes PR4_RULE_VW and selects Pr4RuleVw, and "my_table" selects
    // DefaultRuleTable as MY_TABLE.
    return when (name.toUpperCase()) {
        "PR4_RULE_RULESET" -> Pr4RuleRuleset(name.toUpperCase(), pegaVersion, schemaName, summaryTable, ruleSetsToClean)
        "PR_SYS_DECCHG" -> PrSysDecchg(name.toUpperCase(), pegaVersion, schemaName, ruleSetsToClean)
        "PR_INDEX_REFERENCE" -> PrIndexReferece(name.toUpperCase(), pegaVersion, schemaName, ruleSetsToClean)
        "PR_ENGINECLASSES" -> PrEngineClasses(name.toUpperCase(), pegaVersion, schemaName)
        "PR4_RULE" -> Pr4Rule(name.toUpperCase(), pegaVersion, schemaName, ruleSetsToClean)
        "PR4_RULE_VW" -> Pr4RuleVw(name.toUpperCase(), pegaVersion, schemaName, ruleSetsToClean)
        else -> DefaultRuleTable(name.toUpperCase(), pegaVersion, schemaName, ruleSetsToClean)
    }
}
