/*
 * Helpers that turn string lists into newline-separated file text.
 */
package com.lanritec.belvarex.schemabuilder.archive

import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata

/**
 * Null input gives null; otherwise the items that pass the first closure are mapped by the second,
 * with their order kept.
 */
fun filterForViewOrdering(individualInstanceList: List<String>?  ): List<String>? {
    return individualInstanceList?.asSequence()
            ?.filter(StringListFilesFilterForViewOrderingClosure1x1)
            ?.map(StringListFilesFilterForViewOrderingClosure1x2)
            ?.toList()
}

fun generateCoreClasses(metadata: Collection<PegaClassMetadata>): String? {
    return metadata.asSequence()
            .filter { it.isCoreClass }
            .map { it.name }
            .toList()
            .formatToFile()
}

/**
 * An empty list gives null, so generateCoreClasses returns null when no class is core; ["A", "B"]
 * gives "A\nB\n".
 */
fun List<String>.formatToFile(): String? {
    return this.takeUnless { it.isEmpty() }?.joinToString("\n", postfix = "\n")
}
