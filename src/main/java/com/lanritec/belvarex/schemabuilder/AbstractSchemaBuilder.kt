package com.lanritec.belvarex.schemabuilder

import com.lanritec.belvarex.schemabuilder.archive.ClassTableMapGenerator
import com.lanritec.belvarex.schemabuilder.archive.ExternalMappingGenerator
import com.lanritec.belvarex.schemabuilder.archive.formatToFile
import com.lanritec.belvarex.schemabuilder.archive.generateCoreClasses
import com.lanritec.belvarex.schemabuilder.classmetadata.PegaClassMetadata

import java.io.OutputStream
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest

/**
 * A base class that abstracts generating schema jar. It needs two generic types, T - representing the type of objects
 * that represent module schema, and S representing the type that gets written to.
 */
abstract class AbstractSchemaBuilder<T, S>(
    private val schemaArchive: S,
    // classes from which the file META-INF/ViewOrdering.txt is generated; the file is not written when null
    private val classesForViewOrdering: List<String>?
) {
    // **************************************
    // *** Public
    // **************************************

    /**
     * Runs build of a schema for a Pega module and returns such a schema wrapped in an S object.
     * Returns null when there are no archive contents to build from.
     *
     * @see JarOutputStream
     */
    fun build(): S? {
        // When collectArchiveContents returns null, nothing is opened or written and build returns
        // null instead of an empty jar.
        return collectArchiveContents()?.let { taContents ->
            createSchemaJar(taContents)
        }
    }

    // **************************************
    // *** Protected
    // **************************************

    /**
     * Represents comprehensive info about content of a schema archive.
     */
    data class SchemaArchiveContents<out T>(
        // Contents of all tables of a Pega module.
        val tableDefinitions: Set<T>,
        // Class metadata of a Pega module
        val classMetadata: List<PegaClassMetadata>
    )

    /**
     * @return [SchemaArchiveContents] from which a schema is built, or null if there is nothing to build.
     */
    protected abstract fun collectArchiveContents(): SchemaArchiveContents<T>?

    /**
     * Writes data of [schemaObject] as a schema object to [jarOutputStream].
     */
    protected abstract fun writeSchemaToFile(
        schemaObject: T,
        jarOutputStream: JarOutputStream
    )

    /** Produces an [OutputStream] to be used to write this schema archive to. */
    @Throws(java.io.IOException::class)
    protected abstract fun S.createOutputStream(): OutputStream

    // **************************************
    // *** Private
    // **************************************

    /**
     * Creates a schema jar with schema metadata contained in [taData] and
     * returns an [S] object representing such a jar.
     */
    private fun createSchemaJar(
        taData: SchemaArchiveContents<T>
    ): S {
        val tableDefinitions = taData.tableDefinitions
        val classMetadata = taData.classMetadata

        // Both streams are closed by use, even on an exception; closing the JarOutputStream
        // finishes the jar before the caller gets schemaArchive back.
        return schemaArchive.createOutputStream().use { fileStream ->
            JarOutputStream(fileStream, buildManifest(taData.tableDefinitions.size)).use { jarOutputStream ->
                // generate TA map
                writeContent(
                    jarOutputStream,
                    "META-INF/ClassTableMap.properties",
                    ClassTableMapGenerator.generateClassTableMap(classMetadata)
                )
                // generate schema objects
                tableDefinitions.forEach { tableDef ->
                    writeSchemaToFile(tableDef, jarOutputStream)
                }

                // The metadata entries come before or after the schema objects in a fixed order;
                // each entry name must be unique within the jar, so a table definition that uses
                // one of these META-INF names makes putNextEntry fail.
                writeContent(
                    jarOutputStream,
                    "META-INF/ExternalMapping.properties",
                    ExternalMappingGenerator.generateExternalMapping(classMetadata)
                )

                // generate ViewOrdering file
                classesForViewOrdering?.formatToFile()?.let { content ->
                    writeContent(
                        jarOutputStream,
                        "META-INF/ViewOrdering.txt",
                        content
                    )
                }

                // generate CoreClasses file
                generateCoreClasses(classMetadata)?.let { content ->
                    writeContent(jarOutputStream, "META-INF/CoreClasses.txt", content)
                }

                // This flush does not complete the archive; the central directory is only written
                // when use closes the stream.
                jarOutputStream.flush()
            }
        }.let {
            // The archive is returned only after both streams are closed, so its contents are
            // complete at that point.
            schemaArchive
        }
    }

    /**
     * SchemaObjectCount is the size of tableDefinitions, a Set, so duplicate table definitions
     * collapse and are counted once, e.g. three entries with one repeated give "2".
     */
    private fun buildManifest(schemaObjectCount: Int) = Manifest().apply {
        // The version attribute is set explicitly because Manifest leaves main attributes empty,
        // and a manifest without a version may be written with no main attributes.
        mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
        mainAttributes.putValue("ArchiveType", "SchemaArchive")
        mainAttributes.putValue("SchemaObjectCount", schemaObjectCount.toString())
        entries["FileMetadata"] = Attributes()
    }

}
