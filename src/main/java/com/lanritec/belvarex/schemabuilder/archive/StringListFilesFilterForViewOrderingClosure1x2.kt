/*
 * Strips leading and trailing whitespace from an entry.
 */
package com.lanritec.belvarex.schemabuilder.archive

/**
 * The map step of [filterForViewOrdering]: an entry of a view ordering list is a class name
 * without the spaces around it.
 */
object StringListFilesFilterForViewOrderingClosure1x2 : (String) -> String {
    /**
     * " A.B " becomes "A.B", and inner spaces stay.
     */
    override fun invoke(entry: String): String = entry.trim()
}
