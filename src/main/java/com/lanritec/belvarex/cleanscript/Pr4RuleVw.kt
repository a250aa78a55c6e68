/*
 * Matches the Rule-% class pattern against PYCLASS instead of PXOBJCLASS.
 */
package com.lanritec.belvarex.cleanscript

internal class Pr4RuleVw(name: String, pegaVersion: String, schemaName: String, ruleSetsToClean: Set<String>) : DefaultRuleTable(name, pegaVersion, schemaName, ruleSetsToClean) {
    override val classField: String = "PYCLASS"
}
