/*
 * Keeps an entry unless it is empty or only whitespace.
 */
package com.lanritec.belvarex.schemabuilder.archive

/**
 * The filter step of [filterForViewOrdering]: a view ordering list keeps its non-blank entries.
 */
object StringListFilesFilterForViewOrderingClosure1x1 : (String) -> Boolean {
    /**
     * Both "" and "  " are dropped, while " A " is kept.
     */
    override fun invoke(entry: String): Boolean = entry.isNotBlank()
}
