/*
 * Lists every external mapping of every class as text lines: generateExternalMapping walks the
 * classes, processClass walks each class's mappings, and processMapping appends to the one shared
 * StringBuilder.
 */
package com.lanritec.belvarex.schemabuilder.archive

import com.lanritec.belvarex.schemabuilder.classmetadata.ExternalMapping
import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata

object ExternalMappingGenerator {

    fun generateExternalMapping(metadata: Collection<PegaClassMetadata>): String {
        val stb = StringBuilder()
        metadata.forEach { processClass(stb, it) }
        return stb.toString()
    }

    private fun processClass(stb: StringBuilder, metadata: PegaClassMetadata) {
        metadata.externalMappings.forEach { mapping -> processMapping(stb, metadata.name, mapping) }
    }

    /**
     * Class C with column X mapped to P gives the line "C.X:P"; a class with no mappings adds
     * nothing.
     */
    private fun processMapping(stb: StringBuilder, pegaClass: String, mapping: ExternalMapping) {
        with(stb) {
            append(pegaClass)
            append(".")
            append(mapping.column)
            append(":")
            append(mapping.propRef)
            appendln()
        }
    }
}
