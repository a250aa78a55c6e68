/*
 * Deletes rule rows below the target version whose class matches a predicate and whose ruleset is
 * in the set to clean. Subclasses change the column names, the predicate or the WHERE builder.
 */
package com.lanritec.belvarex.cleanscript

internal open class DefaultRuleTable(name: String, pegaVersion: String, schemaName: String, private val ruleSetsToClean: Set<String>) : Table(name, pegaVersion, schemaName) {
    protected open val classPredicate: String = "LIKE 'Rule-%'"
    protected open val classField: String = "PXOBJCLASS"
    override val versionField: String = "PYRULESETVERSION"
    open val ruleSetNameField: String = "PYRULESET"


    protected val classFilter: String
        get() = "($classField $classPredicate)"

    /**
     * Example: rulesets {A, B} give (PYRULESET IN ('A', 'B')).
     */
    protected val ruleSetFilter: String?
        get() = "($ruleSetNameField IN (${ruleSetsToClean.joinToString(", ") { "'$it'" }}))"


    protected open fun generateWhere(): String {
        return " WHERE $versionFilter AND $classFilter AND $ruleSetFilter"
    }


    override val filteredCondition: String
        get() = generateWhere()


    /**
     * Kept apart from filteredCondition so the summary-table subquery still uses generateWhere
     * when a subclass replaces the main filter.
     */
    protected open val summaryTableFilteredCondition: String
        get() = generateWhere()

}
