/*
 * Writes one text line per class metadata entry, in iteration order, through a StringBuilder
 * shared with processClass; an empty collection gives an empty string.
 */
package com.lanritec.belvarex.schemabuilder.archive

import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata

object ClassTableMapGenerator {

    private const val COMMA_SEPARATOR = ", "

    fun generateClassTableMap(metadata: Collection<PegaClassMetadata>): String {
        val stb = StringBuilder()
        metadata.forEach {
            processClass(stb, it)
        }
        return stb.toString()
    }

    /**
     * Example: name A, database D, schema S, table T, not a view gives "A : D, , S, T, false" plus
     * the platform line separator.
     */
    private fun processClass(stb: StringBuilder, metadata: PegaClassMetadata) {
        with(stb) {
            append(metadata.name)
            append(" : ")
            append(metadata.databaseName)
            append(COMMA_SEPARATOR)
            append(COMMA_SEPARATOR)
            append(metadata.schemaName)
            append(COMMA_SEPARATOR)
            append(metadata.tableName)
            append(COMMA_SEPARATOR)
            append(metadata.isView)
            appendln()
        }
    }
}
